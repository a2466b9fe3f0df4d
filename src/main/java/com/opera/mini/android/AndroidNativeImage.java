/*
 * Holds three kinds of state in one class: a decoded image per instance, static platform figures
 * with a ring of recent input records, and one connection per request to the request server.
 * openRequest registers a request and returns its id. open takes that id out of the table,
 * connects to server, writes the request and keeps the socket's input as answer. pumpStream then
 * fills the stream's buffer from answer until end of data, and closeStream closes the socket.
 * Recording needs beginRecord, any number of recordInt, then endRecord, in that order, because all
 * three share one static buffer.
 */
package com.opera.mini.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.LogicalDocument;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.MultiModeInputStream;

/**
 * The image decoder, the platform's image and memory figures, the input recording, and the
 * transport that carries requests to the request server and their answers back.
 */
public class AndroidNativeImage {
  /**
   * Read by LogicalDocument's render loop: while false, frames are still copied to the screen but
   * the application does not paint into them.
   */
  public static boolean paintEnabled;

  public static int bytesPerPixel = 4;

  public static int memoryFactor = 4;

  public static boolean needsExtraMemory;

  public static int picturesMemory;

  public static int imageCacheSize;

  public static int smallImageCacheSize;

  public static FontAdapter[] fonts;

  public static int inputMethod;

  public static boolean useNativeDecoder;

  public static boolean nativeEciSupported;

  public static int lastDecodedWidth;

  public static int lastDecodedHeight;

  /** The last input events, oldest first: the record's type, then its values. */
  public static final Vector records = new Vector();

  /**
   * When a 65th record arrives, endRecord drops the oldest, so records never holds more than 64.
   */
  private static final int RECORDS_KEPT = 64;

  /**
   * Scratch buffer for the record being built; it starts at 4 ints, doubles as recordInt needs and
   * is reused, never shrunk, across records.
   */
  private static int[] record = new int[4];

  private static int recordLength;

  /** host:port of the request server, from the setting request.server. */
  public static String server;

  /**
   * Requests registered by openRequest and not yet taken by open, keyed by id; every access
   * synchronizes on this table.
   */
  private static final Hashtable requests = new Hashtable();

  /**
   * Pre-incremented before use, so the first id handed out is 2.
   */
  private static int lastRequestId = 1;

  public int width;

  public int height;

  public int[] pixels;

  public boolean hasAlpha;

  public LogicalDocument document;

  private Socket socket;

  private DataInputStream answer;

