/*
 * The clip rectangle of a surface being painted.
 */
package com.opera.mini.generic;

/**
 * A surface that the application paints into, clipped to a rectangle.
 */
public interface GraphicsAdapter {
  int getClipX();

  int getClipY();

  int getClipWidth();

  int getClipHeight();
}
