/*
 * Image backed by a Java byte array, with native state set up in the constructor. Size, usage and
 * pixel reads are native. Nine-patch images are built by AndroidImageCreator and wrapped in a new
 * AndroidImage.
 */
package com.opera.mini.android;

import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;

import java.nio.ByteBuffer;

public class AndroidImage extends ImageAdapter {
  static {
    nativeStaticInit();
  }

  private byte[] data;
  
  public AndroidImage(byte[] data, boolean hasAlpha) {
    // data and hasAlpha are assigned before nativeInitImage is called.
    this.data = data;
    this.hasAlpha = hasAlpha;
    nativeInitImage();
  }

  private native void nativeInitImage();

  private static native void nativeStaticInit();

  public final ByteBuffer asByteBuffer() {
    // ByteBuffer.wrap shares the array, so writes through the buffer change this image's data.
    return ByteBuffer.wrap(data);
  }

  public native int getWidth();

  public native int getHeight();

  public native int getUsage();

  public native void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height);

  @Override
  public native void finalize();

  @Override
  public final ImageAdapter createNinePatchFromRegion(int x, int y, int width, int height, int targetWidth, int targetHeight,
                         int left, int top, int right, int bottom, int mode, boolean hasAlpha) {
    // The final argument is true when the target size differs from the region, for example when a
    // 10x10 region is stretched to 30x10.
    return new AndroidImage(AndroidImageCreator.createNinePatchImageFromRegion(this, x, y, width, height, targetWidth, targetHeight, left, top, right, bottom, mode, hasAlpha, (width != targetWidth) || (height != targetHeight)), hasAlpha);
  }

  public GraphicsAdapter getGraphics() {
    // Each call returns a new graphics object, and each one's clip starts as the full image.
    return new AndroidGraphics(this);    
  }

}
