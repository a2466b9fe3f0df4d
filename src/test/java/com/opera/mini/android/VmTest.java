/*
 * Checks the VM's data helpers and the readers the VM works with: UTF-8 strings, byte and int
 * pages attached to VM arrays and flushed back, program loading, weak references, big-endian
 * reads, MultiModeInputStream in its section, buffered, variable-length and request-record forms,
 * BufferedInflater and TouchRecord. Page state lives in the shared bytePage and the static
 * BreamVM.intCode, so each attach replaces what the last one set and a flush writes to the array
 * that was attached last.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.generic.LogicalDocument;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.Deflater;
import org.junit.Test;
import unnamed.BufferedInflater;
import unnamed.MultiModeInputStream;
import unnamed.TouchRecord;

public class VmTest extends Started {
  @Test
  public void stringsEncodeAsUtf8() {
    // 1 + 2 + 3 = 6 bytes for a, é and €.
    assertEquals(6, LogicalDocument.utf8Length("aé€"));
    int ref = vm.wrapString("aé€");
    assertEquals("aé€", vm.loadString(ref));
    char[] chars = "xaé€\uD83D\uDE00".toCharArray();
    // Offset 1 and count 5 skip the leading x and keep the whole surrogate pair.
    assertEquals("aé€\uD83D\uDE00", vm.loadString(vm.wrapChars(chars, 1, 5)));
    // Each half of the surrogate pair counts three bytes: 6 + 3 + 3 = 12.
    assertEquals(12, LogicalDocument.utf8Length("aé€\uD83D\uDE00"));
    byte[] out = new byte[3];
    assertEquals(3, LogicalDocument.writeUtf8('€', out, 0));
    assertArrayEquals(new byte[] {(byte) 0xe2, (byte) 0x82, (byte) 0xac}, out);
    assertEquals("", vm.loadString(vm.wrapEmptyString()));
    vm.bytePage = "é!".getBytes(StandardCharsets.UTF_8);
    assertEquals("é!", vm.loadString(vm.wrapBytePageAsUtf8()));
  }

  @Test
  public void arraysAttachAndFlushAtTheirOrigin() {
    // A null array wraps to reference 0.
    assertEquals(0, vm.wrapByteArray(null));
    int bytes = vm.wrapByteArray(new byte[] {0, 1, 2, 3, 4, 5, 6});
    // Copies elements 3 to 5 into bytePage and remembers 3 as the origin.
    vm.attachBytePage(bytes, 3, 3, true);
    assertArrayEquals(new byte[] {3, 4, 5}, vm.bytePage);
    vm.bytePage[0] = 30;
    vm.bytePage[1] = 40;
    // Writes the first two page bytes back from the origin, so indexes 3 and 4 become 30 and 40.
    vm.flushBytePage(2);
    assertArrayEquals(new byte[] {0, 1, 2, 30, 40, 5, 6}, vm.getNativeBytes(bytes));
    // wrapBytePage wraps the whole three-byte page as a new array.
    assertArrayEquals(new byte[] {30, 40, 5}, vm.getNativeBytes(vm.wrapBytePage()));
    int other = vm.wrapByteArray(new byte[4]);
    vm.attachBytePage(other, 1, 2, false);
    vm.bytePage[0] = 9;
    // The flush goes to the array attached last; bytes stays as it was.
    vm.flushBytePage(2);
    assertArrayEquals(new byte[] {0, 9, 0, 0}, vm.getNativeBytes(other));
    assertArrayEquals(new byte[] {0, 1, 2, 30, 40, 5, 6}, vm.getNativeBytes(bytes));

    vm.intCode = new int[] {7, 8, 9, 10};
    int ints = vm.wrapIntCode();
    // Loads elements 1 and 2 into BreamVM.intCode; the flush writes them back from index 1.
    vm.attachIntCode(ints, 1, 2, true);
    assertArrayEquals(new int[] {8, 9}, BreamVM.intCode);
    BreamVM.intCode[1] = 90;
    vm.flushIntCode();
    assertArrayEquals(new int[] {7, 8, 90, 10}, vm.getNativeIntArrayData(ints, 0, 4));
    // With false the page is not loaded: it stays zero, and the flush writes those zeros over
    // indexes 2 and 3.
    vm.attachIntCode(ints, 2, 2, false);
    vm.flushIntCode();
    assertArrayEquals(new int[] {7, 8, 0, 0}, vm.getNativeIntArrayData(ints, 0, 4));
    // the latest attach is the target: after a byte page, an int flush goes to the byte array
    vm.attachBytePage(bytes, 0, 1, true);
    try {
      vm.flushIntCode();
      fail();
    } catch (IllegalArgumentException expected) {
    }

    vm.allocateNativeArrayData(2);
    vm.addNativeString("k");
    vm.addNativeString("v");
    int pairs = vm.wrapNativeArrayData();
    // Element references of the string array land in BreamVM.intCode.
    vm.attachNativeIntCode(pairs, 2);
    assertEquals("v", vm.loadString(BreamVM.intCode[1]));
    // Each call reaches past an end: index 2 of a two-element array, elements 3 and 4 of four, a
    // negative offset, and 8 bytes of 7.
    for (Runnable outside : new Runnable[] {() -> vm.attachNativeIntCode(pairs, 3),
        () -> vm.attachIntCode(ints, 3, 2, true), () -> vm.attachBytePage(bytes, -1, 2, true),
        () -> vm.checkNativeByteArrayAccess(bytes, 0, 8)}) {
      try {
        outside.run();
        fail();
      } catch (ArrayIndexOutOfBoundsException expected) {
      }
    }
  }

  @Test
  public void programWeakReferencesAndGarbage() throws Throwable {
    byte[] program = new byte[5000];
    program[4999] = 1;
    // a stream that cannot tell how much is available still loads whole
    within(() -> {
      // available() of 0 must not end loading early; the last byte is set so the whole 5000 bytes
      // are there to load.
      vm.loadProgram(new ByteArrayInputStream(program) {
        @Override
        public synchronized int available() {
          return 0;
        }
      });
      return null;
    });
    assertTrue(log().contains("loadProgram 5000 bytes"));
    vm.o1 = vm.wrapString("target");
    int target = vm.o1;
    // Replaces o1 with a new reference of native type 6 that stands for the target.
    vm.allocateWeakReference();
    assertTrue(vm.o1 != target);
    assertEquals(6, vm.getNativeType(vm.o1));
    int collections = vm.gcCounter();
    // One collection raises the counter by exactly one.
    vm.collectGarbage(1);
    assertEquals(collections + 1, vm.gcCounter());
  }

  @Test
  public void bigEndianReads() {
    byte[] data = {(byte) 0x89, 0x50, 0x4e, 0x47, (byte) 0xff, (byte) 0xd8};
    assertEquals(0x89504e47, LogicalDocument.readInt(data, 0));
    // readShort gives 0xffd8, not a negative value.
    assertEquals(0xffd8, LogicalDocument.readShort(data, 4));
  }

  @Test
  public void sectionsStopAtTheirEnd() throws IOException {
    MultiModeInputStream in = MultiModeInputStream.create(1);
    byte[] all = new byte[20];
    // Section 1 holds sixteen bytes, so a 20-byte read returns 16, then -1.
    assertEquals(16, in.read(all, 0, 20));
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, Arrays.copyOf(all, 16));
    assertEquals(-1, in.read());
    assertEquals(-1, in.read(all, 0, 1));
    in = MultiModeInputStream.create(1 | 0x8000);
    // Typed reads: 1 + 2 + 4 + 8 = 15 bytes used, leaving one; reads too long for what is left
    // return -1 without using it, so read() still gives 16.
    assertEquals(1, in.readByteValue());
    assertEquals(0x0203, in.readShortValue());
    assertEquals(0x04050607, in.readInt());
    assertEquals(0x08090a0b0c0d0e0fL, in.readLong());
    assertEquals(-1, in.readShortValue());
    assertEquals(-1, in.readInt());
    assertEquals(-1L, in.readLong());
    assertEquals(16, in.read());
    assertEquals(-1, in.readByteValue());
    in = MultiModeInputStream.create(0);
    // 3 + 1 + 4 = 8 bytes in section 0; readUpTo returns what it could read.
    assertEquals(3, in.readUpTo(3));
    assertEquals('t', in.read());
    assertEquals(4, in.readUpTo(10));
    assertEquals(-1, in.read());
    in = MultiModeInputStream.create(0);
    in.close();
    try {
      in.read();
      fail();
    } catch (NullPointerException expected) {
    }
  }

  @Test
  public void bufferedAndVarIntReaders() throws IOException {
    byte[] data = new byte[1500];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    MultiModeInputStream buffered = new MultiModeInputStream(new ByteArrayInputStream(data));
    assertEquals(0, buffered.read());
    byte[] b = new byte[2000];
    // After one single-byte read the bulk read stops at 1023, so 1 + 1023 = 1024 bytes came from
    // the source; the next returns the rest, 1500 − 1024 = 476.
    assertEquals(1023, buffered.read(b, 0, 2000));
    assertEquals(476, buffered.read(b, 1023, 977));
    assertEquals((byte) 1499, b[1498]);
    assertEquals(-1, buffered.read(b, 0, 1));

    MultiModeInputStream varInt = new MultiModeInputStream(
        new ByteArrayInputStream(new byte[] {(byte) 0x81, 0, 5, (byte) 0x83, 0x7f, 1, 0, 9, 8}), 0);
    // High bit means more bytes follow, 7 bits each: 0x81 0x00 gives 1 << 7 = 128, and 0x83 0x7f
    // gives 3 << 7 | 0x7f = 0x1ff.
    assertEquals(128, varInt.readInt());
    assertEquals(5, varInt.readShort());
    assertEquals(0x1ff, varInt.readChar());
    assertTrue(varInt.readBoolean());
    assertFalse(varInt.readBoolean());
    try {
      // Only two bytes are left, so reading three throws EOFException.
      varInt.readFully(new byte[3]);
      fail();
    } catch (EOFException expected) {
    }
    try {
      // A lone byte with the high bit set ends in the middle of a value.
      new MultiModeInputStream(new ByteArrayInputStream(new byte[] {(byte) 0x80}), 0).readInt();
      fail();
    } catch (EOFException expected) {
    }
  }

  @Test
  public void requestRecords() {
    Object[] values = new Object[94];
    Hashtable table = new Hashtable();
    values[9] = table;
    values[53] = "first";
    int[] flags = new int[94];
    flags[46] = 1;
    MultiModeInputStream a = new MultiModeInputStream(values, flags, 1);
    assertFalse(a.isMarked());
    // The constructor takes the table out of values[9].
    assertNull(values[9]);
    // takeTable(false) hands the table out and keeps it; true hands it out and clears it, so the
    // third call gets null.
    assertSame(table, a.takeTable(false));
    assertSame(table, a.takeTable(true));
    assertNull(a.takeTable(false));
    a.markFlag();
    assertTrue(a.isMarked());
    // The first load moves the old values[53] to values[90], clears the mark and stores the URL in
    // 53; only three loads succeed.
    assertTrue(a.load("u1"));
    assertFalse(a.isMarked());
    assertEquals("first", values[90]);
    assertTrue(a.load("u2") && a.load("u3"));
    assertFalse(a.load("u4"));
    assertEquals("u3", values[53]);
    assertEquals("first", values[90]);
    MultiModeInputStream b = new MultiModeInputStream(new Object[94], new int[94], 2);
    MultiModeInputStream c = new MultiModeInputStream(new Object[94], new int[94], 3);
    a.nextStream = b;
    b.nextStream = c;
    // detach unlinks a stream from the a, b, c chain and returns the new head: a while a stays, c
    // once a itself goes.
    assertSame(a, a.detach(b));
    assertSame(c, a.nextStream);
    assertSame(c, a.detach(a));
    // abort sets cancelled without completed; finish then sets completed.
    a.abort(5);
    assertTrue(a.cancelled && !a.completed);
    a.finish();
    assertTrue(a.completed);
  }

  @Test
  public void inflaterCountsWhatItWrites() throws IOException {
    byte[] original = "inflate me, inflate me again".getBytes(StandardCharsets.UTF_8);
    Deflater deflater = new Deflater(9, true);
    deflater.setInput(original);
    deflater.finish();
    byte[] packed = new byte[100];
    int length = deflater.deflate(packed);
    BufferedInflater inflater = (BufferedInflater) LogicalDocument.platform.createInflater();
    inflater.setInput(packed, 0, length);
    byte[] out = new byte[40];
    // Writes from offset 2, and totalOut counts every byte written.
    assertEquals(original.length, inflater.inflateInto(out, 2, 38));
    assertArrayEquals(original, Arrays.copyOfRange(out, 2, 2 + original.length));
    assertEquals(original.length, inflater.totalOut);
    inflater = new BufferedInflater();
    byte[] own = new byte[original.length];
    inflater.setBuffer(own);
    inflater.setInput(packed, 0, length);
    // With its own buffer set, a null destination makes it inflate into that buffer.
    assertEquals(original.length, inflater.inflateInto(null, 0, own.length));
    assertArrayEquals(original, own);
    inflater = new BufferedInflater();
    inflater.setInput(new byte[] {(byte) 0xff, (byte) 0xff, 1}, 0, 3);
    // Data that cannot be inflated gives 0 bytes and no exception.
    assertEquals(0, inflater.inflateInto(out, 0, 10));
    assertEquals(0, inflater.totalOut);
  }

  /**
   * Packs each int as four big-endian bytes, the order DataInputStream reads.
   */
  private static DataInputStream data(int... ints) throws IOException {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    for (int i : ints) {
      bytes.write(i >> 24);
      bytes.write(i >> 16);
      bytes.write(i >> 8);
      bytes.write(i);
    }
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  @Test
  public void touchRecordsRead() throws IOException {
    TouchRecord two = new TouchRecord(0, 0);
    // read returns an offset from the base passed in, here 100 + 10 = 110.
    assertEquals(110, two.read(data(10, 0x000a0010, 0, 0, 0, 0), 100));
    assertEquals(16, two.payload.length);
    assertEquals(1, two.getType());
    TouchRecord three = new TouchRecord(0, 0, 0);
    DataInputStream in = data(7, 0x5b000000, 0x09000000);
    assertEquals(107, three.read(in, 100));
    assertEquals(3, three.kind);
    assertFalse(three.reversed);
    assertEquals(5, three.style);
    TouchRecord list = new TouchRecord();
    in = new DataInputStream(new ByteArrayInputStream(new byte[] {0x12, 0, 0, 0, 4, 0, 3,
        0, 0, 0, 5, 0, 0, 0, 3, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe}));
    assertEquals(105, list.read(in, 100));
    // The list's offsets are absolute, based on the 100 passed to read.
    assertArrayEquals(new int[] {105, 108, 106}, list.offsets);
    assertEquals(1, list.kind);
    assertEquals(2, list.style);
    try {
      // Seven zero bytes are rejected with IOException.
      new TouchRecord().read(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 0, 0, 0, 0})), 0);
      fail();
    } catch (IOException expected) {
    }
    // Records compare in a fixed order: two sorts after three but before same.
    assertTrue(two.compareTo(three) > 0);
    TouchRecord same = new TouchRecord(0, 0, 0);
    same.read(data(10, 0, 0), 100);
    assertTrue(two.compareTo(same) < 0);
  }
}
