/*
 * Provides AES-GCM helpers for data stored on the device and a streaming, password-protected
 * backup format. encrypt and decrypt handle single blobs, prefixed with a version byte and IV,
 * with a caller-given string bound in as associated data. BackupOutput derives a key from the
 * password with passwordKey and writes a 36-byte header. It then cuts the stream into 64 KiB
 * plaintext records, each sealed with an IV built from the header nonce and a running sequence
 * number and with the whole header as associated data. BackupInput reverses this in the same
 * order, so records that are reordered, dropped, altered or followed by extra bytes fail to open.
 */
package uk.org.mimeren.mylifemysay.preview;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class LocalStoreCrypto {
    /**
     * Eight ASCII bytes that open every backup header; BackupInput refuses any stream whose first
     * eight bytes differ.
     */
    static final byte[] BACKUP_MAGIC = "MLMSBK01".getBytes(StandardCharsets.US_ASCII);
    static final int IV_BYTES = 12;
    /**
     * Written into the header and required to match exactly on read, so a backup stating any other
     * count is refused rather than used.
     */
    static final int BACKUP_ITERATIONS = 600000;
    /**
     * 500 MiB cap on a backup's total size, header and length prefixes included, enforced on both
     * write and read.
     */
    static final long BACKUP_LIMIT = 500L * 1024L * 1024L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private LocalStoreCrypto() {}
    /**
     * Returns a new array of the given length filled from one shared SecureRandom.
     */
    static byte[] random(int bytes) {
        byte[] out = new byte[bytes];
        RANDOM.nextBytes(out);
        return out;
    }
    /**
     * Builds an AES-GCM cipher with a 128-bit tag for a caller-chosen 12-byte IV; used by decrypt
     * and by every backup record, where the IV is derived rather than random.
     */
    static Cipher cipher(int mode, SecretKey key, byte[] iv, byte[] aad)
            throws GeneralSecurityException {
        if (iv.length != IV_BYTES) throw new GeneralSecurityException("We could not use this file. Try again.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        return cipher;
    }
    // Output layout: version byte (1), IV, then ciphertext with tag.
    static byte[] encrypt(SecretKey key, byte[] data, String aad)
            throws GeneralSecurityException {
        // Initialising without an IV lets the provider choose a random one; the check below makes
        // sure it is the 12 bytes decrypt expects.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        if (iv == null || iv.length != IV_BYTES)
            throw new GeneralSecurityException("We could not save this file. Try again.");
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        // doFinal returns ciphertext followed by the 16-byte tag, so a 100-byte input gives a 1 +
        // 12 + 116 = 129-byte output.
        byte[] payload = cipher.doFinal(data);
        byte[] out = new byte[1 + iv.length + payload.length];
        out[0] = 1;
        System.arraycopy(iv, 0, out, 1, iv.length);
        System.arraycopy(payload, 0, out, 1 + iv.length, payload.length);
        return out;
    }
    static byte[] decrypt(SecretKey key, byte[] encrypted, String aad)
            throws GeneralSecurityException {
        // 29 bytes is the smallest valid blob: version byte, 12-byte IV and a 16-byte tag over
        // empty data.
        if (encrypted.length < 1 + IV_BYTES + 16 || encrypted[0] != 1)
            throw new GeneralSecurityException("We could not open this saved file. Try opening the app again.");
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key,
            Arrays.copyOfRange(encrypted, 1, 1 + IV_BYTES),
            aad.getBytes(StandardCharsets.UTF_8));
        // Decrypts from offset 13 onward; a wrong key, wrong AAD or any altered byte makes doFinal
        // throw instead of returning data.
        return cipher.doFinal(encrypted, 1 + IV_BYTES, encrypted.length - 1 - IV_BYTES);
    }
    /**
     * Reads in 16 KiB chunks and fails as soon as the running count exceeds limit, before that
     * chunk is kept, so at most limit bytes are ever buffered.
     */
    static byte[] readLimited(InputStream input, long limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1 << 14];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
            total += read;
            if (total > limit) throw new IOException("This file is too large to open.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
    // PBKDF2-HMAC-SHA256, first 32-byte block only.
    static SecretKey passwordKey(String password, byte[] salt, int iterations)
            throws GeneralSecurityException {
        // Salts shorter than 16 bytes and non-positive iteration counts are refused.
        if (iterations < 1 || salt.length < 16)
            throw new GeneralSecurityException("We could not use this backup copy. Try again.");
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(passwordBytes, "HmacSHA256"));
            // Salt followed by the 4-byte big-endian block index 1, as PBKDF2 uses for its first
            // block; a 16-byte salt becomes 20 bytes ending 00 00 00 01.
            byte[] counter = Arrays.copyOf(salt, salt.length + 4);
            counter[counter.length - 1] = 1;
            byte[] current = mac.doFinal(counter);
            byte[] result = current.clone();
            // Each round feeds the previous MAC output back in and XORs it into result, so 600000
            // iterations mean 600000 MAC calls in total.
            for (int i = 1; i < iterations; i++) {
                current = mac.doFinal(current);
                for (int j = 0; j < result.length; j++) result[j] ^= current[j];
            }
            // The 32-byte HMAC-SHA256 output is used whole as an AES-256 key.
            SecretKey key = new SecretKeySpec(result, "AES");
            Arrays.fill(result, (byte) 0); Arrays.fill(current, (byte) 0);
            return key;
        } finally { Arrays.fill(passwordBytes, (byte) 0); }
    }

    // Header: magic, iterations, salt, nonce. Then length-prefixed encrypted records,
    // ending with an empty record.
    static final class BackupOutput extends OutputStream {
        private final DataOutputStream out;
        private final SecretKey key;
        /**
         * The 36-byte header; it is passed as AAD to every record, so changing the magic, count,
         * salt or nonce makes every record fail to decrypt.
         */
        private final byte[] prefix;
        private final byte[] nonce;
        /**
         * Plaintext collects here until it holds 65536 bytes, the size of every record sealed
         * before finish.
         */
        private final byte[] buffer = new byte[1 << 16];
        /**
         * sequence counts records written and forms the last four bytes of each IV; written totals
         * the bytes sent to out, header included.
         */
        private int buffered; private int sequence; private long written; private boolean finished;
        BackupOutput(OutputStream output, String password)
                throws IOException, GeneralSecurityException {
            out = new DataOutputStream(output);
            byte[] salt = random(16); nonce = random(8);
            // 8 magic + 4 iteration count + 16 salt + 8 nonce = 36 bytes.
            prefix = ByteBuffer.allocate(8 + 4 + 16 + 8)
                    .put(BACKUP_MAGIC).putInt(BACKUP_ITERATIONS).put(salt).put(nonce).array();
            // The key is derived before anything is written, so a failure here leaves the output
            // empty.
            key = passwordKey(password, salt, BACKUP_ITERATIONS);
            out.write(prefix); written = prefix.length;
        }
        @Override public void write(int value) throws IOException {
            if (finished) throw new IOException("This backup copy is already complete.");
            buffer[buffered++] = (byte) value;
            // A full buffer is sealed at once, so buffered never stays at 65536 between calls.
            if (buffered == buffer.length) record(buffered);
        }
        /**
         * Copies in pieces that fill the buffer, sealing a record each time it becomes full; e.g.
         * 100000 bytes into an empty buffer seals one 65536-byte record and leaves 34464 buffered.
         */
        @Override public void write(byte[] bytes, int offset, int length) throws IOException {
            if (finished) throw new IOException("This backup copy is already complete.");
            while (length > 0) {
                int count = Math.min(length, buffer.length - buffered);
                System.arraycopy(bytes, offset, buffer, buffered, count);
                buffered += count; offset += count; length -= count;
                if (buffered == buffer.length) record(buffered);
            }
        }
        /**
         * Seals buffer[0..length) as the next record and writes its length, then the ciphertext;
         * length 0 yields a 16-byte tag-only record, which marks the end.
         */
        private void record(int length) throws IOException {
            try {
                // The IV is the 8-byte nonce then the big-endian sequence number, so each record
                // in one backup gets its own IV; the 500 MiB cap keeps the count far below where
                // it would repeat.
                ByteBuffer counter = ByteBuffer.allocate(IV_BYTES).put(nonce).putInt(sequence++);
                byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, counter.array(), prefix)
                        .doFinal(buffer, 0, length);
                // Counts the 4-byte length prefix too, e.g. a full record adds 65552 + 4 = 65556
                // bytes.
                written += encrypted.length + 4L;
                if (written > BACKUP_LIMIT) throw new IOException("This backup copy is too large. The limit is 500 MB.");
                out.writeInt(encrypted.length); out.write(encrypted); buffered = 0;
            } catch (GeneralSecurityException error) {
                throw new IOException("We could not make your backup copy. Try again.", error);
            }
        }
        /**
         * Seals any partial buffer, then the empty end record; a second call does nothing, and
         * close calls it, so closing the stream completes the backup.
         */
        void finish() throws IOException {
            if (finished) return;
            if (buffered > 0) record(buffered);
            record(0); finished = true; out.flush(); Arrays.fill(buffer, (byte) 0);
        }
        /**
         * The underlying stream is closed even when finish throws.
         */
        @Override public void close() throws IOException {
            try { finish(); } finally { out.close(); }
        }
    }

    /**
     * Reads a stream written by BackupOutput, decrypting one record at a time and serving its
     * bytes; callers see -1 only after the end record has been authenticated.
     */
    static final class BackupInput extends InputStream {
        private final DataInputStream in;
        private final SecretKey key;
        private final byte[] prefix;
        private final byte[] nonce;
        /**
         * Holds the current record's plaintext; starting empty makes the first read fetch a
         * record.
         */
        private byte[] buffer = new byte[0];
        private int position; private int sequence; private long consumed; private boolean ended;
        BackupInput(InputStream input, String password)
                throws IOException, GeneralSecurityException {
            in = new DataInputStream(input);
            // Read whole and kept as AAD, so it must match byte for byte the header that
            // BackupOutput wrote.
            prefix = new byte[8 + 4 + 16 + 8];
            in.readFully(prefix);
            ByteBuffer parsed = ByteBuffer.wrap(prefix);
            byte[] magic = new byte[8]; parsed.get(magic); int iterations = parsed.getInt();
            if (!Arrays.equals(magic, BACKUP_MAGIC) || iterations != BACKUP_ITERATIONS)
                throw new IOException("This backup copy could not be opened. Try another backup copy.");
            byte[] salt = new byte[16]; parsed.get(salt); nonce = new byte[8]; parsed.get(nonce);
            // The key is derived once, here, with the header's salt; a wrong password only shows
            // when the first record fails to decrypt.
            key = passwordKey(password, salt, iterations); consumed = prefix.length;
        }
        /**
         * Loads the next record into buffer, returns false once the end record has been read, and
         * throws if the stream stops before it.
         */
        private boolean nextRecord() throws IOException {
            if (ended) return false;
            int length;
            try { length = in.readInt(); } catch (EOFException error) {
                throw new IOException("This backup copy could not be opened. Try another backup copy.", error);
            }
            // A record is at least a bare 16-byte tag and at most a full 65536-byte buffer plus
            // tag, 65552 bytes; this bounds the allocation below.
            if (length < 16 || length > (1 << 16) + 16)
                throw new IOException("This backup copy could not be opened. Try another backup copy.");
            // Mirrors written on the output side, so the same 500 MiB limit applies, checked
            // before the record's bytes are read.
            consumed += 4L + length;
            if (consumed > BACKUP_LIMIT)
                throw new IOException("This backup copy is too large. The limit is 500 MB.");
            byte[] encrypted = new byte[length]; in.readFully(encrypted);
            try {
                // Same IV construction as BackupOutput; sequence advances per record, so a swapped
                // or missing record fails authentication.
                byte[] counter = ByteBuffer.allocate(IV_BYTES).put(nonce).putInt(sequence++).array();
                buffer = cipher(Cipher.DECRYPT_MODE, key, counter, prefix).doFinal(encrypted);
            } catch (GeneralSecurityException error) {
                throw new IOException("We could not open this backup copy. Check the password and try again. If it still does not open, try another backup copy.", error);
            }
            position = 0;
            // An empty record marks the end and must be the last bytes of the stream.
            if (buffer.length == 0) {
                if (in.read() != -1)
                    throw new IOException("This backup copy could not be opened. Try another backup copy.");
                ended = true; return false;
            }
            return true;
        }
        /**
         * Fetches a record only when the current one is used up; masking with 0xff keeps results
         * in 0 to 255.
         */
        @Override public int read() throws IOException {
            if (position >= buffer.length && !nextRecord()) return -1;
            return buffer[position++] & 0xff;
        }
        @Override public int read(byte[] target, int offset, int length) throws IOException {
            if (length == 0) return 0;
            // Returns at most what is left in the current record, so a single call never spans two
            // records.
            if (position >= buffer.length && !nextRecord()) return -1;
            int count = Math.min(length, buffer.length - position);
            System.arraycopy(buffer, position, target, offset, count);
            position += count; return count;
        }
        /**
         * Zeroes only the current record's plaintext, then closes the source stream.
         */
        @Override public void close() throws IOException {
            Arrays.fill(buffer, (byte) 0); in.close();
        }
    }
}
