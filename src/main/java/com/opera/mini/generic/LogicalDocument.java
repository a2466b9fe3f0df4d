/*
 * Documents form a family that shares one list, root and current document, set up by the
 * constructor from a parent; current() reads the current document of mainDocument. Statics join
 * the platform to the VM: vm, the single eventQueue lock that every VM call goes through, a
 * resource file read once with a section table, and a 1-based handle table for VM refs. The view
 * constructor makes a render thread instead. Its run loop waits for MiniSWView.repaintPending,
 * rebuilds its image when the view size changes, paints under the VM lock and posts the bitmap to
 * the surface.
 */
package com.opera.mini.generic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.android.AndroidGraphics;
import com.opera.mini.android.AndroidImage;
import com.opera.mini.android.AndroidNativeImage;
import com.opera.mini.android.Browser;
import com.opera.mini.android.MiniSWView;
import com.opera.mini.android.MiniView;
import com.opera.mini.android.MultiTouchAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A document of the browser and the application that holds them, with the statics that join the
 * platform code to the VM program. Made with a view, it is that view's render thread instead.
 */
public class LogicalDocument implements Runnable {
  public static BreamVM vm;

  /** Events for the VM program: take it with prepareCall, push the arguments, then invoke. */
  public static final EventQueue eventQueue = new EventQueue();

  /**
   * Another name for the same queue, so both names take the same lock.
   */
  public static final EventQueue program = eventQueue;

  /**
   * Set by onViewStarted only after VM initialization succeeds; the tests show input is ignored
   * while it is false.
   */
  public static boolean running;

  public static LogicalDocument backHandler;

  public static Object mainDocument;

  public static MultiTouchAdapter platform;

  /** Requests under way, by request id. */
  public static final Hashtable pendingRequests = new Hashtable();

  /**
   * Slot i holds the VM ref for handle i + 1; a null slot is free for reuse.
   */
  private static final Vector handles = new Vector();

  private static boolean specialLayout;

  private static byte[] resources;

  public boolean backPressed;

  public LogicalDocument doc = this;

  public GraphicsAdapter graphics;

  public LogicalDocument rootDocument;

  public Vector documents;

  public LogicalDocument currentDocument;

  public boolean requestPending;

  public boolean responsePending;

  public int platformType;

  public boolean platformFlag;

  public boolean sizeReset;

  public boolean landscape;

  /** The VM objects of this document: its page and what it caches for painting the page. */
  public int page;

  public int cache;

  private MiniSWView view;

  /**
   * With no parent, this starts a family as its own root and current document, with a new list.
   * With a parent, it shares the parent's root, list and current document. Either way it adds
   * itself, so the list holds every document made in the family.
   */
  public LogicalDocument(LogicalDocument parent, int flags) {
    rootDocument = parent == null ? this : parent.rootDocument;
    documents = parent == null ? new Vector() : parent.documents;
    currentDocument = parent == null ? this : parent.currentDocument;
    documents.addElement(this);
  }

  /** The render thread of view; it paints Browser's application, so parent stays null. */
  public LogicalDocument(MiniSWView view, LogicalDocument parent) {
    this.view = view;
  }

  public static boolean isSpecialLayout() {
    return specialLayout;
  }

  public static LogicalDocument current() {
    // mainDocument must already hold a LogicalDocument, as Browser sets it.
    return ((LogicalDocument) mainDocument).currentDocument;
  }

  public static int readInt(byte[] data, int offset) {
    // Big-endian: bytes 01 02 03 04 give 0x01020304; each & 0xff keeps a negative byte from
    // sign-extending.
    return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
        | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
  }

  public static int readShort(byte[] data, int offset) {
    // Unsigned big-endian: FF FE gives 65534, never a negative value.
    return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
  }

