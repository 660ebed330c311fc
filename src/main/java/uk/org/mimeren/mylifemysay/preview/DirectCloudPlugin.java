/*
 * A Capacitor plugin that lets the web layer pick a content document, pick a save location and
 * copy the bytes between them, with progress events and cancellation. pickAndUpload opens the
 * picker, sourceChosen reads the document's details on the worker and opens the save picker, and
 * destinationChosen hands the copy to the worker. One Operation carries each request through these
 * steps. The static active slot allows one upload at a time across plugin instances. The settled
 * flag makes sure the call is resolved or rejected once, whether success, failure or cancel gets
 * there first.
 */
package uk.org.mimeren.mylifemysay.preview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@CapacitorPlugin(name = "DirectCloud")
public class DirectCloudPlugin extends Plugin {
    /**
     * A single thread, so metadata reads and copies run one at a time, off the UI thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Cancellation runs on its own pool, because the worker may be blocked inside a read or write
     * that only closing the streams can end.
     */
    private static final ExecutorService cancellationWorker = Executors.newCachedThreadPool();
    private static final AtomicReference<Operation> active = new AtomicReference<>();

    /**
     * Fields are written from the UI thread, the worker and the cancellation pool, hence the
     * atomics and volatiles; the object's own monitor orders the final resolve against cancel.
     */
    private static final class Operation {
        final String id;
        final String kind;
        final PluginCall call;
        final AtomicBoolean cancelled = new AtomicBoolean();
        final AtomicBoolean settled = new AtomicBoolean();
        final CancellationSignal signal = new CancellationSignal();
        volatile String stage = "choosing-file";
        volatile long copied;
        volatile long lastProgress;
        /**
         * -1 means the size is unknown and turns off DirectCloudCopy's size checks.
         */
        volatile long expectedBytes = -1;
        volatile Uri source;
        volatile Uri destination;
        volatile String mime;
        volatile String name;
        /**
         * Kept here so cancel can close the streams from another thread and unblock a copy in
         * progress.
         */
        volatile InputStream input;
        volatile OutputStream output;

        Operation(String id, String kind, PluginCall call) {
            this.id = id;
            this.kind = kind;
            this.call = call;
        }
    }

    private volatile boolean destroyed;
    /**
     * The operation this plugin instance is serving; active is the process-wide slot, and release
     * clears both.
     */
    private volatile Operation operation;

