/*
 * Drawing surface on an AndroidImage. Shapes and images go directly to native methods, while text
 * takes one of two paths. Fonts with a complex script are rendered by Android into a temporary
 * ARGB bitmap whose pixels are then drawn with drawRGB; other fonts use native text drawing. A
 * clip rectangle kept in Java starts as the whole image and is narrowed by clipRect. The static
 * currentPageIsTextHeavy flag, which AndroidApplication clears, chooses the text colour in
 * drawSmallChars.
 */
package com.opera.mini.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;

import java.nio.IntBuffer;

public class AndroidGraphics implements GraphicsAdapter {
  static {
    nativeStaticInit();
  }

  private AndroidImage target;

  public static boolean currentPageIsTextHeavy;

  public static native void clearFontData();

  public static native void slimOutFontData();

  /**
   * cx and cy default to 0, so the clip starts as the full image.
   */
  public AndroidGraphics(AndroidImage image) {
    this.target = image;
    this.cw = image.getWidth();
    this.ch = image.getHeight();
  }

  private static native void nativeStaticInit();

  private static void setPageHeaviness() {
    // Only sets the flag; clearing it is done elsewhere by assigning false.
    currentPageIsTextHeavy = true; 
  }

  public native void drawChars2(char[] chars, int offset, int length, int x, int y, int color, FontAdapter font, int textColor, int backgroundColor, int edgeColor);

  public static native void nativeResetPageHeaviness();

  public native void fillRect(int x, int y, int width, int height, int color);

  public native void fillRectAlpha(int x, int y, int width, int height, int color);

  public native void fillRectGradient(int x, int y, int width, int height, int c1, int c2);