  /** Bytes of s in UTF-8, each surrogate half counted as 3, as writeUtf8 writes them. */
  public static int utf8Length(String s) {
    int length = 0;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      // For example 'é' (0xE9) counts 2 and '€' (0x20AC) counts 3.
      length += ch <= 0x7f ? 1 : ch <= 0x7ff ? 2 : 3;
    }
    return length;
  }

  /** Writes ch as UTF-8 at offset and returns the number of bytes written. */
  public static int writeUtf8(char ch, byte[] out, int offset) {
    if (ch <= 0x7f) {
      out[offset] = (byte) ch;
      return 1;
    }
    if (ch <= 0x7ff) {
      // 0xE9 gives C3 A9: 0xC0 | 0xE9 >> 6 = 0xC3 and 0x80 | 0x29 = 0xA9.
      out[offset] = (byte) (0xc0 | ch >> 6);
      out[offset + 1] = (byte) (0x80 | ch & 0x3f);
      return 2;
    }
    // Three bytes, so out needs room up to offset + 2.
    out[offset] = (byte) (0xe0 | ch >> 12);
    out[offset + 1] = (byte) (0x80 | ch >> 6 & 0x3f);
    out[offset + 2] = (byte) (0x80 | ch & 0x3f);
    return 3;
  }

  /**
   * The shipped resource file: a short n, n bytes of name, a short section count, a 6-byte start
   * and a 6-byte entry for each section (an int offset from the entry to the section's data, a
   * short length), then the data.
   */
  public static synchronized byte[] resourceData() throws IOException {
    // Read once and kept from then on; the method is synchronized, so two threads never load it
    // twice.
    if (resources == null) {
      InputStream in = LogicalDocument.class.getResourceAsStream("resources.bin");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      for (int n; (n = in.read(chunk)) != -1; ) {
        out.write(chunk, 0, n);
      }
      in.close();
      resources = out.toByteArray();
    }
    return resources;
  }

  private static int sectionEntry(int section) throws IOException {
    byte[] data = resourceData();
    // The 2-byte n, n name bytes, the 2-byte count and the 6-byte start make 4 + n + 6; with n =
    // 8, the entry for section 2 sits at 4 + 8 + 6 + 12 = 30.
    return 4 + readShort(data, 0) + 6 + 6 * section;
  }

  public int sectionOffset(int section) throws IOException {
    // Returns the stored int itself; sectionLength reads the short 4 bytes after it.
    return readInt(resourceData(), sectionEntry(section));
  }

  public int sectionLength(int section) throws IOException {
    return readShort(resourceData(), sectionEntry(section) + 4);
  }

  /** Keeps a VM object for a request; 0 stays 0, which has no listener. */
  public static int allocateHandle(int ref) {
    synchronized (handles) {
      if (ref == 0) {
        return 0;
      }
      // The first free slot is reused: with slots {a, null, c} a new ref takes slot 1, handle 2.
      // With none free the ref is appended, so the first handle ever is 1.
      int free = handles.indexOf(null);
      if (free < 0) {
        handles.addElement(Integer.valueOf(ref));
        return handles.size();
      }
      handles.setElementAt(Integer.valueOf(ref), free);
      return free + 1;
    }
  }

  public static int handleOf(int handle) {
    synchronized (handles) {
      // The handle must be live, because a released slot holds null.
      return ((Integer) handles.elementAt(handle - 1)).intValue();
    }
  }

  public static void releaseHandle(int handle) {
    synchronized (handles) {
      // Handle 0 stands for no object and is ignored.
      if (handle != 0) {
        handles.setElementAt(null, handle - 1);
      }
    }
  }

  public boolean isBusy() {
    return requestPending || responsePending;
  }

  public boolean needsSizeReset() {
    return sizeReset;
  }

  public boolean prefersLandscape() {
    return landscape;
  }

  public void onViewportChanged() {
    MiniView.instance.repaintAll();
  }

  public void onViewStarted() {
    // VM initialization comes first; if it throws, the wrapped exception propagates and running
    // stays false.
    initialize();
    running = true;
  }

  public void initialize() {
    try {
      vm.finishInitialization();
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  /** Painting a page is the renderer's; this side only says that nothing was left undrawn. */
  public boolean paint(GraphicsAdapter g, int x, int y, int width) {
    return true;
  }

  /** Drops what this document caches; a full release drops its page as well. */
  public void releaseMemory(boolean full) {
    cache = 0;
    if (full) {
      page = 0;
    }
  }

  public void paintScreen(int flags) {
  }

  public boolean isRootBusy() {
    return isBusy();
  }

  public void computeImageMemory(int numberOfPictures, int screenSize) {
  }

  public void freeMemory(boolean requested) {
  }

  public void beforeFreeMemory() {
  }

  public void afterFreeMemory() {
  }

  /** Hands the command to the VM program. */
  public void invoke(int command) throws Throwable {
    // Holding the lock keeps the render loop and queued events from running the VM at the same
    // time. The lock is reentrant, so a thread that already holds it may call this. Unlike
    // EventQueue.invoke, failures reach the caller.
    eventQueue.lock();
    try {
      vm.invokeEntry(command);
    } finally {
      eventQueue.unlock();
    }
  }

  /** The render loop: waits for a repaint, then paints the dirty region and shows it. */
  public void run() {
    while (true) {
      int x, y, width, height;
      synchronized (this) {
        // repaintPending is read and cleared under this object's monitor, so whoever sets it must
        // notify this object to wake the loop. An interrupt ends the thread.
        while (!MiniSWView.repaintPending) {
          try {
            wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        MiniSWView.repaintPending = false;
        x = MiniSWView.dirtyX;
        y = MiniSWView.dirtyY;
        width = MiniSWView.dirtyWidth;
        height = MiniSWView.dirtyHeight;
        // The dirty width is reset while the monitor is still held, so a repaint requested after
        // this point starts a new region.
        MiniSWView.setDirtyWidth(0);
      }
      int viewWidth = view.getWidth();
      int viewHeight = view.getHeight();
      // Before layout the view has no size; the request is dropped and the loop waits again.
      if (viewWidth <= 0 || viewHeight <= 0) {
        continue;
      }
      AndroidImage image = MiniSWView.getImage();
      // A size change, such as turning to 470x264, replaces the image, its graphics, the byte
      // buffer over it and the screen bitmap together, so all four match.
      if (image == null || image.getWidth() != viewWidth || image.getHeight() != viewHeight) {
        image = MiniSWView.setImage((AndroidImage) platform.createImage(viewWidth, viewHeight));
        MiniSWView.setGraphics(new AndroidGraphics(image));
        MiniSWView.setBuffer(image.asByteBuffer());
        MiniSWView.setBitmap(Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888));
      }
      AndroidGraphics g = MiniSWView.getGraphics();
      g.setClip(0, 0, viewWidth, viewHeight);
      g.clipRect(x, y, width, height);
      // Painting runs the VM, so it takes the same lock as every other VM call; a false
      // paintEnabled skips only the painting.
      eventQueue.lock();
      try {
        if (AndroidNativeImage.paintEnabled) {
          Browser.instance.graphics = g;
          Browser.instance.paintScreen(0);
        }
      } finally {
        eventQueue.unlock();
      }
      Bitmap bitmap = MiniSWView.getBitmap();
      // copyPixelsFromBuffer reads from the buffer's position and advances it, so the buffer is
      // rewound for every frame.
      MiniSWView.getBuffer().rewind();
      bitmap.copyPixelsFromBuffer(MiniSWView.getBuffer());
      SurfaceHolder holder = MiniSWView.getSurfaceHolder(view);
      // lockCanvas gives null while the surface is not ready; that frame is not shown, but the
      // bitmap still holds it.
      Canvas canvas = holder.lockCanvas();
      if (canvas != null) {
        canvas.drawBitmap(bitmap, 0, 0, null);
        holder.unlockCanvasAndPost(canvas);
      }
    }
  }

  /** One lock for everything that pushes on the VM's stacks and runs it. */
  public static final class EventQueue {
    private final ReentrantLock lock = new ReentrantLock();

    public void lock() {
      lock.lock();
    }

    public void unlock() {
      lock.unlock();
    }

    /** Lets the VM go if this thread holds it. */
    public void release() {
      // Releases one hold only, and unlike unlock does nothing on a thread that does not own the
      // lock.
      if (lock.isHeldByCurrentThread()) {
        lock.unlock();
      }
    }

    /**
     * Takes the lock and keeps it until invoke releases it, so the arguments pushed in between
     * belong to this call alone.
     */
    public void prepareCall() {
      lock();
    }

    /** Runs the program's entry for event with what was pushed, then lets the VM go. */
    public void invoke(int event) {
      // Unlocks in finally, so each invoke must follow exactly one lock by the same thread; a
      // failure in the program is printed, not thrown.
      try {
        vm.invokeEntry(event);
      } catch (Throwable t) {
        t.printStackTrace();
      } finally {
        unlock();
      }
    }

    /** Called with the lock held: hands event to the listener behind ref. */
    public void signal(int ref, int event) {
      // ref goes on as the event's argument, and invoke then releases the lock the caller took.
      vm.apush(ref);
      invoke(event);
    }

    /** Runs the listener behind ref with no event. */
    public void wake(int ref) {
      // This takes the lock that signal's invoke releases, delivering event 0.
      lock();
      signal(ref, 0);
    }
  }
}
