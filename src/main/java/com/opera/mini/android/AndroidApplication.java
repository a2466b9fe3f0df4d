/*
 * Android platform layer for the document tree. It sets the platform fields, sends screen painting
 * to native code along with the graphics clip, and sizes the image caches from device memory. It
 * releases memory across open documents and wraps command invocation with Android steps before and
 * after the shared implementation.
 */
package com.opera.mini.android;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.LogicalDocument;


public class AndroidApplication extends LogicalDocument {
  static {
    nativeStaticInit();
  }

  public AndroidApplication(LogicalDocument parent) {
    super(parent, 0);
    platformType = 2;
    platformFlag = false;
  }

  private static boolean paintOBMLDocument(GraphicsAdapter g, Object doc, int x, int y, int w) throws Throwable {
    // Returns true exactly when the document's paint call returns false.
    return !((LogicalDocument) doc).doc.paint(g, x, y, w);
  }

  @Override
  public final void paintScreen(int flags) {
    nativePaint(vm, graphics, flags, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
  }

  @Override
  public final boolean isRootBusy() {
    return rootDocument.isBusy(); 
  }

  @Override
  public final void initialize() {
    nativeInit(AndroidUtils.language);
    super.initialize();
    AndroidNativeImage.paintEnabled = true;
  }

  /**
   * Reserves picture memory in units of 1024 and gives two thirds of the rest, divided by 1024
   * (memorySize counts bytes, since the reserve is shifted left by 10 before subtracting), to the
   * image cache. Example: 2 pictures, screenSize 1024, factor 1 gives 6144 >> 10 = 6, and with
   * extra memory 6 * 12 / 10 = 7. For memorySize 1542144, cache = (1542144 - 6144) * 2 / 3072 =
   * 1000, and the small cache is 200.
   */
  @Override
  public final void computeImageMemory(int numberOfPictures, int screenSize) {
    int megaBytes = AndroidNativeImage.memoryFactor;

    int picturesSize = (numberOfPictures * screenSize * 3 * megaBytes) >> 10;
    if (AndroidNativeImage.needsExtraMemory) {
      picturesSize = (picturesSize * 12) / 10;
    }
    AndroidNativeImage.picturesMemory = picturesSize;

    AndroidNativeImage.imageCacheSize = ((int) (((AndroidUtils.memorySize - (picturesSize << 10)) << 1) / 3072));
    AndroidNativeImage.smallImageCacheSize = AndroidNativeImage.imageCacheSize / 5;
  }

  private native void nativeInit(String language);

  private native void nativePaint(BreamVM obmlVM, GraphicsAdapter graphicsAdapter, int flags, int clipX, int clipY, int clipWidth, int clipHeight);

  private static native boolean nativeStaticInit();

  @Override
  public void freeMemory(boolean requested) {
    if (requested) {
      beforeFreeMemory();
    }
    int size = documents.size();
    for (int i = 0; i < size; i ++) {
      LogicalDocument logicalDocument = (LogicalDocument) documents.elementAt(i);
      if (logicalDocument != currentDocument) {
        logicalDocument.doc.releaseMemory(requested);
      } else {
        // the current document is never fully released
        logicalDocument.doc.releaseMemory(false);
      }
    }

    // Level 99 is used for a requested release and 0 otherwise. System.gc runs again after
    // runFinalization so that objects finalized in the first pass can be reclaimed.
    vm.collectGarbage(requested ? 99: 0);
    System.gc();
    System.runFinalization();
    System.gc();

    afterFreeMemory();
  } 

  @Override
  public void invoke(int toInvoke) throws Throwable {
    // The throwable is held so that the steps after the switch still run when super.invoke fails;
    // it is rethrown at the end unless cleared.
    Throwable t = null;
    try {
      // Image painting is switched off before command -260 runs while a request or response is
      // pending.
      if ((toInvoke == -260) && (requestPending || responsePending)) {
        AndroidNativeImage.paintEnabled = false;
      }
      super.invoke(toInvoke);
    } catch (Throwable t1) {
      t = t1;
    }
    switch (toInvoke) {
      // After these commands, the page is marked not text-heavy on both the Java side and the
      // native side.
      case -322:
      case -263:
        AndroidGraphics.currentPageIsTextHeavy = false;
        AndroidGraphics.nativeResetPageHeaviness();
        break;
      case -271:
        // errors from this command are swallowed
        t = null;
        break;
    }
    if (t != null) throw t;
  }
}
