/*
 * Base for platform images: their size, an alpha flag, and building a stretched nine-patch image
 * from a region of one.
 */
package com.opera.mini.generic;

/**
 * An image of the platform's own kind.
 */
public abstract class ImageAdapter {
  public boolean hasAlpha;

  public abstract int getWidth();

  public abstract int getHeight();

  /**
   * The region (x, y, width, height) scaled to targetWidth by targetHeight, with the insets left,
   * top, right and bottom kept unscaled.
   */
  public abstract ImageAdapter createNinePatchFromRegion(int x, int y, int width, int height,
      int targetWidth, int targetHeight, int left, int top, int right, int bottom, int mode,
      boolean hasAlpha);
}
