/*
 * Bridges Java code to a native virtual machine whose objects are handled as int references. Data
 * moves between the two sides through Java buffers: the attach methods check a native range, store
 * its reference and offset in static fields, and fill intCode or bytePage. The flush methods later
 * write those buffers back to the stored reference and offset. Strings are encoded to UTF-8 in
 * Java before being wrapped as native strings. The constructor registers the instance and its
 * callback with native code, and finalize hands off to finalize_n.
 */
package com.opera.bream.vm;

import com.opera.mini.generic.LogicalDocument;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BreamVM {
  /**
   * Static, so every BreamVM instance shares one int buffer; it is filled by the attach and
   * allocate methods, wrapped by wrapIntCode and written back by flushIntCode.
   */
  public static int[] intCode;

  /**
   * Static and shared by flushIntCode and flushBytePage, so whichever attach call ran last decides
   * where both flushes write.
   */
  private static int attachedOffset;

  /**
   * Native reference that the flush methods write back to; attachNativeIntCode sets it to 0.
   */
  private static int attachedRef;

  /**
   * Java-side byte buffer; attachBytePage either copies native bytes into it or leaves it
   * zero-filled.
   */
  public byte[] bytePage;

  public int tmp1;

  private int tmp2;

  private long cvmData;

  private boolean terminated;

  public int o1;

  public int o2;

  private int o3;

  public int array;

  /**
   * Writes only the first size bytes, starting at index 0 of bytePage, into the attached array at
   * attachedOffset.
   */
  public final void flushBytePage(int size) {
    setNativeByteArrayData(bytePage, 0, attachedRef, attachedOffset, size);
  }

  public native void apush(int v);

  public native int apop();

  public native int apeek();

  public native void ipush(int v);

  public native int ipop();

  public native int ipeek();

  /**
   * Queries the native length first, then copies the whole array from index 0.
   */
  public final byte[] getNativeBytes(int ref) {
    return getNativeByteArrayData(ref, 0, getNativeByteArraySize(ref));
  }

  public final int wrapEmptyString() {
    return wrapString("");
  }

  /**
   * Sizes the buffer with utf8Length, then appends each char at running index k, using the byte
   * count that writeUtf8 returns.
   */
  public final int wrapString(String s) {
    int l = LogicalDocument.utf8Length(s);
    byte[] tmp = new byte[l];
    int k = 0;
    for (int i = 0; i < s.length(); i ++) {
      k += LogicalDocument.writeUtf8(s.charAt(i), tmp, k);
    }
    return wrapUTF8String(tmp, 0, l);
  }

  /**
   * A null array maps to reference 0 instead of a native array.
   */
  public final int wrapByteArray(byte[] data) {
    if (data == null) {
      return 0;
    } else {
      return wrapNativeByteArrayData(data, 0, data.length);
    }
  }

  public final int wrapBytePage() {
    return wrapByteArray(bytePage);
  }

  /**
   * Two passes: the first sizes the UTF-8 buffer, the second fills it. For "A", 'é' (0xE9) and '€'
   * (0x20AC), the sizes are 1 + 2 + 3 = 6 bytes. Each UTF-16 unit is counted alone, so each half
   * of a surrogate pair counts as 3 bytes.
   */
  public final int wrapChars(char[] chars, int offset, int length) {
    // count the bytes of the UTF-8 encoding first
    int nbytes = 0;
    for (int i = 0; i < length; i ++) {
      char ch = chars[offset+i];
      int code;
      if (ch <= 0x7F) {
        code = 1;
      } else if (ch <= 0x07ff) {
        code = 2;
      } else {
        code = 3;
      }
      nbytes += code;
    }
    byte[] data = new byte[nbytes];
    int index = 0;
    for (int charIndex = 0; charIndex < length; charIndex ++) {
      index += LogicalDocument.writeUtf8(chars[offset+charIndex], data, index);
    }
    return wrapUTF8String(data, 0, nbytes);
  }

  public final void allocateBytePage(int newSize) {
    bytePage = new byte[newSize];
  }

  public native int getNativeType(int data);

  public native void execute(int data) throws Throwable;

  public native void accessStringData(int data);

  /**
   * Always copies the native data and clears attachedRef and attachedOffset to 0, so a later flush
   * targets reference 0 at offset 0.
   */
  public final void attachNativeIntCode(int ref, int length) {
    checkNativeArrayAccess(ref, 0, length);
    attachedRef = 0;
    attachedOffset = 0;
    intCode = getNativeArrayData(ref, 0, length);
  }

  /**
   * The range is checked before anything is stored. When copyData is false, intCode is a
   * zero-filled array of the right length, meant only to be written and then flushed.
   */
  public final void attachIntCode(int ref, int offset, int length, boolean copyData) {
    checkNativeIntArrayAccess(ref, offset, length);
    attachedRef = ref;
    attachedOffset = offset;
    intCode = copyData ? getNativeIntArrayData(ref, offset, length) : new int[length];
  }

  public native int allocatedIntSize(int data);

  /**
   * Reads the stream to its end. available() only sizes the chunk buffer (4 KiB at least, since a
   * stream may report 0), and the program is loaded with empty static data.
   */
  public final void loadProgram(InputStream in) throws Throwable {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    byte[] tmp = new byte[Math.max(in.available(), 4096)];
    int nread;
    while ((nread = in.read(tmp)) != -1) {
      os.write(tmp, 0, nread);
    }
    byte[] program = os.toByteArray();
    os.reset();
    byte[] staticData = new byte[0];
    loadProgram_n(program, program.length, staticData, staticData.length, false);
  }

  /**
   * Wraps all of bytePage as a UTF-8 string, whereas wrapBytePage wraps the same bytes as a byte
   * array.
   */
  public final int wrapBytePageAsUtf8() {
    return wrapUTF8String(bytePage, 0, bytePage.length);
  }

  public native int igetStatic(int data);

  public native int agetStatic(int data);

  public native int allocateInts(int length, int data);

  public native void iputStatic(int data, int value);

  public native void aputStatic(int data, int value);

  public native void markObject(int data);

  public native void markObjects(int[] refs, int offset, int length);

  public native int gcCounter();

  /**
   * Replaces intCode without touching attachedRef or attachedOffset.
   */
  public final void allocateIntCode(int newSize) {
    intCode = new int[newSize];
  }

  public native void aputField(int data, int value1, int value2);

  public native void setCanSuspendWithoutWait(boolean data);

  public native void checkSuspend() throws IOException;

  public native void invokeFunction(int fun) throws Throwable;

  public native void invokeExceptionHandler(int exceptionRef) throws Throwable;

  public native int getEntryOffset(int data);

  public native void invokeEntry(int data) throws Throwable;

  /**
   * Byte counterpart of attachIntCode, with the same check, bookkeeping and copy-or-allocate
   * choice.
   */
  public final void attachBytePage(int ref, int idx, int length, boolean copyData) {
    checkNativeByteArrayAccess(ref, idx, length);
    attachedRef = ref;
    attachedOffset = idx;
    bytePage = copyData ? getNativeByteArrayData(ref, idx, length) : new byte[length];
  }

  public native void claimVmForThisThread();

  public native int getNativeArraySize(int data);

  public native int getNativeIntArraySize(int data);

  public native int getNativeByteArraySize(int data);

  public native void allocateNativeArrayData(int newSize);

  public native void throwNewException(int errorCode, String message);

  public native void finishInitialization() throws Throwable;

  public native String prettyPrint(int ref, int i1);

  public native int getStringSize(int ref);

  public native void nativeArrayDataAdd(int ref);

  /**
   * Encodes the string as UTF-8, wraps it, and passes the new reference to nativeArrayDataAdd.
   */
  public final void addNativeString(String string) {
    nativeArrayDataAdd(wrapString(string));
  }

  public native void connectDebugger(DataInputStream inputStream,
                                     DataOutputStream outputStream) throws IOException;

  public native int getField(int ref, int data);

  public native void iputField(int ref, int name, int value);

  public native void putField(int ref, int name, int value);

  /**
   * Wraps the whole current intCode, whatever its length.
   */
  public final int wrapIntCode() {
    return wrapNativeIntArrayData(intCode, 0, intCode.length);
  }

  public native int gcCounter2();

  public native void setThis(int ref);

  public native int getNewReference(int ref);

  public native void nonNull(int ref);

  /**
   * The old contents are discarded, not copied into the new array.
   */
  public final void reallocateBytePage(int i) {
    bytePage = new byte[i];
  }

  public final void allocateWeakReference() {
    // Passes the current o1 and replaces it with the returned reference.
    o1 = allocateWeakReference_n(0, this.o1);
  }

  public final void flushIntCode() {
    // Writes the full length of intCode, unlike flushBytePage, which takes an explicit size.
    setNativeIntArrayData(intCode, 0, attachedRef, attachedOffset, intCode.length);
  }

  public final void allocateIntCodeSize(int newSize) {
    intCode = new int[newSize];
  }

  public final void collectGarbage(int level) {
    // Passes no int cache to the native collector.
    gc_n(level, null);
  }

  @Override
  public void finalize() throws Throwable {
    // The finally block makes sure super.finalize runs even if finalize_n throws.
    try {
      finalize_n();
    } finally {
      super.finalize();
    }
  }
  
  private static native void nativeVmCreate(BreamVM vm, VMCallback vmCallback);

  private native void setNativeArrayData(int[] data, int idx, int id,  int idx2, int length);

  private native void setNativeIntArrayData(int[] intCode, int idx, int id,  int idx2, int length);

  private native void setNativeByteArrayData(byte[] data, int idx, int id, int idx2, int length);

  private native byte[] getNativeByteArrayData(int data, int idx, int length);

  public native int wrapNativeByteArrayData(byte[] bytes, int s, int l);

  public native int[] getNativeIntArrayData(int data, int idx, int length);

  private native int[] getNativeArrayData(int data, int idx, int length);

  private native int wrapNativeIntArrayData(int[] data, int idx, int length);

  public native void checkNativeArrayAccess(int ref, int offset, int length);

  public native void checkNativeIntArrayAccess(int ref, int offset, int length);

  public native void checkNativeByteArrayAccess(int ref, int offset, int length);

  public native int wrapNativeArrayData();

  private native void gc_n(int level, int[] intCache);

  private native void finalize_n();

  private native void loadProgram_n(byte[] p, int l1, byte[] sd, int l2, boolean b) throws Throwable;

  public native Object loadObject(int ref);

  public native Object[] getObjectMemory();

  public native String loadString(int ref);

  public native String loadString(int ref, int offset, int length);

  public native int wrapObject(int idx, int clsId, Object o);

  public native int wrapUTF8String(byte b[], int ofs, int len);

  public native int wrapUTF8String2(byte b[], int o1, int l1, byte b2[], int o2, int l2);

  public native void updateReferences(int[] array, int idx, int length);

  public native int wrapLong(long value);

  public native long loadLong(int ref);

  private native int allocateWeakReference_n(int data, int data2);

  public BreamVM(VMCallback vmCallback) {
    // Native creation happens before any other method can be used on this instance.
    nativeVmCreate(this, vmCallback);
  }
}