    @PluginMethod
    public void pickAndUpload(PluginCall call) {
        String id = call.getString("operationId");
        String kind = call.getString("kind");
        // The id must be 1 to 100 letters, digits, underscores or hyphens, and kind must be one of
        // the four listed values.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,100}")
                || (!"video".equals(kind) && !"audio".equals(kind)
                && !"image".equals(kind) && !"document".equals(kind))) {
            call.reject("Choose video, sound, photo or document again.", "INVALID_UPLOAD");
            return;
        }
        if (destroyed) { call.reject("Open the app again before uploading.", "UPLOAD_INTERRUPTED"); return; }
        Operation next = new Operation(id, kind, call);
        // Only one operation can hold the slot; a refused call is rejected without touching the
        // current operation.
        if (!active.compareAndSet(null, next)) {
            call.reject("Finish or cancel the current upload first.", "UPLOAD_BUSY");
            return;
        }
        operation = next;
        progress(next, "choosing-file", 0, true);

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("document".equals(kind) ? "*/*" : kind + "/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The picker is launched on the UI thread, and a cancel that arrived in the meantime
            // settles the operation instead.
            getActivity().runOnUiThread(() -> {
                try {
                    if (next.cancelled.get() || destroyed) finishCancelled(next);
                    else startActivityForResult(call, intent, "sourceChosen");
                } catch (Exception error) {
                    fail(next, "We could not open the file picker. Try again.", "PICKER_UNAVAILABLE");
                }
            });
        } catch (Exception error) {
            fail(next, "We could not open the file picker. Try again.", "PICKER_UNAVAILABLE");
        }
    }

    @ActivityCallback
    private void sourceChosen(PluginCall call, ActivityResult result) {
        Operation next = matching(call);
        // A result for a call that is no longer current, for example after release during destroy,
        // is rejected; no save location has been chosen yet.
        if (next == null) { interrupted(call, false); return; }
        Uri source = result.getData() == null ? null : result.getData().getData();
        // Backing out of the picker resolves as cancelled rather than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || source == null
                || next.cancelled.get() || destroyed) { finishCancelled(next); return; }
        if (!contentUri(source)) {
            fail(next, "Choose the file using your phone's file picker.", "INVALID_SOURCE");
            return;
        }
        next.source = source;
        // The metadata query can block on the provider, so it runs on the worker.
        worker.execute(() -> {
            try {
                readMetadata(next);
                if (next.cancelled.get() || destroyed) { finishCancelled(next); return; }
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                create.addCategory(Intent.CATEGORY_OPENABLE);
                create.setType(next.mime);
                create.putExtra(Intent.EXTRA_TITLE, next.name);
                progress(next, "choosing-destination", 0, true);
                getActivity().runOnUiThread(() -> {
                    try {
                        if (next.cancelled.get() || destroyed) finishCancelled(next);
                        else startActivityForResult(next.call, create, "destinationChosen");
                    } catch (Exception error) {
                        fail(next, "We could not open the save picker. Try again.", "PICKER_UNAVAILABLE");
                    }
                });
            } catch (Exception error) {
                if (next.cancelled.get() || destroyed) finishCancelled(next);
                else fail(next, "We could not read that file's details. Choose it again.", "SOURCE_UNAVAILABLE");
            }
        });
    }

    /**
     * Sets expectedBytes, mime and name on the operation; the query uses the operation's signal so
     * cancel can abort it.
     */
    private void readMetadata(Operation next) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        String name = null;
        try (Cursor cursor = resolver.query(next.source,
                new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null, next.signal)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex);
                // The size is used only when the provider stores it as a non-negative integer;
                // otherwise expectedBytes stays -1.
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)
                        && cursor.getType(sizeIndex) == Cursor.FIELD_TYPE_INTEGER) {
                    long reported = cursor.getLong(sizeIndex);
                    if (reported >= 0) next.expectedBytes = reported;
                }
            }
        }
        String type = resolver.getType(next.source);
        // A type over 127 characters or not shaped like token/token is replaced by a lookup on the
        // display name's extension, lowercased, so "Clip.MP4" is looked up as "mp4".
        if (type == null || type.length() > 127 || !type.matches("[A-Za-z0-9][A-Za-z0-9!#$&^_.+-]*/[A-Za-z0-9][A-Za-z0-9!#$&^_.+-]*")) {
            String extension = name == null ? "" : MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.ROOT);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        next.mime = type == null ? "application/octet-stream" : type;
        String fallback = "My-" + next.kind;
        // A missing name or one over 255 characters falls back to "My-" plus the kind, such as
        // "My-video"; control characters and slashes become underscores, so "a/b.mp4" becomes
        // "a_b.mp4".
        String safe = name == null || name.length() > 255 ? fallback : name.replaceAll("[\\p{Cntrl}/\\\\]", "_").trim();
        if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) safe = fallback;
        next.name = safe;
    }

    @ActivityCallback
    private void destinationChosen(PluginCall call, ActivityResult result) {
        Operation next = matching(call);
        // If the save picker returned OK, the provider may already have made an empty file there,
        // which is why the message changes.
        if (next == null) { interrupted(call, result.getResultCode() == Activity.RESULT_OK); return; }
        Uri destination = result.getData() == null ? null : result.getData().getData();
        if (result.getResultCode() != Activity.RESULT_OK || destination == null) {
            finishCancelled(next);
            return;
        }
        if (!contentUri(destination)) {
            fail(next, "Choose the save location using your phone's file picker.", "INVALID_DESTINATION");
            return;
        }
        // Writing to the source document while reading it could damage it, so this is refused
        // before anything is opened for writing.
        if (sameDocument(next.source, destination)) {
            fail(next, "Choose a different file or place for the copy. Your original file was not changed.", "SAME_DOCUMENT");
            return;
        }
        next.destination = destination;
        progress(next, "copying", 0, true);
        worker.execute(() -> copy(next));
    }

    /**
     * Opens the source for reading and the destination for writing, then copies. Any failure ends
     * in the catch, which deletes the destination when it can.
     */
    private void copy(Operation next) {
        try {
            if (next.cancelled.get() || destroyed) throw new DirectCloudCopy.Cancelled();
            ContentResolver resolver = getContext().getContentResolver();
            ParcelFileDescriptor sourceDescriptor = resolver.openFileDescriptor(next.source, "r", next.signal);
            if (sourceDescriptor == null) throw new IOException("The source could not be opened.");
            next.input = new ParcelFileDescriptor.AutoCloseInputStream(sourceDescriptor);
            if (next.cancelled.get() || destroyed) throw new DirectCloudCopy.Cancelled();
            ParcelFileDescriptor destinationDescriptor = resolver.openFileDescriptor(next.destination, "w", next.signal);
            if (destinationDescriptor == null) throw new IOException("The destination could not be opened.");
            next.output = new ParcelFileDescriptor.AutoCloseOutputStream(destinationDescriptor);
            // copyAndClose closes both streams itself.
            long copied = DirectCloudCopy.copyAndClose(
                    next.input, next.output, next.expectedBytes, () -> next.cancelled.get() || destroyed,
                    count -> progress(next, "copying", count, false));
            // The streams are already closed; clearing them means a later closeStreams has nothing
            // to close.
            next.input = null;
            next.output = null;
            progress(next, "copying", copied, true);
            // Taken under the same lock as cancel, so a cancel either lands before this check and
            // turns the result into a cancel, or finds the operation settled and returns false.
            synchronized (next) {
                // A cancel here goes to the catch, which deletes the finished copy and resolves as
                // cancelled.
                if (next.cancelled.get() || destroyed) throw new DirectCloudCopy.Cancelled();
                if (next.settled.compareAndSet(false, true)) {
                    JSObject result = new JSObject();
                    result.put("cancelled", false);
                    result.put("name", next.name);
                    result.put("bytesCopied", copied);
                    next.call.resolve(result);
                }
            }
        } catch (Exception error) {
            closeStreams(next);
            // removePartial is true when no destination was chosen or the delete worked. Only then
            // is the outcome a plain cancel or failure; otherwise the user is warned that a
            // partial file may remain.
            if (removePartial(next)) {
                if (next.cancelled.get() || destroyed || error instanceof DirectCloudCopy.Cancelled) finishCancelled(next);
                else fail(next, "The whole file could not be saved. Check your connection and free cloud space, then try again.", "UPLOAD_FAILED");
            } else {
                fail(next, "The upload did not finish. A partial file may remain in the place you chose. Delete it before trying again. Your original file was not deleted.", "UPLOAD_INCOMPLETE");
            }
        } finally {
            // Releasing in finally frees the slot only once the worker is done with the streams.
            closeStreams(next);
            release(next);
        }
    }

    @PluginMethod
    public void cancelUpload(PluginCall call) {
        Operation current = operation;
        String id = call.getString("operationId");
        // Unknown ids and settled operations report requested false without changing anything.
        if (current == null || !current.id.equals(id) || current.settled.get()) {
            JSObject result = new JSObject();
            result.put("requested", false);
            result.put("waitingForPicker", false);
            call.resolve(result);
            return;
        }
        boolean requested = cancel(current);
        JSObject result = new JSObject();
        result.put("requested", requested);
        // Outside the copy stage, the operation settles only once the open picker returns.
        result.put("waitingForPicker", requested && !"copying".equals(current.stage));
        call.resolve(result);
    }

    @PluginMethod
    public void openLink(PluginCall call) {
        final String link;
        try {
            link = LocalShareArchive.checkedLink(call.getString("url"));
            // A destroyed plugin ends in the same INVALID_LINK rejection as a link that
            // checkedLink refuses.
            if (destroyed) throw new IOException("The app closed.");
            getActivity().runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    getActivity().startActivity(intent);
                    JSObject result = new JSObject();
                    result.put("opened", true);
                    call.resolve(result);
                } catch (Exception error) {
                    call.reject("We could not open the link. Copy it into your browser.", "LINK_UNAVAILABLE");
                }
            });
        } catch (Exception error) {
            call.reject("Paste a valid HTTPS link from your cloud storage.", "INVALID_LINK");
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Set first so the UI and worker threads see it at their next check.
        destroyed = true;
        Operation current = operation;
        if (current != null) {
            cancel(current);
            // While copying, the slot stays taken until the worker's finally releases it, so a new
            // upload gets UPLOAD_BUSY until then.
            if (!"copying".equals(current.stage)) active.compareAndSet(current, null);
        }
        super.handleOnDestroy();
    }

    /**
     * Returns false if the operation has already settled. Otherwise it marks the operation
     * cancelled, then cancels the signal to abort a pending query or open, and closes the streams
     * to end a blocked read or write.
     */
    private boolean cancel(Operation current) {
        synchronized (current) {
            if (current.settled.get()) return false;
            current.cancelled.set(true);
        }
        cancellationWorker.execute(() -> {
            try { current.signal.cancel(); } catch (Exception ignored) {}
            closeStreams(current);
        });
        return true;
    }

    private Operation matching(PluginCall call) {
        Operation current = operation;
        // The call is compared by identity, so only the call that started this operation matches.
        return current != null && call == current.call && !current.settled.get() ? current : null;
    }

    /**
     * Stage and count are always stored, but events are throttled to one per 200 ms unless always
     * is set: with events sent at 1000 ms, a call at 1150 ms is skipped and one at 1250 ms is
     * sent.
     */
    private void progress(Operation next, String stage, long copied, boolean always) {
        next.stage = stage;
        next.copied = copied;
        long now = SystemClock.elapsedRealtime();
        if (!always && now - next.lastProgress < 200) return;
        next.lastProgress = now;
        JSObject event = new JSObject();
        event.put("operationId", next.id);
        event.put("stage", stage);
        event.put("bytesCopied", copied);
        // totalBytes is left out when the size is unknown.
        if (next.expectedBytes >= 0) event.put("totalBytes", next.expectedBytes);
        if (!destroyed) { try { notifyListeners("cloudUploadProgress", event); } catch (Exception ignored) {} }
    }

    private void finishCancelled(Operation next) {
        // Only the first of success, failure or cancel settles the call; release still runs either
        // way.
        if (next.settled.compareAndSet(false, true)) {
            JSObject result = new JSObject();
            result.put("cancelled", true);
            next.call.resolve(result);
        }
        release(next);
    }

    private void fail(Operation next, String message, String code) {
        if (next.settled.compareAndSet(false, true)) next.call.reject(message, code);
        release(next);
    }

    private void release(Operation next) {
        // compareAndSet, so a late release cannot clear a newer operation's slot.
        active.compareAndSet(next, null);
        if (operation == next) operation = null;
    }

    private void interrupted(PluginCall call, boolean mayHaveCreatedDestination) {
        if (call != null) call.reject(mayHaveCreatedDestination
                ? "The app closed before copying. No file was copied. An empty file may remain in the save location. Delete it and try again."
                : "The app closed before copying. Choose your file again.", "UPLOAD_INTERRUPTED");
    }

    /**
     * Returns false when the destination is the source, or when deletion fails or throws, so that
     * document is left in place.
     */
    private boolean removePartial(Operation next) {
        if (next.destination == null) return true;
        if (sameDocument(next.source, next.destination)) return false;
        try { return DocumentsContract.deleteDocument(getContext().getContentResolver(), next.destination); }
        catch (Exception ignored) { return false; }
    }

    private static void closeStreams(Operation next) {
        // The fields are cleared before closing, so a later call finds null and skips the close.
        InputStream input = next.input;
        OutputStream output = next.output;
        next.input = null;
        next.output = null;
        if (input != null) { try { input.close(); } catch (Exception ignored) {} }
        if (output != null) { try { output.close(); } catch (Exception ignored) {} }
    }

    static boolean contentUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && uri.getAuthority() != null && uri.toString().length() <= 16384;
    }

    static boolean sameDocument(Uri left, Uri right) {
        if (left == null || right == null) return false;
        // URIs equal after normalizeScheme count as the same. Otherwise, same authority and same
        // document id count as the same. URIs without a document id make getDocumentId throw,
        // which gives false.
        if (left.normalizeScheme().equals(right.normalizeScheme())) return true;
        if (!Objects.equals(left.getAuthority(), right.getAuthority())) return false;
        try { return DocumentsContract.getDocumentId(left).equals(DocumentsContract.getDocumentId(right)); }
        catch (Exception ignored) { return false; }
    }
}