  public native void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha);

  public native void drawLine(int x1, int y1, int x2, int y2, int color);

  public native void drawRect(int x, int y, int width, int height, int color);

  public native void drawImageRegionTiledScaled(ImageAdapter image,
                                                int x_rect,
                                                int y_rect,
                                                int w_rect,
                                                int h_rect,
                                                int x_img,
                                                int y_img,
                                                int w_img,
                                                int h_img,
                                                int w_target,
                                                int w_scaled,
                                                int h_scaled);

  public native void drawImageRegionTiled(ImageAdapter image, int xOffset_img, int yOffset_img,
                                          int width_img, int height_img, int x_target,
                                          int y_target, int width_target, int height_target);


  public native void drawImageTiled(ImageAdapter image, int x_rect, int y_rect, int w_rect,
                                    int h_rect, int w_img, int h_img);

  public native void drawImageTiledScaled(ImageAdapter image,
                                          int x_tiles, int y_tiles,
                                          int w_tiles, int h_tiles,
                                          int x_img, int y_img,
                                          int w_img, int h_img, int w_target);


  public native void drawRegion(ImageAdapter image, int xSource, int ySource, int width,
                                int height, int x_dest, int y_dest);

  public native void drawImage(ImageAdapter image, int x, int y);


  public void drawChar(char character, int x, int y, 
      FontAdapter font, int color) {
    // singleChar is static, so this buffer is shared by every AndroidGraphics instance.
    singleChar[0] = character;
    drawChars(singleChar, 0, 1, x, y, font, color);
  }

  public void drawString(String s, int x, int y, FontAdapter font, int color) {
    // A null or empty string draws nothing.
    if (s != null && s.length() > 0) {
      drawTextInternal(s, null, 0, 0, x, y, font, color);
    }
  }  

  private static char[] singleChar = new char[1];

  public void drawChars(char[] data, int offset, int length, int x, int y, 
      FontAdapter font, int color) {
    // A null array or a non-positive length draws nothing; the offset is not checked here.
    if (data == null || length <= 0) {
      return;
    }
    drawTextInternal(null, data, offset, length, x, y, font, color);
  }

  private void drawTextInternal(String s, char[] data, int offset, int length, int x, int y, FontAdapter font, int color) {
    // Exactly one of s and data is used, and s wins whenever it is non-null.
    if (((AndroidFont) font).isComplexScript()) {        
      TextPaint textPaint = ((AndroidFont) font).getTextPaint();
      textPaint.setColor(color);
			// Alpha is set after setColor, so any alpha in color is overridden with fully opaque.
			textPaint.setAlpha(255);
      textPaint.setDither(false);
      textPaint.setTextAlign(Paint.Align.LEFT);
      // Bounds are measured relative to the baseline origin, so top is normally negative.
      Rect bounds = new Rect();
			if (s != null) {
  			textPaint.getTextBounds(s, 0, s.length(), bounds);
			} else {
  			textPaint.getTextBounds(data, offset, length, bounds);
			}
      // text without visible glyphs has nothing to draw
      if (bounds.isEmpty()) {
        return;
      }
      // The bitmap is sized to the bounds, and drawing at (-left, -top) moves the glyphs' top-left
      // corner to (0,0). For bounds left 1, top -10, right 21, bottom 3, the bitmap is 20x13 and
      // the text is drawn at (-1, 10).
      Bitmap b = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(b);
      if (s != null) {
        c.drawText(s, -bounds.left, -bounds.top, textPaint);
      } else {
        c.drawText(data, offset, length, -bounds.left, -bounds.top, textPaint);
      }
      // ARGB_8888 stores one int per pixel, so the array holds width * height values, with width
      // as the scan length.
      IntBuffer buf = IntBuffer.wrap(new int[bounds.width()*bounds.height()]);
      b.copyPixelsToBuffer(buf);
      // y is the top of the line, so the baseline is added before the top offset; with baseline 12
      // and top -10 the bitmap lands at y + 2. Alpha is processed so that the transparent
      // background does not cover what is underneath.
      drawRGB(buf.array(), 0, bounds.width(), x+bounds.left, y+((AndroidFont) font).getBaselinePosition()+bounds.top, 
          bounds.width(), bounds.height(), true);
    } else {
      if (s != null) {
        nativeDrawString(s, x, y, font, color);
      } else {
        nativeDrawChars(data, offset, length, x, y, font, color);
      }
    }
  }

  public native void nativeDrawChars(char[] str, int offset, int length, int x, int y, FontAdapter font, int color);  

  public native void nativeDrawString(String str, int x, int y, FontAdapter font, int color);  

  public void drawSmallChars(int fontId, char[] chars, int offset, 
      int length, int x, int y, int color, boolean transparent, 
      int paintColor, int wallpaperColor, int lastPixelColor) {
    // fontId indexes the shared font table, and the cast expects an AndroidFont there.
    AndroidFont font = (AndroidFont) AndroidNativeImage.fonts[fontId];
    // When the last pixel differs from the wallpaper, drawChars2 is given a text colour: the
    // wallpaper colour normally, and paintColor on text-heavy pages. Otherwise plain drawChars is
    // used.
    if (lastPixelColor != wallpaperColor) {
      int textColor; 
      if (!currentPageIsTextHeavy) {
        textColor = wallpaperColor;
      } else {
        textColor = paintColor;
      }
      drawChars2(chars, offset, length, x, y, color, font, textColor, wallpaperColor, lastPixelColor);       
    } else {
      drawChars(chars, offset, length, x, y, font, color);
    }
  }

  /**
   * Clip rectangle as origin plus size, starting from the target image's dimensions.
   */
  private int cx;
  private int cy;
  private int cw;
  private int ch;

  public int getClipHeight() {
    return ch;
  }

  public int getClipWidth() {
    return cw;
  }

  public int getClipX() {
    return cx;
  }

  public int getClipY() {
    return cy;
  }

  public void clipRect(int x, int y, int width, int height) {
    // Intersects the current clip with the rectangle. For clip (0,0,100,50) and rectangle
    // (80,40,50,50), the result is x 80, y 40, width min(100,130) - 80 = 20, height min(50,90) -
    // 40 = 10. Rectangles that do not overlap give a zero or negative size, which is stored as is.
    int clipX2 = Math.max(cx, x);
    int clipY2 = Math.max(cy, y);
    int clipWidth2 = Math.min(cx + cw, x + width) - clipX2;
    int clipHeight2 = Math.min(cy + ch, y + height) - clipY2;
    setClip(clipX2, clipY2, clipWidth2, clipHeight2);
  } 

  public void setClip(int x, int y, int width, int height) {
    // Replaces the clip outright, without intersecting and without checking the values.
    cx = x;
    cy = y;
    cw = width;
    ch = height;
  }

  public native void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle, int color);
}
