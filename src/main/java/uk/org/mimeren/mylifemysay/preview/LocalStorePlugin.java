/*
 * Implements a Capacitor plugin named LocalStore that keeps one plan document and its attached
 * media files on the device, with manifests and media stored encrypted under an AES key held in
 * the Android keystore. Data lives in generation directories under a store root. The "active"
 * pointer file names the current generation and "active-previous" names a fallback; each
 * generation holds primary.enc, previous.enc and a media folder. Storage work from JavaScript is
 * queued on one static worker thread, and saves carry a revision number so a stale write is
 * refused. Exports, backups and restores go through the system document picker: a pending field
 * carries the request from the picker launch to its activity callback, and transferActive holds
 * off other calls until finishTransfer runs.
 */
package uk.org.mimeren.mylifemysay.preview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "LocalStore")
public class LocalStorePlugin extends Plugin {
  /**
   * Alias under which key() looks up or creates the storage key. A different alias would not find
   * the existing key, and key() then refuses to create a new one while any .enc file remains under
   * the root.
   */
  private static final String KEY_ALIAS = "my_life_my_say_local_store_v1";
  /**
   * Manifest limit in UTF-8 bytes (5,242,880). validateDocument enforces it, and readManifest uses
   * it as the plaintext cap.
   */
  static final int DOCUMENT_LIMIT = 5 * 1024 * 1024;
  /**
   * Per-file media limit (20,971,520 bytes). It is used for putMedia input, manifest size entries,
   * backup items and as the plaintext cap when decrypting media.
   */
  static final int MEDIA_LIMIT = 20 * 1024 * 1024;
  /**
   * Budget for the media folder (419,400,000 bytes would fit; 419,430,400 is the cap). It is
   * compared against encrypted sizes, so each file counts as its plain size plus 29.
   */
  static final long MEDIA_TOTAL_LIMIT = 400L * 1024L * 1024L;
  /**
   * Caps attachments per manifest, entries per backup and source items per share request.
   */
  static final int FILE_COUNT_LIMIT = 10_000;
  /**
   * Highest revision a save or restore may reach; save also rejects a value whose double and long
   * forms differ.
   */
  static final long MAX_REVISION = 9_007_199_254_740_991L;
  /**
   * Only lowercase hyphenated UUIDs match. Media ids and generation directory suffixes must match
   * it, so an id can never carry a path separator or "..".
   */
  static final Pattern UUID_PATTERN = Pattern.compile(
      "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
  /**
   * Media types addAttachment accepts; extension() gives each one a file suffix for preview and
   * export names.
   */
  private static final Set<String> MEDIA_TYPES = new HashSet<>(Arrays.asList(
      "image/jpeg", "image/png", "image/webp", "image/gif",
      "audio/mpeg", "audio/mp4", "audio/aac", "audio/wav", "audio/x-wav",
      "audio/webm", "audio/ogg", "audio/flac",
      "video/mp4", "video/webm", "video/quicktime", "application/pdf"));
  /**
   * One static single-thread executor shared by every plugin instance. Storage tasks and
   * activity-callback work therefore run one at a time, in the order they were queued.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();

  /**
   * Claimed with compareAndSet when a picker flow starts and cleared only in finishTransfer. While
   * it is set, run(), shareLink and openCloud reject with STORE_BUSY.
   */
  private final AtomicBoolean transferActive = new AtomicBoolean(false);
  /**
   * Set by handleOnDestroy; checked before and while launching a picker so no picker opens for a
   * destroyed plugin.
   */
  private volatile boolean destroyed;
  /**
   * Store root, resolved lazily by root() unless the package-private constructor supplied it.
   */
  private File base;
  /**
   * Cached storage key; key() fills it on first use.
   */
  private SecretKey storageKey;
  /**
   * True only inside restoreBackup, from the moment the backup's manifest passes validation until
   * its finally block. While true, key() may generate a fresh key even though older .enc files
   * exist.
   */
  private boolean importingValidatedManifest;
  /**
   * Cache folder for decrypted copies handed out by openMedia; it is emptied at startup and after
   * a restore.
   */
  private File previewDirectory;
  /**
   * Generation name and snapshot from the last load or save. openMedia reuses the snapshot when
   * the active generation still has this name, which avoids re-reading the manifest.
   */
  private String loadedGeneration;
  private Snapshot loadedSnapshot;
  /**
   * Backup password carried from startBackupPicker to completePicker; finishTransfer and
   * handleOnDestroy clear it.
   */
  private String pendingPassword;
  /**
   * Written on the worker before the picker launches and read in the activity callback, hence
   * volatile.
   */
  private volatile ShareExport pendingShare;
  private volatile FileExport pendingFile;

  /**
   * Used when the framework creates the plugin; root() and key() then resolve the directory and
   * key on demand.
   */
  public LocalStorePlugin() {}

  /**
   * Fixes the root directory and key up front, so root() never asks the context and key() never
   * opens the keystore.
   */
  LocalStorePlugin(File base, SecretKey storageKey) {
    this.base = base;
    this.storageKey = storageKey;
  }

  /**
   * Lets run() accept lambdas that throw checked exceptions.
   */
  private interface Work { void run() throws Exception; }

  /**
   * The busy check happens only when the call arrives. Work already queued still runs if a
   * transfer starts afterwards. Any exception thrown by the work becomes a rejection through
   * reject().
   */
  private void run(PluginCall call, Work work) {
    if (transferActive.get()) {
      call.reject(
          "Finish or cancel the open file window first.", "STORE_BUSY");
      return;
    }
    worker.execute(() -> {
      try {
        work.run();
      } catch (Exception error) {
        reject(call, error);
      }
    });
  }

  /**
   * Exception messages double as user-facing text, which is why every IOException in this class
   * carries a full sentence; an empty or null message falls back to the generic one.
   */
  private void reject(PluginCall call, Exception error) {
    String message = error.getMessage();
    if (message == null || message.isEmpty()) {
      message = "We could not save or open your plan. Try again.";
    }
    call.reject(message, "LOCAL_STORAGE_ERROR");
  }

  @Override
  public void load() {
    worker.execute(() -> {
      previewDirectory = new File(getContext().getCacheDir(), "my-life-open-media");
      deleteTree(previewDirectory);
      try {
        Active active = active(false);
        Snapshot snapshot = active == null ? null : readSnapshot(active.directory);
        if (snapshot != null && !snapshot.recovered) sweepUnusedMedia(active.directory);
      } catch (Exception ignored) {
        // Startup cleanup is best effort.
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Clearing the pending fields makes a late activity callback find null and answer with its
    // "app closed" message instead of using stale state.
    destroyed = true;
    pendingPassword = null;
    pendingShare = null;
    pendingFile = null;
    super.handleOnDestroy();
  }

  @PluginMethod
  public void load(PluginCall call) {
    run(call, () -> {
      Snapshot snapshot = loadDocument();
      JSObject result = new JSObject();
      result.put("document", snapshot == null ? JSONObject.NULL : snapshot.document);
      result.put("recovered", snapshot != null && snapshot.recovered);
      call.resolve(result);
    });
  }

  @PluginMethod
  public void save(PluginCall call) {
    run(call, () -> {
      String document = call.getString("document");
      Object expected = call.getData().opt("expectedRevision");
      if (!(expected instanceof Number)) {
        throw new IOException("Open your plan again before saving.");
      }
      Number expectedValue = (Number) expected;
      long expectedRevision = expectedValue.longValue();
      if (expectedRevision < 0 || expectedRevision > MAX_REVISION
          || expectedValue.doubleValue() != expectedRevision) {
        throw new IOException("Open your plan again before saving.");
      }
      saveDocument(document, expectedRevision);
      call.resolve();
    });
  }

  /**
   * Stores the raw snapshot for openMedia but returns a copy whose recovered flag also reflects a
   * pointer fallback, so loadedSnapshot keeps only the manifest's own flag.
   */
  Snapshot loadDocument() throws Exception {
    Active active = active(false);
    Snapshot snapshot = active == null ? null : readSnapshot(active.directory);
    loadedGeneration = active == null ? null : active.directory.getName();
    loadedSnapshot = snapshot;
    return snapshot == null
        ? null
        : new Snapshot(snapshot.document, snapshot.json, snapshot.recovered
            || (active != null && active.recovered));
  }

  /**
   * Optimistic concurrency: the caller sends the revision it loaded, and the new document must
   * carry that plus one. Example: a client that loaded revision 4 must send a manifest with
   * revision 5, and the store must still hold 4; with nothing saved the stored revision counts as
   * 0, so the first save sends 0 with revision 1.
   */
  void saveDocument(String document, long expectedRevision) throws Exception {
    if (expectedRevision < 0 || expectedRevision > MAX_REVISION) {
      throw new IOException("Open your plan again before saving.");
    }
    // Validation runs before active(true), so an invalid document never creates a generation
    // directory.
    JSONObject manifest = validateDocument(document);
    if (manifest.getLong("revision") != expectedRevision + 1) {
      throw new IOException("Open your plan again before saving.");
    }
    // active(true) creates the first generation and its pointer when none exists.
    Active active = active(true);
    Snapshot current = readSnapshot(active.directory);
    long currentRevision = current == null ? 0 : current.json.getLong("revision");
    if (currentRevision != expectedRevision) {
      throw new IOException("Your saved plan has changed. Open it again before saving.");
    }
    // Every attachment in the new manifest must already be on disk with the matching encrypted
    // size, so a manifest cannot be saved ahead of its putMedia calls.
    validateMedia(active.directory, manifest);
    // Keep the last save as a fallback before writing the new manifest.
    if (current != null) {
      // previous.enc is rewritten before primary.enc. If the primary write is interrupted,
      // readSnapshot can still fall back to the last good save.
      writeEncrypted(new File(active.directory, "previous.enc"),
          current.document.getBytes(StandardCharsets.UTF_8), "manifest");
    }
    writeEncrypted(new File(active.directory, "primary.enc"),
        document.getBytes(StandardCharsets.UTF_8), "manifest");
    // Decrypts the file just written and compares it with the input text, beyond the byte check
    // inside atomicWrite.
    if (!document.equals(readManifest(new File(active.directory, "primary.enc")))) {
      throw new IOException(
          "We could not check your save. Open your plan again before making more changes.");
    }
    loadedGeneration = active.directory.getName();
    loadedSnapshot = new Snapshot(document, manifest, false);
    // Runs after the new manifest is in place, so it deletes only media listed in neither the new
    // primary nor the just-demoted previous manifest.
    sweepUnusedMedia(active.directory);
  }

  @PluginMethod
  public void putMedia(PluginCall call) {
    run(call, () -> {
      String id = requireId(call.getString("id"));
      String base64 = call.getString("base64");
      if (base64 == null || base64.length() > ((MEDIA_LIMIT + 2) / 3) * 4) {
        throw new IOException("Choose a file that is 20 MB or smaller.");
      }
      byte[] data;
      try {
        data = Base64.decode(base64, Base64.NO_WRAP);
      } catch (IllegalArgumentException error) {
        throw new IOException("This file could not be read. Choose it again.");
      }
      putMediaBytes(id, data);
      Arrays.fill(data, (byte) 0);
      call.resolve();
    });
  }

  /**
   * Storing the same id twice is allowed only with identical bytes, in which case nothing is
   * written; different bytes under an existing id are refused, so a stored file is never replaced.
   */
  void putMediaBytes(String id, byte[] data) throws Exception {
    requireId(id);
    if (data.length == 0 || data.length > MEDIA_LIMIT) {
      throw new IOException("Choose a file that is not empty and is 20 MB or smaller.");
    }
    Active active = active(true);
    File file = mediaFile(active.directory, id);
    if (atomicExists(file)) {
      if (!Arrays.equals(readEncrypted(file, MEDIA_LIMIT, "media:" + id), data)) {
        throw new IOException("We could not add this file. Choose it again and try.");
      }
      return;
    }
    // Counts encrypted files already in the media folder plus the new file and its 29-byte
    // overhead. Example: 419,000,000 + 500,000 + 29 = 419,500,029, which exceeds 419,430,400, so
    // it is refused. Removed files keep counting until a save or startup sweep deletes them, hence
    // the message wording.
    if (directorySize(new File(active.directory, "media"))
        + data.length + 29L > MEDIA_TOTAL_LIMIT) {
      throw new IOException(
          "This plan has no room for more files (400 MB limit). Removing a file may not free space straight away.");
    }
    // Written and then decrypted again, so a file that cannot be read back is reported now rather
    // than at the next load.
    writeEncrypted(file, data, "media:" + id);
    if (!Arrays.equals(readEncrypted(file, MEDIA_LIMIT, "media:" + id), data)) {
      throw new IOException("We could not check this file. Choose it again.");
    }
  }

  /**
   * Decrypts with "media:" plus the id, the same aad string used when the file was written. No
   * manifest size check happens here, unlike openMedia.
   */
  byte[] readMediaBytes(String id) throws Exception {
    requireId(id);
    Active active = active(false);
    if (active == null) throw new IOException("This file is not saved on this phone.");
    return readEncrypted(mediaFile(active.directory, id), MEDIA_LIMIT, "media:" + id);
  }

  @PluginMethod
  public void openMedia(PluginCall call) {
    run(call, () -> {
      String id = requireId(call.getString("id"));
      Active active = active(false);
      if (active == null) throw new IOException("This file is not saved on this phone.");
      byte[] data = readEncrypted(mediaFile(active.directory, id), MEDIA_LIMIT, "media:" + id);
      Snapshot snapshot = active.directory.getName().equals(loadedGeneration)
          ? loadedSnapshot : readSnapshot(active.directory, false);
      String type = "";
      if (snapshot != null) {
        JSONObject entry = attachments(snapshot.json).get(id);
        // A file added since the last save is not in the manifest yet.
        if (entry != null) {
          // A size mismatch with the manifest entry means the stored file is not the one that was
          // saved.
          if (data.length != entry.getLong("size")) {
            throw new IOException(
                "We could not open all of this file. Try again, or choose Use a backup copy.");
          }
          type = entry.getString("type");
        }
      }
      if (previewDirectory == null) {
        previewDirectory = new File(getContext().getCacheDir(), "my-life-open-media");
      }
      File directory = new File(previewDirectory, active.directory.getName());
      mkdir(directory);
      File out = new File(directory, id + extension(type));
      atomicWrite(out, data);
      Arrays.fill(data, (byte) 0);
      JSObject result = new JSObject();
      result.put("uri", Uri.fromFile(out).toString());
      call.resolve(result);
    });
  }

  @PluginMethod
  public void removeMedia(PluginCall call) {
    run(call, () -> {
      String id = requireId(call.getString("id"));
      removeUncommittedMedia(id);
      call.resolve();
    });
  }

  /**
   * Deletes a media file only when neither saved manifest lists its id. If a manifest exists but
   * cannot be read or validated, the exception propagates and nothing is deleted.
   */
  void removeUncommittedMedia(String id) throws Exception {
    requireId(id);
    Active active = active(false);
    if (active == null) return;
    // Files still listed in a saved manifest are kept.
    for (String name : new String[] {"primary.enc", "previous.enc"}) {
      File manifest = new File(active.directory, name);
      if (atomicExists(manifest)
          && attachments(validateDocument(readManifest(manifest))).containsKey(id)) {
        return;
      }
    }
    File file = mediaFile(active.directory, id);
    // A missing file counts as already removed.
    if (file.exists() && !file.delete()) {
      throw new IOException("We could not remove this unused file. Try again.");
    }
  }

  @PluginMethod
  public void exportBackup(PluginCall call) {
    startBackupPicker(call, false);
  }

  @PluginMethod
  public void importBackup(PluginCall call) {
    startBackupPicker(call, true);
  }

  @PluginMethod
  public void exportFile(PluginCall call) {
    if (!transferActive.compareAndSet(false, true)) {
      call.reject("Finish or cancel the open file window first.", "STORE_BUSY");
      return;
    }
    String id = call.getString("id");
    call.getData().remove("id");
    worker.execute(() -> {
      try {
        String fileId = requireId(id);
        Active active = active(false);
        // Only a file listed in the saved manifest can be exported; the full media check here
        // decrypts every attachment.
        Snapshot snapshot = active == null ? null : readSnapshot(active.directory);
        JSONObject attachment = snapshot == null
            ? null : attachments(snapshot.json).get(fileId);
        if (attachment == null) {
          throw new IOException(
              "Save this file in your plan before making a cloud copy.");
        }
        if (destroyed) {
          throw new IOException("The app closed before this finished. Save the file again.");
        }
        // Records the generation name and exact document text so fileCreated can refuse if the
        // saved plan changes while the picker is open.
        pendingFile = new FileExport(
            fileId, attachment.getLong("size"), active.directory.getName(), snapshot.document);
        String type = attachment.getString("type");
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_TITLE, LocalShareArchive.fileTitle(
            attachment.getString("name"), extension(type)));
        // The picker must be started on the UI thread. destroyed is checked again there because
        // the plugin may have gone away since the worker check.
        getActivity().runOnUiThread(() -> {
          try {
            if (destroyed) {
              throw new IOException(
                  "The app closed before this finished. Save the file again.");
            }
            startActivityForResult(call, intent, "fileCreated");
          } catch (Exception error) {
            finishTransfer();
            reject(call, error);
          }
        });
      } catch (Exception error) {
        finishTransfer();
        reject(call, error);
      }
    });
  }

  @ActivityCallback
  private void fileCreated(PluginCall call, ActivityResult result) {
    Uri destination = result.getData() == null ? null : result.getData().getData();
    FileExport request = pendingFile;
    pendingFile = null;
    if (result.getResultCode() != Activity.RESULT_OK || destination == null) {
      finishTransfer();
      if (call != null) {
        JSObject response = new JSObject();
        response.put("cancelled", true);
        call.resolve(response);
      }
      return;
    }
    worker.execute(() -> {
      byte[] data = null;
      try {
        if (request == null || call == null) {
          throw new IOException(
              "The app closed before this finished. Save the file again.");
        }
        Active active = active(false);
        Snapshot current = active == null ? null : readSnapshot(active.directory);
        // Any save or restore since the picker opened changes the generation name or the document
        // text, and the export is then refused.
        if (active == null || current == null
            || !active.directory.getName().equals(request.generation)
            || !current.document.equals(request.document)) {
          throw new IOException(
              "Your saved plan changed. Choose the file from your latest plan.");
        }
        data = readEncrypted(mediaFile(active.directory, request.id), MEDIA_LIMIT,
            "media:" + request.id);
        OutputStream output = getContext().getContentResolver().openOutputStream(
            destination, "w");
        if (output == null) {
          throw new IOException(
              "We could not save the file there. Choose another place.");
        }
        // Hands the decrypted bytes and the manifest size to LocalShareArchive.writeFile.
        LocalShareArchive.writeFile(output, data, request.size);
        JSObject response = new JSObject();
        response.put("cancelled", false);
        call.resolve(response);
      } catch (Exception error) {
        // On failure the partial destination is deleted when possible. If deletion fails or
        // throws, the fixed SHARE_INCOMPLETE message tells the user to remove it; if it succeeds,
        // the underlying error message is sent.
        boolean deleted = false;
        try {
          deleted = DocumentsContract.deleteDocument(
              getContext().getContentResolver(), destination);
        } catch (Exception ignored) {
          // The fixed completion message below directs the user to delete it.
        }
        if (call != null) {
          if (!deleted) {
            call.reject(
                "The file did not finish saving. A partial file may remain in the place you chose. Delete it before trying again.",
                "SHARE_INCOMPLETE");
          } else {
            reject(call, error);
          }
        }
      } finally {
        // Runs on success and failure alike: zeroes the plaintext and frees the transfer slot even
        // when call is null.
        if (data != null) Arrays.fill(data, (byte) 0);
        finishTransfer();
      }
    });
  }

  @PluginMethod
  public void exportShare(PluginCall call) {
    if (!transferActive.compareAndSet(false, true)) {
      call.reject("Finish or cancel the open file window first.", "STORE_BUSY");
      return;
    }
    String html = call.getString("html");
    String filename = call.getString("filename");
    Object sourcesValue = call.getData().opt("media");
    call.getData().remove("html");
    call.getData().remove("media");
    call.getData().remove("filename");
    worker.execute(() -> {
      try {
        if (!(sourcesValue instanceof JSONArray)) {
          throw new IOException("Choose the files for your share copy again.");
        }
        JSONArray sources = (JSONArray) sourcesValue;
        if (sources.length() > FILE_COUNT_LIMIT) {
          throw new IOException("Choose fewer files for your share copy.");
        }
        List<LocalShareArchive.Media> media = new ArrayList<>();
        for (int index = 0; index < sources.length(); index++) {
          JSONObject source = sources.getJSONObject(index);
          // Each source must be an object with exactly the two string keys id and path; anything
          // else is refused before the plan is read.
          if (source.length() != 2 || !(source.opt("id") instanceof String)
              || !(source.opt("path") instanceof String)) {
            throw new IOException("Choose the files for your share copy again.");
          }
          media.add(new LocalShareArchive.Media(
              source.getString("id"), source.getString("path")));
        }
        Active active = active(false);
        Snapshot snapshot = active == null ? null : readSnapshot(active.directory);
        if (snapshot == null) {
          throw new IOException("Save your plan before making a share copy.");
        }
        // Sizes come from the saved manifest, in attachment order, so LocalShareArchive.prepare
        // checks the request against what is actually stored.
        Map<String, Long> sizes = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> entry : attachments(snapshot.json).entrySet()) {
          sizes.put(entry.getKey(), entry.getValue().getLong("size"));
        }
        LocalShareArchive.Request request =
            LocalShareArchive.prepare(html, media, filename, sizes);
        if (destroyed) {
          throw new IOException(
              "The app closed before this finished. Make the share copy again.");
        }
        // As in exportFile, the generation name and document text are captured for the check in
        // shareCreated.
        pendingShare = new ShareExport(
            request, active.directory.getName(), snapshot.document);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, request.filename);
        getActivity().runOnUiThread(() -> {
          try {
            if (destroyed) {
              throw new IOException(
                  "The app closed before this finished. Make the share copy again.");
            }
            startActivityForResult(call, intent, "shareCreated");
          } catch (Exception error) {
            finishTransfer();
            reject(call, error);
          }
        });
      } catch (Exception error) {
        finishTransfer();
        reject(call, error);
      }
    });
  }

  @ActivityCallback
  private void shareCreated(PluginCall call, ActivityResult result) {
    Uri destination = result.getData() == null ? null : result.getData().getData();
    ShareExport request = pendingShare;
    pendingShare = null;
    if (result.getResultCode() != Activity.RESULT_OK || destination == null) {
      finishTransfer();
      if (call != null) {
        JSObject response = new JSObject();
        response.put("cancelled", true);
        call.resolve(response);
      }
      return;
    }
    worker.execute(() -> {
      try {
        if (request == null || call == null) {
          throw new IOException(
              "The app closed before this finished. Make the share copy again.");
        }
        Active active = active(false);
        Snapshot current = active == null ? null : readSnapshot(active.directory);
        if (active == null || current == null
            || !active.directory.getName().equals(request.generation)
            || !current.document.equals(request.document)) {
          throw new IOException(
              "Your saved plan changed. Make a new share copy from your latest plan.");
        }
        OutputStream output = getContext().getContentResolver().openOutputStream(
            destination, "w");
        if (output == null) {
          throw new IOException(
              "We could not save the share copy there. Choose another place.");
        }
        // The lambda captures active, which is checked against request.generation just above, so
        // media is read from the same generation the request was built from.
        LocalShareArchive.write(output, request.request,
            id -> readEncrypted(
                mediaFile(active.directory, id), MEDIA_LIMIT, "media:" + id));
        JSObject response = new JSObject();
        response.put("cancelled", false);
        call.resolve(response);
      } catch (Exception error) {
        boolean deleted = false;
        try {
          deleted = DocumentsContract.deleteDocument(
              getContext().getContentResolver(), destination);
        } catch (Exception ignored) {
          // The fixed completion message below directs the user to delete it.
        }
        if (call != null) {
          if (!deleted) {
            call.reject(
                "The share copy did not finish. A partial file may remain in the place you chose. Delete it before trying again.",
                "SHARE_INCOMPLETE");
          } else {
            reject(call, error);
          }
        }
      } finally {
        finishTransfer();
      }
    });
  }

  @PluginMethod
  public void shareLink(PluginCall call) {
    if (transferActive.get()) {
      call.reject("Finish or cancel the open file window first.", "STORE_BUSY");
      return;
    }
    try {
      String link = LocalShareArchive.checkedLink(call.getString("url"));
      getActivity().runOnUiThread(() -> {
        try {
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, link);
          getActivity().startActivity(Intent.createChooser(intent, "Send my link"));
          JSObject response = new JSObject();
          response.put("opened", true);
          call.resolve(response);
        } catch (Exception error) {
          call.reject("We could not open sharing. Copy the link and paste it into your message.", "SHARE_UNAVAILABLE");
        }
      });
    } catch (Exception error) {
      reject(call, error);
    }
  }

