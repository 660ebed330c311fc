/*
 * Robolectric tests that call the LocalStore and DirectCloud plugins through BridgeSession and
 * check their answers, codes and user-facing messages. Each test gets a new temporary folder, and
 * start stores the photo and a first save there through putPhotoAndSave. So the saved plan begins
 * at revision 1, which the revision checks count from.
 */
package uk.org.mimeren.mylifemysay.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.PHOTO;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.ok;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.options;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.plan;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.putPhotoAndSave;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.refused;

import android.content.Intent;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plugins' rules that the jobs rest on, reached through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginRulesTest {
  /**
   * The refusal when expectedRevision is not a whole number or the new revision is not exactly one
   * above it.
   */
  static final String REOPEN = "Open your plan again before saving.";
  @Rule public TemporaryFolder temporary = new TemporaryFolder();
  BridgeSession app;

  @Before
  public void start() throws Exception {
    app = new BridgeSession(temporary.newFolder(), line -> {});
    putPhotoAndSave(app);
  }

  /**
   * expectedRevision is an Object so tests can send an int, a double or a string through options.
   */
  JSONObject save(int revision, Object expectedRevision) throws Exception {
    String document = new JSONObject(plan()).put("revision", revision).toString();
    return app.call("LocalStore", "save",
        options("document", document, "expectedRevision", expectedRevision));
  }

  @Test
  public void eachSaveIsExactlyOneRevisionAheadOfTheSavedOne() throws Exception {
    // Revision 3 against 1, a fractional or text expectedRevision, and -1 are refused alike. Once
    // 2 is saved, repeating save(2, 1) gives the changed-plan message, and 2.0 counts as the whole
    // number 2.
    assertEquals(REOPEN, refused(save(3, 1)).getString("message"));
    assertEquals(REOPEN, refused(save(2, 1.5)).getString("message"));
    assertEquals(REOPEN, refused(save(2, "1")).getString("message"));
    assertEquals(REOPEN, refused(save(1, -1)).getString("message"));
    ok(save(2, 1));
    assertEquals("Your saved plan has changed. Open it again before saving.",
        refused(save(2, 1)).getString("message"));
    ok(save(3, 2.0));
  }

  @Test
  public void aDamagedPrimaryFallsBackToTheLastSaveAsRecovered() throws Exception {
    ok(save(2, 1));
    // Takes the first generation- folder under my-life-store in the no-backup files; listFiles
    // gives no order, so this expects just one folder.
    File generation = RuntimeEnvironment.getApplication().getNoBackupFilesDir().toPath()
        .resolve("my-life-store").toFile().listFiles(f -> f.getName().startsWith("generation-"))[0];
    damage(new File(generation, "primary.enc"));
    // With primary.enc damaged, load answers from previous.enc: recovered is true and the revision
    // is 1, the save before. With both files damaged, load refuses.
    JSONObject recovered = ok(app.call("LocalStore", "load", new JSONObject()));
    assertTrue(recovered.getBoolean("recovered"));
    assertEquals(1, new JSONObject(recovered.getString("document")).getInt("revision"));
    damage(new File(generation, "previous.enc"));
    assertEquals("We could not open your saved plan. Try again, or choose Use a backup copy.",
        refused(app.call("LocalStore", "load", new JSONObject())).getString("message"));
  }

  /**
   * Flips the lowest bit of the byte at offset 20. On a file of 20 bytes or fewer, read gives -1,
   * and writing -1 ^ 1 would add the byte 0xFE instead.
   */
  private static void damage(File file) throws Exception {
    try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
      data.seek(20);
      int value = data.read();
      data.seek(20);
      data.write(value ^ 1);
    }
  }

  @Test
  public void mediaIdsAreWriteOnce() throws Exception {
    String other = "9c1d2e3f-4a5b-4c6d-8e7f-0a1b2c3d4e5f";
    // Putting the same id with the same content twice succeeds. Other content under that id is
    // refused, and an upper-case id is refused with another message.
    ok(app.call("LocalStore", "putMedia", options("id", other, "base64", "aGVsbG8=")));
    ok(app.call("LocalStore", "putMedia", options("id", other, "base64", "aGVsbG8=")));
    assertEquals("We could not add this file. Choose it again and try.", refused(app.call(
        "LocalStore", "putMedia", options("id", other, "base64", "aGVsbG8h"))).getString("message"));
    assertEquals("We could not use this file. Choose it again.", refused(app.call("LocalStore",
        "putMedia", options("id", PHOTO.toUpperCase(), "base64", "aGVsbG8="))).getString("message"));
  }

  @Test
  public void storeCallsWaitWhileAFileWindowIsOpen() throws Exception {
    // post starts exportFile without waiting, so its picker stays open, and meanwhile each listed
    // call answers STORE_BUSY. Closing the picker with null gives cancelled, and load works again.
    String export = app.post("LocalStore", "exportFile", options("id", PHOTO));
    Intent picker = app.picker();
    for (String method : new String[] {"load", "exportFile", "shareLink", "openCloud"}) {
      assertEquals(method, "STORE_BUSY", refused(app.call("LocalStore", method,
          options("id", PHOTO, "url", "https://example.org", "provider", "google")))
          .getString("code"));
    }
    app.pick(picker, null);
    assertTrue(ok(app.answer(export)).getBoolean("cancelled"));
    assertFalse(ok(app.call("LocalStore", "load", new JSONObject())).isNull("document"));
  }

  @Test
  public void uploadsNeedAValidOperationIdAndKind() throws Exception {
    // An operationId with a space, one of 101 characters, no operationId, or the kind photo each
    // give INVALID_UPLOAD, and none of them leaves a picker waiting.
    for (JSONObject bad : new JSONObject[] {
        options("operationId", "has space", "kind", "image"),
        options("operationId", "x".repeat(101), "kind", "image"),
        options("kind", "image"),
        options("operationId", "upload-1", "kind", "photo")}) {
      assertEquals("INVALID_UPLOAD", refused(app.call("DirectCloud", "pickAndUpload", bad))
          .getString("code"));
    }
    assertFalse(app.pickerWaiting());
  }
}