  public AndroidNativeImage(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Decodes a PNG or JPEG at 1/2^scaleLevel of its size into width, height and pixels, returning 0,
   * or a failure code. With sizeOnly it returns the full width << 16 | height and keeps no pixels.
   */
  public int decode(byte[] data, int offset, int length, int scaleLevel, boolean sizeOnly) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = sizeOnly;
    // scaleLevel 2 gives inSampleSize 4, so an 800x600 image decodes to 200x150.
    options.inSampleSize = 1 << scaleLevel;
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length, options);
    if (sizeOnly) {
      // A 640x480 image packs as 640 << 16 | 480 = 41943520; when no bounds are found the result
      // is 0.
      return options.outWidth <= 0 ? 0 : options.outWidth << 16 | options.outHeight;
    }
    // A failed full decode leaves width, height and pixels as they were.
    if (bitmap == null) {
      return -1;
    }
    width = bitmap.getWidth();
    height = bitmap.getHeight();
    pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    hasAlpha = bitmap.hasAlpha();
    // The pixels now live in the int array, so the bitmap's memory is freed at once.
    bitmap.recycle();
    return 0;
  }

  /**
   * True once a full decode has filled pixels; a size-only decode or a failure leaves a new
   * instance unready.
   */
  public boolean isReady() {
    return pixels != null;
  }

  public static void beginRecord() {
    recordLength = 0;
  }

  public static void recordInt(int value) {
    // A full buffer is copied into one twice its size, so a fifth value grows it from 4 to 8.
    if (recordLength == record.length) {
      int[] larger = new int[recordLength * 2];
      System.arraycopy(record, 0, larger, 0, recordLength);
      record = larger;
    }
    record[recordLength++] = value;
  }

  public static void endRecord(int type) {
    // Stores a fresh array of recordLength + 1 ints with the type first: type 8 after
    // recordInt(24) gives {8, 24}, leaving the scratch buffer free for reuse.
    int[] done = new int[recordLength + 1];
    done[0] = type;
    System.arraycopy(record, 0, done, 1, recordLength);
    records.addElement(done);
    if (records.size() > RECORDS_KEPT) {
      records.removeElementAt(0);
    }
  }

  public static void skipFully(DataInputStream in, int count) throws IOException {
    while (count > 0) {
      // skipBytes may skip fewer bytes than asked, so the loop repeats; a return of 0 or less is
      // taken as end of data. A count of 0 or less returns at once.
      int skipped = in.skipBytes(count);
      if (skipped <= 0) {
        throw new EOFException();
      }
      count -= skipped;
    }
  }

  public static void notifyWaiters(Object waiter) {
    synchronized (waiter) {
      waiter.notifyAll();
    }
  }

  public static void waitOn(Object waiter, long millis) {
    synchronized (waiter) {
      try {
        // Returns after millis, on a notify or on an interrupt; millis 0 waits until notified. An
        // interrupt sets the thread's flag again instead of throwing, so the caller must check it.
        waiter.wait(millis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /** Readies a request thread: reads where the request server is. */
  public static void initialize() {
    server = System.getProperty("request.server", "localhost:8765");
  }

  /** A new request for document (the current one when null); open sends it. */
  public static int openRequest(String url, LogicalDocument document) {
    AndroidNativeImage request = new AndroidNativeImage(0, 0);
    request.document = document != null ? document : LogicalDocument.current();
    synchronized (requests) {
      // The increment and the read share one lock, so two callers never get the same id.
      requests.put(Integer.valueOf(++lastRequestId), request);
      return lastRequestId;
    }
  }

  /**
   * Sends request id to the request server: values[53] the url, values[64] the body (header
   * lines), values[42] the extra data, attrs[29] the method (3 with extra data), attrs[37] the
   * flags, attrs[65] compressed, attrs[93] the option. The answer is read from the stream returned.
   */
  public static MultiModeInputStream open(Object[] values, int[] attrs, int id) throws IOException {
    AndroidNativeImage request;
    synchronized (requests) {
      // Removal makes each id usable once; an id never registered or already used gets a fresh
      // request for the current document.
      request = (AndroidNativeImage) requests.remove(Integer.valueOf(id));
    }
    if (request == null) {
      request = new AndroidNativeImage(0, 0);
      request.document = LogicalDocument.current();
    }
    MultiModeInputStream stream = new MultiModeInputStream(values, attrs, id);
    stream.attachImage(request, 0);
    stream.markStart();
    // server is split at its last colon, so it must contain one: localhost:8765 gives host
    // localhost and port 8765.
    int colon = server.lastIndexOf(':');
    request.socket = new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
    // Buffered so the whole request leaves in the one flush below; without that flush the server
    // would wait for bytes still held here.
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(request.socket.getOutputStream()));
    // Wire order: UTF url, one byte of method (low 8 bits only), UTF extra data or an empty
    // string, int flags, boolean compressed, int option, int body length, then the body.
    // values[53] and values[64] must be non-null.
    out.writeUTF((String) values[53]);
    out.writeByte(attrs[29]);
    out.writeUTF(values[42] == null ? "" : (String) values[42]);
    out.writeInt(attrs[37]);
    out.writeBoolean(attrs[65] != 0);
    out.writeInt(attrs[93]);
    byte[] body = (byte[]) values[64];
    out.writeInt(body.length);
    out.write(body);
    out.flush();
    request.answer = new DataInputStream(request.socket.getInputStream());
    return stream;
  }

  /** Reads what the stream asks for from the answer; its end finishes the stream. */
  public void pumpStream(MultiModeInputStream stream) throws IOException {
    byte[] buffer = stream.buffer;
    if (buffer == null) {
      return;
    }
    // Reads at most stream.result bytes at readOffset, may return fewer, and blocks until at least
    // one byte arrives or the data ends.
    int count = answer.read(buffer, stream.readOffset, stream.result);
    if (count < 0) {
      // End of data finishes the stream, then aborts it with code 0, the code closeStream also
      // uses for a normal end.
      stream.finish();
      stream.abort(0);
    } else {
      stream.complete(count);
    }
  }

  /** Ends the request: its connection closes and a later read fails. */
  public static void closeStream(MultiModeInputStream stream, boolean failed) throws IOException {
    AndroidNativeImage request = stream.image;
    if (request != null && request.socket != null) {
      // stream.image is the holder attached in open; closing its socket makes a read blocked in
      // pumpStream fail.
      request.socket.close();
    }
    // A cancelled stream is left alone; otherwise it ends with -1 on failure and 0 otherwise.
    if (!stream.cancelled) {
      stream.abort(failed ? -1 : 0);
    }
  }
}