  @PluginMethod
  public void openCloud(PluginCall call) {
    if (transferActive.get()) {
      call.reject("Finish or cancel the open file window first.", "STORE_BUSY");
      return;
    }
    try {
      String home = LocalShareArchive.cloudHome(call.getString("provider"));
      getActivity().runOnUiThread(() -> {
        try {
          if (destroyed) throw new IOException("The app closed.");
          Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(home));
          view.addCategory(Intent.CATEGORY_BROWSABLE);
          getActivity().startActivity(view);
          JSObject response = new JSObject();
          response.put("opened", true);
          call.resolve(response);
        } catch (Exception error) {
          call.reject(
              "We could not open your cloud storage. Open its app or website, then come back here.",
              "CLOUD_UNAVAILABLE");
        }
      });
    } catch (Exception error) {
      reject(call, error);
    }
  }

  /**
   * The password is checked before the slot is claimed, so a bad password never holds the slot.
   * Length is counted in UTF-16 units, 12 to 1,024. The password moves from the call data into
   * pendingPassword.
   */
  private void startBackupPicker(PluginCall call, boolean importing) {
    String password = call.getString("password");
    if (password == null || password.length() < 12 || password.length() > 1024) {
      call.reject("Use at least 12 letters, numbers, spaces or symbols for your backup password.",
          "BACKUP_PASSWORD");
      return;
    }
    if (!transferActive.compareAndSet(false, true)) {
      call.reject("Finish or cancel the open file window first.", "STORE_BUSY");
      return;
    }
    pendingPassword = password;
    call.getData().remove("password");
    worker.execute(() -> {
      try {
        // Only export requires a saved plan before the picker opens; import checks happen after a
        // file is chosen.
        if (!importing) {
          Active active = active(false);
          if (active == null || readSnapshot(active.directory) == null) {
            throw new IOException(
                "Save something in your plan before you choose Save a backup copy.");
          }
        }
        Intent intent = new Intent(importing
            ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        if (importing) intent.setType("*/*");
        else intent.putExtra(Intent.EXTRA_TITLE,
            "My-Life-My-Say-" + new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(new Date()) + ".mlsbackup");
        getActivity().runOnUiThread(() -> {
          try {
            startActivityForResult(call, intent, importing ? "backupSelected" : "backupCreated");
          } catch (Exception error) {
            finishTransfer();
            reject(call, error);
          }
        });
      } catch (Exception error) {
        finishTransfer();
        reject(call, error);
      }
    });
  }

  @ActivityCallback private void backupCreated(PluginCall call, ActivityResult result) {
    completePicker(call, result, false);
  }

  @ActivityCallback private void backupSelected(PluginCall call, ActivityResult result) {
    completePicker(call, result, true);
  }

  /**
   * Shared by both backup callbacks. A null call, a cancel or a missing password each end the
   * transfer. A null password means finishTransfer or handleOnDestroy cleared it while the picker
   * was open.
   */
  private void completePicker(PluginCall call, ActivityResult result, boolean importing) {
    if (call == null) {
      finishTransfer();
      return;
    }
    Uri uri = result.getData() == null ? null : result.getData().getData();
    if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
      finishTransfer();
      JSObject response = new JSObject();
      response.put("cancelled", true);
      call.resolve(response);
      return;
    }
    String password = pendingPassword;
    pendingPassword = null;
    if (password == null) {
      finishTransfer();
      call.reject(
          "The app closed before this finished. Choose Save a backup copy or Use a backup copy and try again.",
          "BACKUP_INTERRUPTED");
      return;
    }
    worker.execute(() -> {
      try {
        if (importing) restoreBackup(uri, password);
        else writeBackup(uri, password);
        JSObject response = new JSObject();
        response.put("cancelled", false);
        call.resolve(response);
      } catch (Exception error) {
        reject(call, error);
      } finally {
        finishTransfer();
      }
    });
  }

  /**
   * Pending fields are cleared before the flag is released, so a transfer that claims the slot
   * right afterwards cannot have its fresh state wiped.
   */
  private void finishTransfer() {
    pendingPassword = null;
    pendingShare = null;
    pendingFile = null;
    transferActive.set(false);
  }

  private void writeBackup(Uri uri, String password) throws Exception {
    try (OutputStream raw = getContext().getContentResolver().openOutputStream(uri, "w")) {
      if (raw == null) {
        throw new IOException(
            "We could not save the backup copy there. Choose another place.");
      }
      writeBackup(raw, password);
    }
  }

  /**
   * Stream layout inside the encrypted wrapper: int manifest length, manifest bytes, int entry
   * count, then for each attachment writeUTF(id), int length and the plain bytes. restoreBackup
   * reads back exactly this layout.
   */
  void writeBackup(OutputStream raw, String password) throws Exception {
    Active active = active(false);
    if (active == null) {
      throw new IOException(
          "Save something in your plan before you choose Save a backup copy.");
    }
    Snapshot snapshot = readSnapshot(active.directory);
    if (snapshot == null) {
      throw new IOException(
          "Save something in your plan before you choose Save a backup copy.");
    }
    Map<String, JSONObject> attachments = attachments(snapshot.json);
    // Size estimate before writing anything: each attachment counts as its size plus 128. Example:
    // a 5,000-byte manifest with files of 1,000,000 and 2,000 bytes estimates 5,000 + 1,000,128 +
    // 2,128 = 1,007,256.
    long media = 0;
    for (JSONObject entry : attachments.values()) {
      media += entry.getLong("size") + 128L;
    }
    long documentBytes = snapshot.document.getBytes(StandardCharsets.UTF_8).length;
    if (documentBytes + media > 523239424L) {
      throw new IOException("This backup copy is too large (500 MB limit).");
    }
    try (OutputStream target = raw;
        LocalStoreCrypto.BackupOutput encrypted = new LocalStoreCrypto.BackupOutput(target, password);
        DataOutputStream stream = new DataOutputStream(encrypted)) {
      byte[] document = snapshot.document.getBytes(StandardCharsets.UTF_8);
      stream.writeInt(document.length);
      stream.write(document);
      stream.writeInt(attachments.size());
      for (Map.Entry<String, JSONObject> entry : attachments.entrySet()) {
        String id = entry.getKey();
        byte[] data = readEncrypted(
            mediaFile(active.directory, id), MEDIA_LIMIT, "media:" + id);
        // Each file must decrypt to the size its manifest entry records, or the backup is
        // abandoned.
        if (data.length != entry.getValue().getLong("size")) {
          throw new IOException(
              "We could not read a file in your plan. Your backup copy did not finish.");
        }
        stream.writeUTF(id);
        stream.writeInt(data.length);
        stream.write(data);
        Arrays.fill(data, (byte) 0);
      }
      // Reached only after every entry is written, so an exception earlier skips finish().
      encrypted.finish();
    }
  }

  private void restoreBackup(Uri uri, String password) throws Exception {
    try (InputStream raw = getContext().getContentResolver().openInputStream(uri)) {
      if (raw == null) {
        throw new IOException("We could not open this backup copy. Try choosing it again.");
      }
      restoreBackup(raw, password);
    }
  }

  /**
   * Restores into a new generation directory beside the current one and switches the active
   * pointer only after everything has been written and verified. The old generation's files are
   * not touched.
   */
  void restoreBackup(InputStream raw, String password) throws Exception {
    File directory = new File(root(), "generation-" + UUID.randomUUID());
    mkdir(directory);
    mkdir(new File(directory, "media"));
    boolean committed = false;
    boolean rollback = false;
    try {
      JSONObject manifest;
      try (InputStream source = raw;
          LocalStoreCrypto.BackupInput encrypted = new LocalStoreCrypto.BackupInput(source, password);
          DataInputStream stream = new DataInputStream(encrypted)) {
        int manifestSize = stream.readInt();
        // The length prefix is checked before allocating, so a corrupt or hostile value cannot
        // force a huge array.
        if (manifestSize <= 0 || manifestSize > DOCUMENT_LIMIT) {
          throw new IOException("This backup copy is too large or could not be read. Try another backup copy.");
        }
        byte[] document = new byte[manifestSize];
        stream.readFully(document);
        manifest = validateDocument(new String(document, StandardCharsets.UTF_8));
        // From here key() may create a new keystore key, so a backup can be restored on a phone
        // whose old key is gone while encrypted files remain.
        importingValidatedManifest = true;
        Map<String, JSONObject> expected = attachments(manifest);
        int count = stream.readInt();
        // The count must equal the number of distinct attachments in the manifest. Together with
        // the seen set and the lookup, every attachment then appears exactly once.
        if (count < 0 || count > FILE_COUNT_LIMIT || count != expected.size()) {
          throw new IOException("This backup copy could not be opened. Try another backup copy.");
        }
        Set<String> seen = new HashSet<>();
        long total = 0;
        for (int item = 0; item < count; item++) {
          String id = requireId(stream.readUTF());
          int size = stream.readInt();
          JSONObject entry = expected.get(id);
          if (!seen.add(id) || entry == null || size <= 0 || size > MEDIA_LIMIT
              || size != entry.getLong("size")) {
            throw new IOException("A file in this backup copy could not be used. Try another backup copy.");
          }
          // Uses the same size-plus-29 accounting as putMediaBytes. Example: 20 files of
          // 20,971,520 bytes total 419,431,000, which exceeds 419,430,400, so the 20th file is
          // refused.
          total += size + 29L;
          if (total > MEDIA_TOTAL_LIMIT) {
            throw new IOException(
                "This backup copy has too many large files (400 MB limit). Try a smaller backup copy.");
          }
          byte[] data = new byte[size];
          stream.readFully(data);
          writeEncrypted(mediaFile(directory, id), data, "media:" + id);
          Arrays.fill(data, (byte) 0);
        }
        // Trailing data after the last entry makes the backup invalid.
        if (stream.read() != -1) {
          throw new IOException("This backup copy could not be opened. Try another backup copy.");
        }
      }
      Active current = null;
      // An unreadable current pointer is treated as having no current plan, so restoring still
      // works.
      try {
        current = active(false);
      } catch (Exception ignored) {
        current = null;
      }
      long currentRevision = 0;
      if (current != null) {
        try {
          Snapshot currentSnapshot = readSnapshot(current.directory);
          if (currentSnapshot != null) currentRevision = currentSnapshot.json.getLong("revision");
        } catch (Exception ignored) {
          // A damaged local plan should not decide whether a valid backup copy opens.
        }
      }
      // The restored plan gets a revision above both the local and the backup value. Example:
      // local 7, backup 3, giving max 7 and a stored revision of 8. A client holding revision 7
      // must therefore reload before saving.
      long revision = Math.max(currentRevision, manifest.getLong("revision"));
      if (revision >= MAX_REVISION) {
        throw new IOException("This app cannot use this backup copy. Try another backup copy.");
      }
      manifest.put("revision", revision + 1);
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      manifest.put("savedAt", format.format(new Date()));
      String document = manifest.toString();
      // Confirms each restored file has the encrypted size its entry expects.
      validateMedia(directory, manifest);
      writeEncrypted(new File(directory, "primary.enc"),
          document.getBytes(StandardCharsets.UTF_8), "manifest");
      // previous.enc starts as a copy of primary.enc, so the fallback exists from the first load.
      writeEncrypted(new File(directory, "previous.enc"),
          document.getBytes(StandardCharsets.UTF_8), "manifest");
      // Full read-back with media decryption; any failure here still rolls the directory back.
      readSnapshot(directory);
      if (current != null) {
        // Records the outgoing generation so active() can fall back to it if the new pointer
        // cannot be read.
        atomicWrite(new File(root(), "active-previous"), pointer(current.directory));
      }
      // Once activation starts the pointer may already name the new generation,
      // so the directory is kept from here on.
      committed = true;
      activateGeneration(directory);
      loadedGeneration = directory.getName();
      loadedSnapshot = new Snapshot(document, manifest, false);
      // Preview copies from the old generation are removed once the new one is live.
      if (previewDirectory != null) deleteTree(previewDirectory);
    } catch (Throwable error) {
      // Marks the failure for the finally block, which deletes the new directory only if
      // activation has not begun.
      rollback = true;
      throw error;
    } finally {
      importingValidatedManifest = false;
      if (rollback && !committed) deleteTree(directory);
    }
  }

  /**
   * One atomic pointer write is the commit point that makes a generation current.
   */
  void activateGeneration(File directory) throws Exception {
    atomicWrite(new File(root(), "active"), pointer(directory));
  }

  /**
   * Lives under the no-backup files directory, which Android auto-backup leaves out.
   */
  private File root() throws IOException {
    if (base == null) base = new File(getContext().getNoBackupFilesDir(), "my-life-store");
    mkdir(base);
    return base;
  }

  /**
   * Resolution order: the active pointer, then active-previous (flagged recovered) if active is
   * unreadable or absent. If neither exists but some generation already holds a manifest, it
   * throws instead of starting an empty plan over it. Otherwise it returns null, or with create
   * set makes a new generation and points active at it.
   */
  private Active active(boolean create) throws Exception {
    File root = root();
    File active = new File(root, "active");
    File previous = new File(root, "active-previous");
    if (atomicExists(active)) {
      try {
        return new Active(readPointer(active), false);
      } catch (Exception activeError) {
        if (atomicExists(previous)) {
          return new Active(readPointer(previous), true);
        }
        throw new IOException(
            "We could not open your saved plan. Try again, or choose Use a backup copy.",
            activeError);
      }
    }
    if (atomicExists(previous)) return new Active(readPointer(previous), true);
    File[] generations = root.listFiles(file ->
        file.isDirectory() && file.getName().startsWith("generation-"));
    if (generations != null) {
      for (File generation : generations) {
        if (atomicExists(new File(generation, "primary.enc"))
            || atomicExists(new File(generation, "previous.enc"))) {
          throw new IOException(
              "Your saved files are still on this phone, but we could not open your plan. Choose Use a backup copy.");
        }
      }
    }
    if (!create) return null;
    File directory = new File(root, "generation-" + UUID.randomUUID());
    mkdir(directory);
    mkdir(new File(directory, "media"));
    atomicWrite(active, pointer(directory));
    return new Active(directory, false);
  }

  /**
   * Pointer format: {"schema":1,"generation":"generation-<uuid>"}, stored unencrypted.
   */
  private byte[] pointer(File directory) throws Exception {
    JSONObject pointer = new JSONObject();
    pointer.put("schema", 1);
    pointer.put("generation", directory.getName());
    return pointer.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Reads at most 1,024 bytes. Requires schema 1, the generation- prefix and a UUID suffix, so the
   * name always stays a direct child of the root, and the directory must exist.
   */
  private File readPointer(File path) throws Exception {
    JSONObject pointer = new JSONObject(new String(readAtomic(path, 1024), StandardCharsets.UTF_8));
    String name = pointer.getString("generation");
    if (pointer.getInt("schema") != 1 || !name.startsWith("generation-")) {
      throw new IOException("We could not find your saved plan. Try again, or choose Use a backup copy.");
    }
    requireId(name.substring("generation-".length()));
    File directory = new File(root(), name);
    if (!directory.isDirectory()) {
      throw new IOException("We could not find your saved plan. Try again, or choose Use a backup copy.");
    }
    return directory;
  }

  private Snapshot readSnapshot(File directory) throws Exception {
    return readSnapshot(directory, true);
  }

  /**
   * Tries primary.enc, then previous.enc (flagged recovered), and returns null only when neither
   * exists. An UnsupportedVersionException from the primary is rethrown at once without trying
   * previous. When both fail, the primary's error is kept as the cause.
   */
  private Snapshot readSnapshot(File directory, boolean verifyMedia) throws Exception {
    File primary = new File(directory, "primary.enc");
    File previous = new File(directory, "previous.enc");
    if (!atomicExists(primary) && !atomicExists(previous)) return null;
    Exception primaryError = null;
    if (atomicExists(primary)) {
        try {
          String document = readManifest(primary);
          JSONObject json = validateDocument(document);
          if (verifyMedia) validateMedia(directory, json, true);
          return new Snapshot(document, json, false);
        } catch (UnsupportedVersionException unsupported) {
          throw unsupported;
        } catch (Exception error) {
          primaryError = error;
        }
    }
    if (atomicExists(previous)) {
        try {
          String document = readManifest(previous);
          JSONObject json = validateDocument(document);
          if (verifyMedia) validateMedia(directory, json, true);
          return new Snapshot(document, json, true);
        } catch (Exception previousError) {
          if (primaryError == null) primaryError = previousError;
        }
    }
    throw new IOException(
        "We could not open your saved plan. Try again, or choose Use a backup copy.",
        primaryError);
  }

  /**
   * Decrypts with the aad string "manifest", capped at DOCUMENT_LIMIT.
   */
  private String readManifest(File file) throws Exception {
    return new String(readEncrypted(file, DOCUMENT_LIMIT, "manifest"), StandardCharsets.UTF_8);
  }

  /**
   * Length is counted in UTF-8 bytes, not characters: text made of 3-byte characters reaches the
   * limit at a third of the character count. Parsing and schema checks are left to
   * LocalStoreValidation.validate.
   */
  private JSONObject validateDocument(String document) throws Exception {
    if (document == null || document.getBytes(StandardCharsets.UTF_8).length > DOCUMENT_LIMIT) {
      throw new IOException("This plan is too large (5 MB limit).");
    }
    return LocalStoreValidation.validate(document);
  }

  /**
   * Gathers attachments from the about photo (when present and not null), every diary entry's
   * media list and every document whose storage is not "cloud". LinkedHashMap keeps first-seen
   * order, which backups follow. A missing required key throws from the JSON getters.
   */
  private Map<String, JSONObject> attachments(JSONObject manifest) throws Exception {
    Map<String, JSONObject> result = new LinkedHashMap<>();
    JSONObject data = manifest.getJSONObject("plan").getJSONObject("data");
    JSONObject about = data.getJSONObject("about");
    if (about.has("photo") && !about.isNull("photo")) {
      addAttachment(result, about.getJSONObject("photo"));
    }
    JSONArray diary = data.getJSONArray("diary");
    for (int i = 0; i < diary.length(); i++) {
      JSONArray media = diary.getJSONObject(i).getJSONArray("media");
      for (int j = 0; j < media.length(); j++) addAttachment(result, media.getJSONObject(j));
    }
    JSONArray documents = data.getJSONArray("documents");
    for (int i = 0; i < documents.length(); i++) {
      JSONObject document = documents.getJSONObject(i);
      if (!"cloud".equals(document.optString("storage")))
        addAttachment(result, document);
    }
    if (result.size() > FILE_COUNT_LIMIT) {
      throw new IOException("This plan has too many files. Remove files you no longer need before saving.");
    }
    return result;
  }

  /**
   * Size must be a whole Number from 1 to MEDIA_LIMIT: 12.5 fails because the long 12 differs from
   * 12.5, and 0 or a string fails too. Type must be in MEDIA_TYPES and the name at most 1,024
   * characters.
   */
  private void addAttachment(Map<String, JSONObject> result, JSONObject item)
      throws Exception {
    String id = requireId(item.getString("id"));
    Object rawSize = item.get("size");
    if (!(rawSize instanceof Number)) {
      throw new IOException("We could not use a file in this plan. Choose the file again.");
    }
    Number size = (Number) rawSize;
    if (size.longValue() <= 0 || size.longValue() > MEDIA_LIMIT
        || size.longValue() != size.doubleValue()
        || !MEDIA_TYPES.contains(item.getString("type"))) {
      throw new IOException("We could not use a file in this plan. Choose the file again.");
    }
    if (item.getString("name").length() > 1024) {
      throw new IOException("This file has a very long name. Give it a shorter name and try again.");
    }
    // An id may appear more than once if size and type agree. The later item replaces the map
    // value but keeps the first position.
    JSONObject previous = result.put(id, item);
    if (previous != null && (previous.getLong("size") != item.getLong("size")
        || !previous.getString("type").equals(item.getString("type")))) {
      throw new IOException("We could not use a file in this plan. Choose the file again.");
    }
  }

  private void validateMedia(File directory, JSONObject manifest) throws Exception {
    validateMedia(directory, manifest, false);
  }

  /**
   * An encrypted file must be exactly its plain size plus 29 bytes. Example: a 1,000-byte entry
   * needs a 1,029-byte file. With verifyContent set, each file is also decrypted and its length
   * compared, which costs a full read per attachment.
   */
  private void validateMedia(File directory, JSONObject manifest,
      boolean verifyContent) throws Exception {
    Map<String, JSONObject> attachments = attachments(manifest);
    for (Map.Entry<String, JSONObject> entry : attachments.entrySet()) {
      File file = mediaFile(directory, entry.getKey());
      // AtomicFile.openRead also accounts for a leftover backup from an interrupted write, and
      // throws when the file is absent.
      try (FileInputStream input = new AtomicFile(file).openRead()) {
        if (input.getChannel().size()
            != entry.getValue().getLong("size") + 29L) {
          throw new IOException("A file in your plan could not be opened. Try again, or choose Use a backup copy.");
        }
      }
      if (verifyContent) {
        byte[] bytes = readEncrypted(file, MEDIA_LIMIT, "media:" + entry.getKey());
        if (bytes.length != entry.getValue().getLong("size")) {
          throw new IOException(
              "We could not open all of this file. Try again, or choose Use a backup copy.");
        }
        Arrays.fill(bytes, (byte) 0);
      }
    }
  }

  /**
   * Returns the cached key, else the keystore entry. An alias with no key is an error. With no
   * alias, a new AES-256 GCM key is generated, unless .enc files already exist and no validated
   * restore is running, because such files would be unreadable under a new key.
   */
  private SecretKey key() throws Exception {
    if (storageKey != null) return storageKey;
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(KEY_ALIAS)) {
      storageKey = (SecretKey) store.getKey(KEY_ALIAS, null);
      if (storageKey != null) return storageKey;
      throw new IOException("This phone could not unlock your saved plan. Try again, or choose Use a backup copy.");
    }
    if (!importingValidatedManifest && containsEncryptedFile(root())) {
      throw new IOException(
          "This phone can no longer unlock your saved plan. Choose Use a backup copy to open a saved copy of your plan.");
    }
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    storageKey = generator.generateKey();
    return storageKey;
  }

  /**
   * Recursive search for any name ending in ".enc", covering manifests and media in every
   * generation.
   */
  private static boolean containsEncryptedFile(File directory) {
    File[] entries = directory.listFiles();
    if (entries == null) return false;
    for (File entry : entries) {
      if (entry.isDirectory()) {
        if (containsEncryptedFile(entry)) return true;
      } else if (entry.getName().endsWith(".enc")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the set of ids listed in either manifest and deletes media files named <uuid>.enc that
   * are not in it. Any unreadable manifest or missing referenced file aborts the whole sweep
   * before anything is deleted. With no manifest at all, nothing is removed.
   */
  private void sweepUnusedMedia(File directory) {
    try {
      Set<String> referenced = new HashSet<>();
      boolean hasManifest = false;
      for (String name : new String[] {"primary.enc", "previous.enc"}) {
        File file = new File(directory, name);
        if (!atomicExists(file)) continue;
        JSONObject manifest = validateDocument(readManifest(file));
        validateMedia(directory, manifest);
        referenced.addAll(attachments(manifest).keySet());
        hasManifest = true;
      }
      if (!hasManifest) return;
      File media = new File(directory, "media");
      File[] files = media.listFiles();
      if (files == null) return;
      for (File file : files) {
        String name = file.getName();
        if (!file.isFile() || !name.endsWith(".enc")) continue;
        String id = name.substring(0, name.length() - 4);
        if (UUID_PATTERN.matcher(id).matches() && !referenced.contains(id)) {
          file.delete();
        }
      }
    } catch (Exception ignored) {
      // Cleanup must never prevent a good document from opening.
    }
  }

  /**
   * Sums only top-level files. A missing folder counts as 0, but an existing one that cannot be
   * listed is an error, so the space check is not skipped.
   */
  private static long directorySize(File directory) throws IOException {
    File[] files = directory.listFiles();
    if (files == null && directory.exists()) {
      throw new IOException("We could not check the files in your plan. Open the app again and try.");
    }
    long total = 0;
    File[] entries = files == null ? new File[0] : files;
    for (File file : entries) if (file.isFile()) total += file.length();
    return total;
  }

  private void writeEncrypted(File file, byte[] plain, String aad) throws Exception {
    atomicWrite(file, LocalStoreCrypto.encrypt(key(), plain, aad));
  }

  /**
   * The encrypted read is capped at plainLimit + 29 bytes (5,242,909 for a manifest). The
   * plaintext length is then checked again.
   */
  private byte[] readEncrypted(File file, int plainLimit, String aad) throws Exception {
    byte[] encrypted = readAtomic(file, plainLimit + 29L);
    byte[] plain = LocalStoreCrypto.decrypt(key(), encrypted, aad);
    if (plain.length > plainLimit) {
      throw new IOException("This saved file is too large to open.");
    }
    return plain;
  }

  /**
   * Opens through AtomicFile and passes maximum as the cap to LocalStoreCrypto.readLimited.
   */
  private static byte[] readAtomic(File file, long maximum) throws IOException {
    try (InputStream input = new AtomicFile(file).openRead()) {
      return LocalStoreCrypto.readLimited(input, maximum);
    }
  }

  /**
   * Syncs the descriptor before finishWrite commits the file. output is nulled after the commit so
   * the catch never calls failWrite on a finished write. The bytes are then read back and
   * compared. Every failure is rewrapped with a free-space message.
   */
  private static void atomicWrite(File file, byte[] data) throws IOException {
    mkdir(file.getParentFile());
    AtomicFile atomic = new AtomicFile(file);
    FileOutputStream output = null;
    try {
      output = atomic.startWrite();
      output.write(data);
      output.getFD().sync();
      atomic.finishWrite(output);
      // The write is finished; a failed check below does not roll it back.
      output = null;
      if (!Arrays.equals(readAtomic(file, data.length), data)) {
        throw new IOException("We could not check that saving finished.");
      }
    } catch (Exception error) {
      if (output != null) atomic.failWrite(output);
      throw new IOException(
          "We could not finish saving. Check that your phone has free space, then try again.", error);
    }
  }

  private static boolean atomicExists(File file) {
    // AtomicFile's recovery file may exist even when the destination does not.
    // Either form is enough to distinguish "never saved" from an unreadable save.
    return file.exists() || new File(file.getPath() + ".bak").exists();
  }

  /**
   * The id is checked again here, so every media path is built from a valid UUID.
   */
  private static File mediaFile(File directory, String id) throws IOException {
    return new File(new File(directory, "media"), requireId(id) + ".enc");
  }

  /**
   * Returns the id so callers can validate and assign in one step.
   */
  private static String requireId(String id) throws IOException {
    if (id == null || !UUID_PATTERN.matcher(id).matches()) {
      throw new IOException("We could not use this file. Choose it again.");
    }
    return id;
  }

  /**
   * An existing directory passes; otherwise mkdirs must succeed.
   */
  private static void mkdir(File directory) throws IOException {
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("We could not save on this phone. Check that it has free space, then try again.");
    }
  }

  /**
   * Best effort: failures to list or delete are ignored.
   */
  private static void deleteTree(File file) {
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children != null) for (File child : children) deleteTree(child);
    }
    file.delete();
  }

  /**
   * Unknown or empty types, such as media not yet in a manifest, get ".bin". Both webm types share
   * ".webm".
   */
  private static String extension(String type) {
    switch (type) {
      case "image/jpeg": return ".jpg";
      case "image/png": return ".png";
      case "image/webp": return ".webp";
      case "image/gif": return ".gif";
      case "audio/mpeg": return ".mp3";
      case "audio/mp4": return ".m4a";
      case "audio/aac": return ".aac";
      case "audio/wav": case "audio/x-wav": return ".wav";
      case "audio/webm": case "video/webm": return ".webm";
      case "audio/ogg": return ".ogg";
      case "audio/flac": return ".flac";
      case "video/mp4": return ".mp4";
      case "video/quicktime": return ".mov";
      case "application/pdf": return ".pdf";
      default: return ".bin";
    }
  }

  /**
   * A resolved generation directory. recovered is true when it came from active-previous rather
   * than active.
   */
  private static final class Active {
    final File directory;
    final boolean recovered;

    Active(File directory, boolean recovered) {
      this.directory = directory;
      this.recovered = recovered;
    }
  }

  /**
   * Share request plus the generation name and document text captured at picker launch, compared
   * again in shareCreated.
   */
  private static final class ShareExport {
    final LocalShareArchive.Request request;
    final String generation;
    final String document;

    ShareExport(LocalShareArchive.Request request, String generation, String document) {
      this.request = request;
      this.generation = generation;
      this.document = document;
    }
  }

  /**
   * File export request. size is the manifest size passed to LocalShareArchive.writeFile;
   * generation and document detect a change while the picker is open.
   */
  private static final class FileExport {
    final String id;
    final long size;
    final String generation;
    final String document;

    FileExport(String id, long size, String generation, String document) {
      this.id = id;
      this.size = size;
      this.generation = generation;
      this.document = document;
    }
  }

  /**
   * Raw manifest text, its parsed JSON and whether it came from previous.enc. The text is kept
   * because exports compare it exactly.
   */
  static final class Snapshot {
    final String document;
    final JSONObject json;
    final boolean recovered;

    Snapshot(String document, JSONObject json, boolean recovered) {
      this.document = document;
      this.json = json;
      this.recovered = recovered;
    }
  }

  /**
   * readSnapshot rethrows this from the primary manifest without falling back to previous.enc.
   */
  static final class UnsupportedVersionException extends IOException {
    UnsupportedVersionException() {
      super("This version of the app cannot open this plan. Update the app and try again.");
    }
  }
}
