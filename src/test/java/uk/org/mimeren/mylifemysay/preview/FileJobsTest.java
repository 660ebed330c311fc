/*
 * Tests calls that open system pickers by sending them through BridgeSession into the real
 * plugins. Each test begins with a session on a new documents folder that already holds the saved
 * example plan and photo. Pickers are answered with names from that folder, or cancelled with
 * null. The order is fixed: post the call, wait for its picker, answer it, then wait for the
 * call's answer, because the answer only comes after the picker result. Files written through
 * pickers are then read back from the documents folder.
 */
package uk.org.mimeren.mylifemysay.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.OTHER;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.PHOTO;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.ok;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.options;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.photo;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.plan;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.putPhotoAndSave;
import static uk.org.mimeren.mylifemysay.preview.AppJobsTest.refused;

import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job that goes through the pickers, each through the real MainActivity and bridge. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
  /**
   * The one password used for both export and import; a wrong one is tested separately.
   */
  static final String PASSWORD = "correct horse battery";
  @Rule public TemporaryFolder temporary = new TemporaryFolder();
  File documents;
  BridgeSession app;

  @Before
  public void start() throws Exception {
    documents = temporary.newFolder();
    app = new BridgeSession(documents, line -> {});
    // Every test starts after one successful save, so the stored plan is one revision past 0.
    putPhotoAndSave(app);
  }

  /** Posts a call, answers the picker it opens, and returns the call's answer. */
  JSONObject callAndPick(String plugin, String method, JSONObject options, String name)
      throws Exception {
    // post does not wait. Using call here would wait for an answer that only arrives after the
    // picker is answered, and would fail once WAIT_MILLIS passed.
    String id = app.post(plugin, method, options);
    app.pick(app.picker(), name);
    return app.answer(id);
  }

  void exportBackup() throws Exception {
    // cancelled false means the picker returned a document and the backup was written to it.
    assertFalse(ok(callAndPick("LocalStore", "exportBackup", options("password", PASSWORD),
        "plan.mlsbackup")).getBoolean("cancelled"));
  }

  @Test
  public void exportBackupWritesAPasswordEncryptedCopy() throws Exception {
    assertEquals("BACKUP_PASSWORD", refused(app.call("LocalStore", "exportBackup",
        options("password", "elevenchars"))).getString("code"));
    // An eleven-character password is refused before any picker opens.
    assertFalse(app.pickerWaiting());
    exportBackup();
    byte[] backup = Files.readAllBytes(new File(documents, "plan.mlsbackup").toPath());
    // The first 8 bytes must equal the store's backup header.
    assertArrayEquals(LocalStoreCrypto.BACKUP_MAGIC, Arrays.copyOf(backup, 8));
    // Read as ISO-8859-1, every byte maps to one character, so any readable copy of this text from
    // the plan would be found.
    assertFalse(new String(backup, StandardCharsets.ISO_8859_1).contains("plan-sam"));
  }

  @Test
  public void importBackupRestoresThePlanOneRevisionAhead() throws Exception {
    exportBackup();
    // The picker still opens and a file is chosen, but the wrong password turns the import into a
    // refusal.
    assertEquals("We could not open this backup copy. Check the password and try again. If it "
        + "still does not open, try another backup copy.", refused(callAndPick("LocalStore",
        "importBackup", options("password", "not the password"), "plan.mlsbackup"))
        .getString("message"));
    assertFalse(ok(callAndPick("LocalStore", "importBackup", options("password", PASSWORD),
        "plan.mlsbackup")).getBoolean("cancelled"));
    JSONObject restored = new JSONObject(ok(app.call("LocalStore", "load", new JSONObject()))
        .getString("document"));
    // The plan was saved at revision 1, and the import restores it one revision ahead, at 2.
    assertEquals(2, restored.getInt("revision"));
    assertEquals(new JSONObject(plan()).getJSONObject("plan").toString(),
        restored.getJSONObject("plan").toString());
    // The restored store can open the photo, so the backup carried the media as well as the plan.
    ok(app.call("LocalStore", "openMedia", options("id", PHOTO)));
    // Saving against revision 1 is now refused because the store is at 2.
    refused(app.call("LocalStore", "save", options("document", plan(), "expectedRevision", 1)));
  }

  @Test
  public void exportFileWritesThePlainFile() throws Exception {
    String id = app.post("LocalStore", "exportFile", options("id", PHOTO));
    Intent picker = app.picker();
    app.pick(picker, "copy.png");
    ok(app.answer(id));
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // The save picker suggests a title taken from the stored media, not the name later chosen.
    assertEquals("Pip.png", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertArrayEquals(photo(), Files.readAllBytes(new File(documents, "copy.png").toPath()));
    // Cancelling the save picker is a successful answer with cancelled true, not a refusal.
    assertTrue(ok(callAndPick("LocalStore", "exportFile", options("id", PHOTO), null))
        .getBoolean("cancelled"));
    // OTHER is not in the saved plan, so this is refused before any picker opens and call does not
    // hang.
    assertEquals("Save this file in your plan before making a cloud copy.", refused(app.call(
        "LocalStore", "exportFile", options("id", OTHER))).getString("message"));
  }

  @Test
  public void exportShareWritesAZipWithThePageAndMedia() throws Exception {
    // Each media entry gives the stored id and the path its bytes take inside the ZIP.
    JSONArray media = new JSONArray().put(options("id", PHOTO, "path", "media/" + PHOTO + ".png"));
    ok(callAndPick("LocalStore", "exportShare", options("html", "<h1>Sam</h1>", "filename",
        "Sam.zip", "media", media), "Sam.zip"));
    List<String> names = new ArrayList<>();
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(documents,
        "Sam.zip")))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
        names.add(entry.getName());
        byte[] bytes = zip.readAllBytes();
        if (entry.getName().equals("index.html")) {
          assertEquals("<h1>Sam</h1>", new String(bytes, StandardCharsets.UTF_8));
        } else if (entry.getName().startsWith("media/")) {
          assertArrayEquals(photo(), bytes);
        }
      }
    }
    // The entry order is fixed: the page, then the read-me, then each media file.
    assertEquals(List.of("index.html", "READ_ME.txt", "media/" + PHOTO + ".png"), names);
    // A name that is only the extension is refused before any picker opens.
    assertEquals("The share copy needs a valid ZIP filename.", refused(app.call("LocalStore",
        "exportShare", options("html", "<p>", "filename", ".zip", "media", new JSONArray())))
        .getString("message"));
  }

  @Test
  public void pickAndUploadCopiesTheChosenFileWithProgress() throws Exception {
    // The source file is 70,000 zero bytes, and it sits in the documents folder that the pickers
    // choose from.
    Files.write(new File(documents, "clip.mp4").toPath(), new byte[70_000]);
    // The listener is registered before the upload so that progress events arrive under its
    // callback id.
    String listener = app.post("DirectCloud", "addListener",
        options("eventName", "cloudUploadProgress"));
    JSONObject answer = callAndPickTwice("upload-1", "video", "clip.mp4", "copy.mp4");
    assertEquals("clip.mp4", ok(answer).getString("name"));
    assertEquals(70_000, ok(answer).getLong("bytesCopied"));
    assertEquals(70_000, new File(documents, "copy.mp4").length());
    List<String> stages = new ArrayList<>();
    // app.received holds answers as well as events; matching the listener's callback id keeps only
    // the progress events.
    for (JSONObject event : app.received) {
      if (listener.equals(event.getString("callbackId"))) {
        stages.add(event.getJSONObject("data").getString("stage"));
      }
    }
    assertEquals(List.of("choosing-file", "choosing-destination", "copying", "copying"), stages);
    // Choosing the same document as both source and destination is refused, and the length check
    // below shows the source was not overwritten.
    assertEquals("SAME_DOCUMENT", refused(callAndPickTwice("upload-2", "video", "clip.mp4",
        "clip.mp4")).getString("code"));
    assertEquals(70_000, new File(documents, "clip.mp4").length());
  }

  JSONObject callAndPickTwice(String operationId, String kind, String source, String target)
      throws Exception {
    String id = app.post("DirectCloud", "pickAndUpload",
        options("operationId", operationId, "kind", kind));
    // The first picker chooses the source file and the second chooses the destination, in that
    // order.
    app.pick(app.picker(), source);
    app.pick(app.picker(), target);
    return app.answer(id);
  }

  @Test
  public void cancelUploadWhileAPickerIsOpenEndsTheUploadCancelled() throws Exception {
    String upload = app.post("DirectCloud", "pickAndUpload",
        options("operationId", "upload-1", "kind", "image"));
    Intent picker = app.picker();
    // A cancel made while the first picker is still open is accepted and reports that it is
    // waiting for the picker.
    JSONObject cancel = ok(app.call("DirectCloud", "cancelUpload",
        options("operationId", "upload-1")));
    assertTrue(cancel.getBoolean("requested"));
    assertTrue(cancel.getBoolean("waitingForPicker"));
    // The upload does not end until its picker returns; once the picker is cancelled, it ends with
    // cancelled true.
    app.pick(picker, null);
    assertTrue(ok(app.answer(upload)).getBoolean("cancelled"));
  }

  @Test
  public void closingTheAppEndsPendingPickersAndFreesTheUploadSlot() throws Exception {
    app.post("DirectCloud", "pickAndUpload", options("operationId", "upload-1", "kind", "image"));
    app.picker();
    // Only one upload may run at a time, so a second one while the first waits at its picker is
    // refused.
    assertEquals("UPLOAD_BUSY", refused(app.call("DirectCloud", "pickAndUpload",
        options("operationId", "upload-2", "kind", "image"))).getString("code"));
    app.close();
    // A new session accepting an upload after the old one was destroyed shows that closing the app
    // freed the slot.
    BridgeSession next = new BridgeSession(temporary.newFolder(), line -> {});
    String upload = next.post("DirectCloud", "pickAndUpload",
        options("operationId", "upload-3", "kind", "image"));
    next.pick(next.picker(), null);
    assertTrue(ok(next.answer(upload)).getBoolean("cancelled"));
  }
}
