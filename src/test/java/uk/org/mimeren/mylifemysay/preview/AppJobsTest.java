/*
 * Tests calls that need no picker by sending them through BridgeSession into the real LocalStore
 * and DirectCloud plugins. Each test starts its own session on a new temporary folder, posts
 * calls, and checks either the data of a successful answer (ok) or the error of a refused one
 * (refused). putPhotoAndSave stores the example photo and then saves the example plan at revision
 * 0. FileJobsTest reuses it, along with the ids and helpers here, so both test classes begin from
 * the same stored state. The example files are read from examples/ relative to the working
 * directory.
 */
package uk.org.mimeren.mylifemysay.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test a job that needs no picker, each through the real MainActivity and bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
  /**
   * The example plan can be saved only after this id is stored, and removeMedia keeps it, so it is
   * the media id the saved plan lists.
   */
  static final String PHOTO = "3f2b6c1e-8a4d-4e21-9b7f-2c5d8e1a6b40";
  /**
   * A well-formed id that the example plan does not list, so the store treats media under it as
   * unused.
   */
  static final String OTHER = "9c1d2e3f-4a5b-4c6d-8e7f-0a1b2c3d4e5f";
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  static String plan() throws Exception {
    return Files.readString(Path.of("examples/plan.json"));
  }

  static byte[] photo() throws Exception {
    return Files.readAllBytes(Path.of("examples/photo.png"));
  }

  static JSONObject options(Object... pairs) throws Exception {
    JSONObject options = new JSONObject();
    // Even positions are keys cast to String and odd positions are their values. An odd count
    // fails at pairs[i + 1], and a key that is not a String fails the cast.
    for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
    return options;
  }

  /** The data of a successful answer. */
  static JSONObject ok(JSONObject answer) throws Exception {
    // The whole answer is the assertion message, so a failure shows the error the bridge sent
    // back.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // When data is missing or not an object, an empty object is returned, so callers can read
    // fields without checking for null.
    return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
  }

  /** The error of a refused answer. */
  static JSONObject refused(JSONObject answer) throws Exception {
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error");
  }

  static void putPhotoAndSave(BridgeSession app) throws Exception {
    // The photo is stored before the save because a plan that lists media not yet stored is
    // refused (see saveChecksTheDocumentAndTheRevision).
    ok(app.call("LocalStore", "putMedia", options("id", PHOTO, "base64",
        Base64.getEncoder().encodeToString(photo()))));
    // Revision 0 matches a new store, and the successful save moves it on, so a second save at 0
    // is refused.
    ok(app.call("LocalStore", "save", options("document", plan(), "expectedRevision", 0)));
  }

  BridgeSession start() throws Exception {
    // The logger drops every line, which keeps test output quiet.
    return new BridgeSession(folder.newFolder(), line -> {});
  }

  @Test
  public void startRegistersBothPluginsAndClearsThePreviewCacheAndSweepsUnusedMedia()
      throws Exception {
    BridgeSession first = start();
    putPhotoAndSave(first);
    // OTHER is stored but not listed in the saved plan, so it is the file the next start should
    // sweep.
    ok(first.call("LocalStore", "putMedia", options("id", OTHER, "base64", "aGVsbG8=")));
    // Opening media is what creates the preview cache folder checked below.
    ok(first.call("LocalStore", "openMedia", options("id", PHOTO)));
    File preview =
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "my-life-open-media");
    assertTrue(preview.isDirectory());
    first.close();

    // Both sessions run inside one test and share one application, so the second session finds the
    // files the first one stored.
    BridgeSession app = start();
    assertNotNull(app.activity.getBridge().getPlugin("LocalStore"));
    assertNotNull(app.activity.getBridge().getPlugin("DirectCloud"));
    // load() runs on the store's worker before any call, so the first call sees its work done.
    ok(app.call("LocalStore", "load", new JSONObject()));
    // By the time the first call is answered, the cache folder is gone and OTHER has been swept,
    // while PHOTO, which the plan lists, remains.
    assertFalse(preview.exists());
    refused(app.call("LocalStore", "openMedia", options("id", OTHER)));
    ok(app.call("LocalStore", "openMedia", options("id", PHOTO)));
  }

  @Test
  public void loadAnswersNullOnANewPhoneThenTheSavedPlan() throws Exception {
    BridgeSession app = start();
    // On a store that has never been saved, load answers a null document with recovered false, not
    // a refusal.
    JSONObject empty = ok(app.call("LocalStore", "load", new JSONObject()));
    assertTrue(empty.isNull("document"));
    assertFalse(empty.getBoolean("recovered"));
    putPhotoAndSave(app);
    JSONObject loaded = ok(app.call("LocalStore", "load", new JSONObject()));
    assertEquals(plan(), loaded.getString("document"));
    assertFalse(loaded.getBoolean("recovered"));
  }

  @Test
  public void saveChecksTheDocumentAndTheRevision() throws Exception {
    BridgeSession app = start();
    // A document that cannot be used is refused with a general message.
    assertEquals("We could not use this plan. Some details need checking.",
        refused(app.call("LocalStore", "save", options("document", "{\"schema\":2}",
            "expectedRevision", 0))).getString("message"));
    // The plan lists a photo that is not stored yet.
    refused(app.call("LocalStore", "save", options("document", plan(), "expectedRevision", 0)));
    putPhotoAndSave(app);
    // The store has moved past revision 0, so saving against 0 is refused as out of date.
    assertEquals("Your saved plan has changed. Open it again before saving.",
        refused(app.call("LocalStore", "save", options("document", plan(),
            "expectedRevision", 0))).getString("message"));
  }

  @Test
  public void putMediaStoresAFileUnderAUuid() throws Exception {
    BridgeSession app = start();
    ok(app.call("LocalStore", "putMedia", options("id", OTHER, "base64", "aGVsbG8=")));
    // Ids must be UUID-shaped, checked here with a plain word.
    assertEquals("We could not use this file. Choose it again.", refused(app.call("LocalStore",
        "putMedia", options("id", "not-a-uuid", "base64", "aGVsbG8="))).getString("message"));
    assertEquals("This file could not be read. Choose it again.", refused(app.call("LocalStore",
        "putMedia", options("id", PHOTO, "base64", "not base64!"))).getString("message"));
    // An empty base64 payload is refused as well; only the refusal is checked, not its message.
    refused(app.call("LocalStore", "putMedia", options("id", PHOTO, "base64", "")));
  }

  @Test
  public void openMediaAnswersAFileWithTheSameBytes() throws Exception {
    BridgeSession app = start();
    putPhotoAndSave(app);
    Uri uri = Uri.parse(ok(app.call("LocalStore", "openMedia", options("id", PHOTO)))
        .getString("uri"));
    assertEquals("file", uri.getScheme());
    // The file name is built from the media id plus an extension.
    assertTrue(uri.getPath().endsWith(PHOTO + ".png"));
    assertArrayEquals(photo(), Files.readAllBytes(Path.of(uri.getPath())));
    // OTHER was never stored in this session, so there is nothing to open.
    refused(app.call("LocalStore", "openMedia", options("id", OTHER)));
  }

  @Test
  public void removeMediaDeletesOnlyFilesNoSavedPlanLists() throws Exception {
    BridgeSession app = start();
    putPhotoAndSave(app);
    ok(app.call("LocalStore", "putMedia", options("id", OTHER, "base64", "aGVsbG8=")));
    ok(app.call("LocalStore", "removeMedia", options("id", OTHER)));
    // This call succeeds, but the next lines show PHOTO's file survives because the saved plan
    // lists it.
    ok(app.call("LocalStore", "removeMedia", options("id", PHOTO)));
    refused(app.call("LocalStore", "openMedia", options("id", OTHER)));
    ok(app.call("LocalStore", "openMedia", options("id", PHOTO)));
    // An id written as a path is refused.
    refused(app.call("LocalStore", "removeMedia", options("id", "../primary")));
  }

  @Test
  public void shareLinkOpensTheShareSheetWithACheckedLink() throws Exception {
    BridgeSession app = start();
    assertTrue(ok(app.call("LocalStore", "shareLink", options("url", "https://example.org/p")))
        .getBoolean("opened"));
    // The last started activity is the chooser, which wraps the ACTION_SEND intent carrying the
    // link as its text.
    Intent chooser = app.started.get(app.started.size() - 1);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("https://example.org/p", send.getStringExtra(Intent.EXTRA_TEXT));
    int count = app.started.size();
    assertEquals("Paste a valid HTTPS link from your cloud storage.", refused(app.call(
        "LocalStore", "shareLink", options("url", "http://x"))).getString("message"));
    // The unchanged count shows that a refused link starts no activity.
    assertEquals(count, app.started.size());
  }

  @Test
  public void openCloudOpensTheProviderInTheBrowser() throws Exception {
    BridgeSession app = start();
    ok(app.call("LocalStore", "openCloud", options("provider", "dropbox")));
    Intent view = app.started.get(app.started.size() - 1);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://www.dropbox.com/home", view.getDataString());
    assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
    // Provider names are matched exactly; an unknown one is refused with this message.
    assertEquals("Choose Google Drive, OneDrive or Dropbox.", refused(app.call("LocalStore",
        "openCloud", options("provider", "nope"))).getString("message"));
  }

  @Test
  public void openLinkOpensACheckedHttpsLink() throws Exception {
    BridgeSession app = start();
    ok(app.call("DirectCloud", "openLink", options("url", "https://onedrive.live.com/x")));
    Intent view = app.started.get(app.started.size() - 1);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://onedrive.live.com/x", view.getDataString());
    // DirectCloud refuses with a machine-readable code rather than a message, and a plain http
    // link gets INVALID_LINK.
    assertEquals("INVALID_LINK", refused(app.call("DirectCloud", "openLink",
        options("url", "http://onedrive.live.com/x"))).getString("code"));
  }

  @Test
  public void cancelUploadOfAnUnknownIdRequestsNothing() throws Exception {
    BridgeSession app = start();
    // For an id with no upload, the call still succeeds but reports that nothing was requested and
    // no picker was waiting.
    JSONObject answer = ok(app.call("DirectCloud", "cancelUpload", options("operationId", "x")));
    assertFalse(answer.getBoolean("requested"));
    assertFalse(answer.getBoolean("waitingForPicker"));
  }
}
