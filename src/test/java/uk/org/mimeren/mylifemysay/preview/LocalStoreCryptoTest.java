/*
 * Checks LocalStoreCrypto's password backup stream and its keyed seal for stored files.
 * writeBackup writes one backup before any test, and every test reads it without changing it. The
 * tests read it back whole, then build damaged copies from its pieces and expect each one, and a
 * wrong password, to end in IOException. parts splits a backup into a 36-byte header and
 * length-prefixed records, and join puts such pieces back together, so copies can be damaged
 * exactly at record boundaries.
 */
package uk.org.mimeren.mylifemysay.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocalStoreCryptoTest {
  static final String PASSWORD = "correct horse battery";
  static byte[] plain;
  static byte[] backup;

  /** A backup of three full records, one part record and the end record. */
  @BeforeClass
  public static void writeBackup() throws Exception {
    // 3 × 65,536 + 1,000 = 197,608 bytes, which the comment above counts as three full records and
    // a part record.
    plain = new byte[3 * 65_536 + 1000];
    // Multiplying by 31 and keeping the low byte gives varied data, so a record read back in the
    // wrong place changes the result.
    for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 31);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (LocalStoreCrypto.BackupOutput backupOut =
        new LocalStoreCrypto.BackupOutput(out, PASSWORD)) {
      // Three writes (a slice, one byte and the remainder) exercise both write forms, and the last
      // one spans every later record boundary.
      backupOut.write(plain, 0, 1000);
      backupOut.write(plain[1000]);
      backupOut.write(plain, 1001, plain.length - 1001);
      backupOut.finish();
    }
    backup = out.toByteArray();
  }

  static byte[] read(byte[] copy, String password) throws Exception {
    try (LocalStoreCrypto.BackupInput in =
        new LocalStoreCrypto.BackupInput(new ByteArrayInputStream(copy), password)) {
      return in.readAllBytes();
    }
  }

  /** The header, then each record with its length. */
  static List<byte[]> parts(byte[] copy) {
    List<byte[]> parts = new ArrayList<>();
    parts.add(Arrays.copyOf(copy, 36));
    ByteBuffer buffer = ByteBuffer.wrap(copy, 36, copy.length - 36);
    while (buffer.hasRemaining()) {
      // The absolute getInt reads the big-endian length without moving the position, so each part
      // holds its 4-byte prefix plus that many bytes. A length that runs past the end makes get
      // throw BufferUnderflowException.
      byte[] part = new byte[4 + buffer.getInt(buffer.position())];
      buffer.get(part);
      parts.add(part);
    }
    return parts;
  }

  static byte[] join(List<byte[]> parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) out.write(part, 0, part.length);
    return out.toByteArray();
  }

  @Test
  public void aBackupReadsBackWhole() throws Exception {
    // Six parts: the header and five records.
    assertEquals(6, parts(backup).size());
    assertArrayEquals(plain, read(backup, PASSWORD));
  }

  @Test
  public void aChangedOrDamagedBackupIsRefused() throws Exception {
    List<byte[]> parts = parts(backup);
    byte[] header = backup.clone();
    header[20] ^= 1;
    byte[] iterations = backup.clone();
    iterations[11] ^= 1;
    List<byte[]> dropped = new ArrayList<>(parts);
    dropped.remove(2);
    List<byte[]> reordered = new ArrayList<>(parts);
    Collections.swap(reordered, 1, 2);
    byte[] trailing = Arrays.copyOf(backup, backup.length + 1);
    // Each copy must be refused: a flipped byte at offset 20 or 11, the end record cut off, the
    // second record dropped, the first two records swapped, an extra zero byte after the end, and
    // only the first 20 bytes.
    for (byte[] copy : new byte[][] {header, iterations, join(parts.subList(0, 5)),
        join(dropped), join(reordered), trailing, Arrays.copyOf(backup, 20)}) {
      assertThrows(IOException.class, () -> read(copy, PASSWORD));
    }
    // A wrong password gives this sentence for the person rather than a cipher error.
    assertEquals("We could not open this backup copy. Check the password and try again. If it "
        + "still does not open, try another backup copy.",
        assertThrows(IOException.class, () -> read(backup, "another password")).getMessage());
  }

  @Test
  public void storedFilesOpenOnlyWithTheirOwnAad() throws Exception {
    SecretKey key = new SecretKeySpec(new byte[32], "AES");
    byte[] sealed = LocalStoreCrypto.encrypt(key, "plan".getBytes(), "manifest");
    // Sealing the 4-byte text gives 33 bytes: 29 fixed bytes, counted as 1 + 12 + 16, plus 4 for
    // the text.
    assertEquals(1 + 12 + 4 + 16, sealed.length);
    assertArrayEquals("plan".getBytes(), LocalStoreCrypto.decrypt(key, sealed, "manifest"));
    // The same key and bytes under another AAD string fail, so a file sealed for one purpose
    // cannot be opened as another.
    assertThrows(GeneralSecurityException.class,
        () -> LocalStoreCrypto.decrypt(key, sealed, "media:" + AppJobsTest.PHOTO));
    // The leading byte is checked too: with it set to 2, decrypt refuses even with the right key
    // and AAD.
    sealed[0] = 2;
    assertThrows(GeneralSecurityException.class,
        () -> LocalStoreCrypto.decrypt(key, sealed, "manifest"));
  }
}
