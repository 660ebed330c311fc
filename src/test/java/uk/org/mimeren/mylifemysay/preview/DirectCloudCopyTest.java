/*
 * Tests DirectCloudCopy.copyAndClose on streams held in memory. The output records whether it was
 * closed, and a list collects every progress value reported. The cases cover a known size, an
 * unknown size (-1), a size that is wrong either way, reads that return zero, and cancellation.
 * Between them they show that the output is closed on success, on failure and on cancellation.
 */
package uk.org.mimeren.mylifemysay.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class DirectCloudCopyTest {
  /**
   * Byte i holds i modulo 256, so a byte copied to the wrong position breaks assertArrayEquals.
   */
  static final byte[] DATA = new byte[150_000];
  static { for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) i; }

  final ByteArrayOutputStream output = new ByteArrayOutputStream() {
    // The closed field is only read when close runs, after construction, so declaring it below
    // this one is fine.
    @Override public void close() { closed.set(true); }
  };
  final AtomicBoolean closed = new AtomicBoolean();
  final List<Long> progress = new ArrayList<>();

  long copy(InputStream input, long expected, DirectCloudCopy.Cancellation cancellation)
      throws IOException {
    return DirectCloudCopy.copyAndClose(input, output, expected, cancellation, progress::add);
  }

  @Test
  public void copiesAnExactOrUnknownSize() throws Exception {
    assertEquals(DATA.length, copy(new ByteArrayInputStream(DATA), DATA.length, () -> false));
    assertArrayEquals(DATA, output.toByteArray());
    // Progress is 0 first and then a running total after each 65,536-byte chunk: 65,536, then
    // 131,072, then 150,000 after the last 18,928 bytes.
    assertEquals(List.of(0L, 65_536L, 131_072L, 150_000L), progress);
    assertTrue(closed.get());
    output.reset();
    assertEquals(DATA.length, copy(new ByteArrayInputStream(DATA), -1, () -> false));
    assertArrayEquals(DATA, output.toByteArray());
    // -1 stands for an unknown size, but -2 is refused, as is a null input.
    assertThrows(IOException.class, () -> copy(new ByteArrayInputStream(DATA), -2, () -> false));
    assertThrows(IOException.class, () -> copy(null, -1, () -> false));
  }

  @Test
  public void refusesASourceLongerOrShorterThanReported() {
    assertEquals("The file changed while it was being copied. Try again.", assertThrows(
        IOException.class, () -> copy(new ByteArrayInputStream(DATA), 100_000, () -> false))
        .getMessage());
    // The error comes before the second chunk would lift the total from 65,536 past the reported
    // 100,000, so only one chunk is written.
    assertEquals(65_536, output.size());
    assertTrue(closed.get());
    assertEquals("The whole file could not be read. Try again.", assertThrows(IOException.class,
        () -> copy(new ByteArrayInputStream(DATA), DATA.length + 1, () -> false)).getMessage());
  }

  @Test
  public void aZeroCountReadIsNotTheEnd() throws Exception {
    InputStream stalling = new ByteArrayInputStream(DATA) {
      boolean stall = true;
      // Calls alternate between returning 0 and returning up to 1,000 bytes, starting with data. A
      // copy that treated 0 as the end would stop after the first 1,000 bytes.
      @Override public synchronized int read(byte[] buffer, int offset, int length) {
        stall = !stall;
        return stall ? 0 : super.read(buffer, offset, Math.min(length, 1000));
      }
    };
    assertEquals(DATA.length, copy(stalling, DATA.length, () -> false));
    assertArrayEquals(DATA, output.toByteArray());
  }

  @Test
  public void cancellationStopsBeforeAndDuringTheCopy() {
    assertThrows(DirectCloudCopy.Cancelled.class,
        () -> copy(new ByteArrayInputStream(DATA), DATA.length, () -> true));
    // When cancellation is already set, the copy stops before even the first progress value, and
    // the output is still closed.
    assertTrue(progress.isEmpty());
    assertTrue(closed.get());
    // This check turns true once two progress values (0 and 65,536) are recorded, so the copy
    // stops after exactly one chunk.
    assertThrows(DirectCloudCopy.Cancelled.class, () -> copy(new ByteArrayInputStream(DATA),
        DATA.length, () -> progress.size() > 1));
    assertEquals(65_536, output.size());
  }
}
