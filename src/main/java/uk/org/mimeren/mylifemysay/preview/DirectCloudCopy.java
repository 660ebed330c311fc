/*
 * Copies one stream into another in 64 KiB chunks and closes both, checking a cancel callback and
 * the thread's interrupt flag before and after each read. It reports the running byte count to a
 * progress callback and, when an expected size is given, fails if the copy ends up longer or
 * shorter than that size. A size of -1 means unknown and turns off both size checks.
 */
package uk.org.mimeren.mylifemysay.preview;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

final class DirectCloudCopy {
    interface Cancellation {
        boolean isCancelled();
    }

    interface Progress {
        void copied(long bytesCopied);
    }

    static final class Cancelled extends IOException {
        Cancelled() { super("The upload was cancelled."); }
    }

    /**
     * 64 KiB; the same array is reused for every read and zeroed when the copy ends.
     */
    static final int BUFFER_BYTES = 64 * 1024;

    static long copyAndClose(InputStream rawInput, OutputStream rawOutput, long expectedBytes, Cancellation cancellation, Progress progress) throws IOException {
        byte[] buffer = new byte[BUFFER_BYTES];
        long copied = 0;
        try (InputStream input = rawInput; OutputStream output = rawOutput) {
            // try-with-resources accepts null resources, so this check can sit inside the block
            // and any stream that is not null still gets closed.
            if (rawInput == null || rawOutput == null) throw new IOException("We could not open both places for this upload.");
            if (expectedBytes < -1) throw new IOException("The file size could not be checked.");
            checkCancelled(cancellation);
            progress.copied(0);
            int read;
            while (true) {
                checkCancelled(cancellation);
                read = input.read(buffer);
                // A single-byte probe distinguishes a zero-count read from EOF on
                // providers or streams that temporarily return no data.
                if (read == 0) {
                    int single = input.read();
                    if (single < 0) break;
                    buffer[0] = (byte) single;
                    read = 1;
                } else if (read < 0) {
                    break;
                }
                checkCancelled(cancellation);
                // Stops the running total from overflowing a long before the chunk is added.
                if (copied > Long.MAX_VALUE - read) throw new IOException("This file is too large to count safely.");
                copied += read;
                // Checked before writing, so a source that grew stops before the extra bytes land;
                // with an expected size of 100, reads of 64 then 64 give 128 and throw before the
                // second chunk is written.
                if (expectedBytes >= 0 && copied > expectedBytes) {
                    throw new IOException("The file changed while it was being copied. Try again.");
                }
                output.write(buffer, 0, read);
                progress.copied(copied);
            }
            checkCancelled(cancellation);
            // Covers the opposite case, where the stream ends early: 90 bytes read against an
            // expected 100 fails here.
            if (expectedBytes >= 0 && copied != expectedBytes) throw new IOException("The whole file could not be read. Try again.");
            output.flush();
        } finally {
            // Runs on success and on every exception, so the copied bytes do not stay in the
            // buffer.
            Arrays.fill(buffer, (byte) 0);
        }
        // Both streams are already flushed and closed here, but a late cancel still throws, so the
        // caller treats the copy as cancelled.
        checkCancelled(cancellation);
        return copied;
    }

    /**
     * isInterrupted leaves the interrupt flag set, so later checks see it too.
     */
    private static void checkCancelled(Cancellation cancellation) throws Cancelled {
        if (cancellation.isCancelled() || Thread.currentThread().isInterrupted()) throw new Cancelled();
    }
}
