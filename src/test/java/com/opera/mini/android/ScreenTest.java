/*
 * Checks the drawing layer against the pixels it produces: merging of repaints in the software
 * view, text through AndroidFont and AndroidGraphics, clipping, image decoding in standard and
 * packed formats, nine-patch and bilinear scaling, image memory figures, the low-memory release
 * and application commands run through app.invoke. Pixels are read with Started.pixel and compared
 * as ARGB ints. The static fields of AndroidGraphics, AndroidUtils and AndroidNativeImage outlive
 * a test, so each test sets the ones it depends on before use.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import com.opera.mini.generic.LogicalDocument;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.zip.Deflater;
import org.junit.Test;

public class ScreenTest extends Started {
  /**
   * The platform installed at start-up is this creator; the cast fails if another platform is
   * installed.
   */
  private AndroidImageCreator creator() {
    return (AndroidImageCreator) LogicalDocument.platform;
  }

  private AndroidImage canvas(int width, int height) {
    return (AndroidImage) creator().createImage(width, height);
  }

  /**
   * Counts exact ARGB matches only, so edge pixels of another shade are not counted.
   */
  private static int count(AndroidImage image, int color) {
    int n = 0;
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        n += pixel(image, x, y) == color ? 1 : 0;
      }
    }
    return n;
  }

  @Test
  public void repaintsPaintTheUnionOnce() throws Exception {
    MiniSWView view = (MiniSWView) MiniView.instance.view;
    // Waiting for the full-view paint, then a little longer, gives a settled frame before the
    // black fill below.
    view.repaint();
    awaitLog("paint 0,0 " + view.getWidth() + "x" + view.getHeight());
    Thread.sleep(100);
    AndroidGraphics g = MiniSWView.getGraphics();
    g.setClip(0, 0, view.getWidth(), view.getHeight());
    // Black everywhere, so afterwards only repainted pixels are white.
    g.fillRect(0, 0, view.getWidth(), view.getHeight(), 0xff000000);
    Field field = MiniSWView.class.getDeclaredField("renderer");
    field.setAccessible(true);
    // Holding the renderer's lock keeps the render thread from painting between the two calls, so
    // they merge: (10,10,20,20) and (0,5,15,10) cover x 0 to 30 and y 5 to 30, one 30x25 paint at
    // 0,5.
    synchronized (field.get(null)) {
      MiniView.instance.repaint(10, 10, 20, 20);
      view.repaint(0, 5, 15, 10);
    }
    awaitLog("paint 0,5 30x25");
    Thread.sleep(100);
    // Exactly one paint for either rectangle: they were merged, not painted one after the other.
    assertEquals(1, log().stream().filter(l -> l.startsWith("paint 0,5") || l.startsWith("paint 10,10")).count());
    AndroidImage image = MiniSWView.getImage();
    // 30 × 25 = 750 white pixels, so nothing outside the union was repainted.
    assertEquals(30 * 25, count(image, 0xffffffff));
    assertEquals(0xffffffff, MiniSWView.getBitmap().getPixel(29, 29));
    // (29,29) is the last pixel inside the union's right edge; (30,29) is the first outside.
    assertEquals(0xff000000, MiniSWView.getBitmap().getPixel(30, 29));
    // a size change marks the whole view dirty and waits for a repaint
    view.onSizeChanged(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
    assertEquals(view.getWidth(), MiniSWView.dirtyWidth);
    assertEquals(view.getHeight(), MiniSWView.dirtyHeight);
    assertFalse(MiniSWView.repaintPending);
  }

  /**
   * Draws "Hi" in red at y 10 with a complex-script font; row 9 must stay black and the row just
   * above the baseline must hold red, so the glyphs are neither shifted up nor cut off; afterwards
   * the empty, null and drawChars calls must paint no green.
   */
  private void assertRedGlyphs(String language) {
    AndroidUtils.language = language;
    AndroidImage image = canvas(120, 60);
    AndroidFont font = new AndroidFont(0, 0, 24, false);
    assertTrue(font.isComplexScript());
    image.getGraphics();
    AndroidGraphics g = new AndroidGraphics(image);
    g.drawString("Hi", 10, 10, font, 0xffff0000);
    int red = count(image, 0xffff0000);
    assertTrue(language + ": " + red, red > 20);
    boolean baselineReached = false;
    for (int x = 0; x < 120; x++) {
      assertEquals(0xff000000, pixel(image, x, 9));
      baselineReached |= pixel(image, x, 10 + font.getBaselinePosition() - 1) == 0xffff0000;
    }
    assertTrue(language + ": every row of the glyphs is drawn", baselineReached);
    g.drawString("", 0, 0, font, 0xff00ff00);
    g.drawString(null, 0, 0, font, 0xff00ff00);
    g.drawChars(new char[] {'H'}, 0, 0, 0, 0, font, 0xff00ff00);
    assertEquals(0, count(image, 0xff00ff00));
  }

  @Test
  public void textDrawsGlyphsOrCells() {
    assertRedGlyphs("hi");
    assertRedGlyphs("ar");
    // For "en" the same font at size 10 draws each character as a solid 4x10 cell: "abc" gives 3 ×
    // 4 × 10 = 120 blue pixels and 'd' gives 40 green.
    AndroidUtils.language = "en";
    AndroidImage image = canvas(60, 20);
    AndroidGraphics g = new AndroidGraphics(image);
    AndroidFont font = new AndroidFont(0, 0, 10, false);
    g.drawString("abc", 2, 3, font, 0xff0000ff);
    assertEquals(3 * 4 * 10, count(image, 0xff0000ff));
    g.drawChar('d', 40, 3, font, 0xff00ff00);
    assertEquals(4 * 10, count(image, 0xff00ff00));
  }

  @Test
  public void smallCharsAndClips() {
    AndroidImage image = canvas(40, 20);
    AndroidGraphics g = new AndroidGraphics(image);
    char[] a = {'a'};
    // Which colour lands depends on the first argument and currentPageIsTextHeavy: here the first
    // colour, with the flag false the third, and with the flag true and first argument 1 the
    // second.
    g.drawSmallChars(0, a, 0, 1, 0, 0, 0xff000001, false, 0xff000002, 0xff000003, 0xff000003);
    assertEquals(0xff000001, pixel(image, 0, 0));
    AndroidGraphics.currentPageIsTextHeavy = false;
    g.drawSmallChars(0, a, 0, 1, 10, 0, 0xff000001, false, 0xff000002, 0xff000003, 0xff000004);
    assertEquals(0xff000003, pixel(image, 10, 0));
    AndroidGraphics.currentPageIsTextHeavy = true;
    g.drawSmallChars(1, a, 0, 1, 20, 0, 0xff000001, false, 0xff000002, 0xff000003, 0xff000004);
    assertEquals(0xff000002, pixel(image, 20, 0));
    g.setClip(0, 0, 100, 100);
    // clipRect intersects: (0,0,100,100) with (50,50,100,100) leaves (50,50,50,50).
    g.clipRect(50, 50, 100, 100);
    assertArrayEquals(new int[] {50, 50, 50, 50}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    g.setClip(5, 5, 10, 10);
    // (5,5,10,10) with (0,0,8,8) leaves 3x3 at 5,5, so the fill over the whole image paints 9
    // pixels.
    g.clipRect(0, 0, 8, 8);
    g.fillRect(0, 0, 40, 20, 0xff00ff00);
    assertEquals(9, count(image, 0xff00ff00));
    // setClip replaces rather than intersects: x becomes 30 though it lies outside the previous
    // clip.
    g.setClip(30, 0, 5, 5);
    assertEquals(30, g.getClipX());
  }

  @Test
  public void fontMeasures() {
    AndroidUtils.language = "he";
    // Style bits 1, 2 and 4 give bold, italic and underline.
    AndroidFont font = new AndroidFont(32, 1 | 2 | 4, 20, false);
    assertTrue(font.isBold() && font.isItalic());
    android.text.TextPaint paint = font.getTextPaint();
    assertTrue(paint.isUnderlineText());
    assertEquals(20f, paint.getTextSize(), 0f);
    assertEquals(Typeface.BOLD_ITALIC, paint.getTypeface().getStyle());
    android.graphics.Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
    // Height is descent − ascent + leading from the paint's metrics, and the line height equals
    // it.
    assertEquals(metrics.descent - metrics.ascent + metrics.leading, font.getHeight());
    assertEquals(font.getHeight(), font.getLineHeight());
    assertEquals(-metrics.ascent, font.getBaselinePosition());
    // Widths are the paint's measured widths rounded to the nearest int.
    assertEquals(Math.round(paint.measureText("wide text")), font.stringWidth("wide text"));
    assertEquals(Math.round(paint.measureText("w")), font.charWidth('w'));
    assertEquals(Typeface.create(Typeface.SERIF, 0), new AndroidFont(128, 0, 12, false).getTextPaint().getTypeface());
    // With the last argument true the font uses fixed metrics: height 20, baseline 16 and 10 per
    // character at size 20, so "abc" is 30 and two characters are 20; faces 32, 128 and 0 give
    // monospace, serif and sans.
    FontAdapter web = new AndroidFont(32, 0, 20, true);
    assertEquals(20, web.getHeight());
    assertEquals(16, web.getBaselinePosition());
    assertEquals(30, web.stringWidth("abc"));
    assertEquals(20, web.charsWidth(new char[] {'a', 'b', 'c'}, 1, 2));
    assertEquals("monospace", web.getFamily());
    assertEquals("serif", new AndroidFont(128, 0, 20, true).getFamily());
    assertEquals("sans", new AndroidFont(0, 0, 20, true).getFamily());
  }

  private static byte[] encode(int width, int height, Bitmap.CompressFormat format, boolean alpha) {
    // Top half opaque blue, bottom half red, half transparent when alpha is asked for.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(alpha ? 0x80ff0000 : 0xffff0000);
    for (int y = 0; y < height / 2; y++) {
      for (int x = 0; x < width; x++) {
        bitmap.setPixel(x, y, 0xff0000ff);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(format, 100, out);
    return out.toByteArray();
  }

  private static byte[] deflate(byte[] header, byte[] data) {
    // nowrap true writes raw deflate data with no zlib wrapper, placed right after the format
    // header.
    Deflater deflater = new Deflater(9, true);
    deflater.setInput(data);
    deflater.finish();
    // 64 spare bytes leave room for small inputs that do not shrink; the result is cut to the
    // header plus the deflated length.
    byte[] out = new byte[header.length + data.length + 64];
    System.arraycopy(header, 0, out, 0, header.length);
    return java.util.Arrays.copyOf(out, header.length + deflater.deflate(out, header.length, out.length - header.length));
  }

  private static int[] rgb(ImageAdapter image) {
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = pixel((AndroidImage) image, i % image.getWidth(), i / image.getWidth());
    }
    return pixels;
  }

  private static void assertClose(int expected, int actual) {
    for (int shift = 0; shift < 32; shift += 8) {
      // Each of the four bytes may differ by at most 8, enough for lossy JPEG.
      if (Math.abs((expected >>> shift & 0xff) - (actual >>> shift & 0xff)) > 8) {
        fail(Integer.toHexString(expected) + " != " + Integer.toHexString(actual));
      }
    }
  }

  @Test
  public void imagesDecode() throws Throwable {
    AndroidImageCreator creator = creator();
    byte[] png = encode(8, 6, Bitmap.CompressFormat.PNG, true);
    byte[] jpeg = encode(16, 8, Bitmap.CompressFormat.JPEG, false);
    ImageAdapter image = creator.decodeImage(png, png.length, false);
    assertEquals(8, image.getWidth());
    assertEquals(6, image.getHeight());
    assertTrue(image.hasAlpha);
    // Pixel 0 is the blue top-left; pixel 47 = 5 × 8 + 7 is the last one, in the half-transparent
    // red half.
    assertEquals(0xff0000ff, rgb(image)[0]);
    assertClose(0x80ff0000, rgb(image)[47]);
    image = creator.decodeImage(jpeg, jpeg.length, false);
    assertEquals(16, image.getWidth());
    assertFalse(image.hasAlpha);
    assertClose(0xff0000ff, rgb(image)[0]);
    assertClose(0xffff0000, rgb(image)[127]);
    image = creator.nativeDecodeImage(jpeg, 0, jpeg.length, false);
    assertEquals(8, image.getHeight());
    assertFalse(image.hasAlpha);
    // The fourth argument scales by n/256: 128 halves 8x6 to 4x3 and 16x8 to 8x4, and 384 turns
    // 16x8 into 24x12; pixel 11 is the last of the 4x3.
    ImageAdapter half = creator.decodeImage(png, 0, png.length, 128, null, false);
    assertEquals(4, half.getWidth());
    assertEquals(3, half.getHeight());
    assertEquals(0xff0000ff, rgb(half)[0]);
    assertClose(0x80ff0000, rgb(half)[11]);
    half = creator.decodeImage(jpeg, 0, jpeg.length, 128, null, false);
    assertEquals(8, half.getWidth());
    assertEquals(4, half.getHeight());
    // Enlarging runs inside within(), so a decode that never ends fails after ten seconds.
    ImageAdapter larger = within(() -> creator.decodeImage(jpeg, 0, jpeg.length, 384, null, false));
    assertEquals(24, larger.getWidth());
    assertEquals(12, larger.getHeight());
    // A truncated stream gives null, not an exception.
    assertNull(creator.decodeImage(new byte[] {(byte) 0x89, 1, 2, 3}, 4, false));
    AndroidNativeImage decoder = new AndroidNativeImage(0, 0);
    // Mode 0 with true returns the size packed as width << 16 | height, here 16 << 16 | 8; mode 1
    // returns 0 and keeps the half-size result, 8 wide and 8 × 4 = 32 pixels.
    assertEquals(16 << 16 | 8, decoder.decode(jpeg, 0, jpeg.length, 0, true));
    assertEquals(0, decoder.decode(jpeg, 0, jpeg.length, 1, false));
    assertEquals(8, decoder.width);
    assertEquals(32, decoder.pixels.length);
    assertTrue(decoder.decode(new byte[] {1, 2, 3}, 0, 3, 0, false) != 0);

    // 'R' format: width and height bytes, then A, R, G and B bytes for each pixel.
    byte[] raw = {'R', 2, 1, (byte) 0xff, 1, 2, 3, 0x40, 4, 5, 6};
    assertArrayEquals(new int[] {0xff010203, 0x40040506}, rgb(creator.decodeImage(raw, raw.length, true)));
    // One byte short of the pixel data gives null.
    assertNull(creator.decodeImage(raw, raw.length - 1, true));
    byte[] wide = new byte[3 + 200 * 4];
    wide[0] = 'R';
    // (byte) 200 is negative as a Java byte, so the width must be read unsigned to come back as
    // 200.
    wide[1] = (byte) 200;
    wide[2] = 1;
    assertEquals(200, creator.decodeImage(wide, wide.length, true).getWidth());
    // 'C' format, deflated after the header: four bits a channel in A, R, G, B order, each nibble
    // widened to a byte, so f1 23 gives 0xff112233.
    byte[] c = deflate(new byte[] {'C', 2, 1}, new byte[] {(byte) 0xf1, 0x23, 0x4a, (byte) 0xbc});
    assertArrayEquals(new int[] {0xff112233, 0x44aabbcc}, rgb(creator.decodeImage(c, c.length, true)));
    // 'X': width 2 in 11 bits, height 1 in 11 bits, then 6 bits a channel
    byte[] x = deflate(new byte[] {'X', 0, 0x40, 0x04}, new byte[] {(byte) 0xff, (byte) 0xf0, 0x00, 0x00, 0x0f, (byte) 0xff});
    assertArrayEquals(new int[] {0xffff0000, 0x0000ffff}, rgb(creator.decodeImage(x, x.length, true)));
  }

  @Test
  public void imagesCreateAndScale() {
    AndroidImageCreator creator = creator();
    // A mutable image reports no alpha even when alpha is asked for.
    assertFalse(creator.createMutable(3, 2, true).hasAlpha);
    ImageAdapter rgb = creator.createRGBImage(new int[] {0x10203040, 0x50607080, 1, 2}, 2, 2, true, false);
    assertTrue(rgb.hasAlpha);
    assertEquals(0x10203040, pixel((AndroidImage) rgb, 0, 0));
    // With the alpha flag false the top byte is forced to 0xff.
    assertEquals(0xff203040, rgb(creator.createRGBImage(new int[] {0x10203040}, 1, 1, false, false))[0]);
    AndroidGraphics g = (AndroidGraphics) ((AndroidImage) creator.createImage(2, 2)).getGraphics();
    assertEquals(2, g.getClipWidth());
    // 3x3 with one-pixel insets to 5x5: the corners stay, the middle stretches
    int[] source = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    ImageAdapter nine = creator.createRGBImage(source, 3, 3, true, false)
        .createNinePatchFromRegion(0, 0, 3, 3, 5, 5, 1, 1, 1, 1, 0, true);
    assertArrayEquals(new int[] {1, 2, 2, 2, 3, 4, 5, 5, 5, 6, 4, 5, 5, 5, 6, 4, 5, 5, 5, 6, 7, 8, 8, 8, 9}, rgb(nine));
    // The raw scaler with the same insets gives the same pixels as the nine-patch image.
    assertArrayEquals(new int[] {1, 2, 2, 2, 3, 4, 5, 5, 5, 6, 4, 5, 5, 5, 6, 4, 5, 5, 5, 6, 7, 8, 8, 8, 9},
        creator.scaleImageRaw(source, 3, 3, 5, 5, 1, 1, 1, 1, 0, true));
    // nearest
    assertArrayEquals(new int[] {0xff000001, 0xff000001, 0xff000002, 0xff000002},
        creator.scaleImageRaw(new int[] {1, 2}, 2, 1, 4, 1, 0, 0, 0, 0, 0, false));
    // bilinear: the middle is the mean of the four corners
    int[] bilinear = creator.scaleImageRaw(new int[] {0xff000000, 0xff0000f0, 0xff00f000, 0xff00f0f0}, 2, 2, 3, 3, 0, 0, 0, 0, 1, true);
    // 0xf0 / 2 = 0x78 in each channel that has 0xf0 in two of the four corners.
    assertEquals(0xff007878, bilinear[4]);
    // two rows: each channel runs linearly from the top row to the bottom one
    int[] rows = creator.scaleImageRaw(new int[] {0xff000000, 0xff0000f0}, 1, 2, 1, 3, 0, 0, 0, 0, 1, true);
    // The middle row gets 0xf0 / 2 = 0x78 in blue.
    assertArrayEquals(new int[] {0xff000000, 0xff000078, 0xff0000f0}, rows);
    ImageAdapter scaled = creator.createScaledRGBImage(new int[] {1, 2, 3, 4}, 2, 2, 4, 4, 0);
    assertEquals(4, scaled.getWidth());
  }

  @Test
  public void memoryFiguresAndRelease() throws Exception {
    // Sets every input that computeImageMemory reads, so the figures below are fixed.
    AndroidNativeImage.memoryFactor = 4;
    AndroidNativeImage.needsExtraMemory = false;
    AndroidUtils.memorySize = 1 << 20;
    app.computeImageMemory(2, 1000);
    assertEquals(23, AndroidNativeImage.picturesMemory);
    // With 1 MB and 23 KB for pictures: (1048576 − 23552) × 2 / 3072 = 667 by integer division,
    // and the small cache is 667 / 5 = 133.
    assertEquals(((1 << 20) - (23 << 10)) * 2 / 3072, AndroidNativeImage.imageCacheSize);
    assertEquals(AndroidNativeImage.imageCacheSize / 5, AndroidNativeImage.smallImageCacheSize);
    AndroidNativeImage.needsExtraMemory = true;
    app.computeImageMemory(2, 1000);
    // needsExtraMemory raises the pictures figure from 23 to 27.
    assertEquals(27, AndroidNativeImage.picturesMemory);

    LogicalDocument other = new LogicalDocument(app, 0);
    app.page = other.page = 5;
    app.cache = other.cache = 6;
    int collections = vm.gcCounter();
    // Low memory clears page and cache of the other document but only the cache of app, and runs
    // exactly one collection, logged as collectGarbage 99.
    browser.onLowMemory();
    assertEquals(0, other.page);
    assertEquals(0, other.cache);
    assertEquals(5, app.page);
    assertEquals(0, app.cache);
    assertEquals(collections + 1, vm.gcCounter());
    assertTrue(log().contains("collectGarbage 99"));
  }

  @Test
  public void applicationCommands() throws Throwable {
    AndroidGraphics.currentPageIsTextHeavy = true;
    // Command −322 clears the text-heavy flag and logs resetPageHeaviness.
    app.invoke(-322);
    assertFalse(AndroidGraphics.currentPageIsTextHeavy);
    assertTrue(log().contains("resetPageHeaviness"));
    vm.throwNewException(1, "failed");
    // A pending VM exception is passed over by −271 but thrown by −263 as a RuntimeException with
    // "1: failed".
    app.invoke(-271);
    vm.throwNewException(1, "failed");
    try {
      app.invoke(-263);
      fail();
    } catch (RuntimeException e) {
      assertEquals("1: failed", e.getMessage());
    }
    // −260 enables painting only while no response is pending.
    app.invoke(-260);
    assertTrue(AndroidNativeImage.paintEnabled);
    app.responsePending = true;
    app.invoke(-260);
    assertFalse(AndroidNativeImage.paintEnabled);
    // Every invoke logs its entry, including the one that threw.
    assertEquals(java.util.List.of(-322, -271, -263, -260, -260), entries());
  }
}
