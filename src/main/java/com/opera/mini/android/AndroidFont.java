/*
 * Font metrics and text measurement for rendering. When isComplexScript holds (the font is not for
 * web content and the UI language is hi, ar or he), height, baseline and widths come from a lazily
 * built Android TextPaint; otherwise they come from native methods. Style flags use bit 1 for
 * bold, 2 for italic and 4 for underline, and the underline bit is applied only to the TextPaint.
 */
package com.opera.mini.android;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.opera.mini.generic.FontAdapter;

public class AndroidFont implements FontAdapter {
  public int face;

  private boolean forWeb;

  private int styleFlags;

  public int fontSize;

  private long nativeData;

  /**
   * Reused by charWidth so that measuring one character does not allocate.
   */
  private char[] charBuffer = new char[1];

  public AndroidFont(int aFace, int aStyle, int aFontSize, boolean aForWeb) {
    this.forWeb = aForWeb;
    this.face = aFace;
    this.styleFlags = aStyle;
    this.fontSize = aFontSize;
  }

  public static native int getFontNumberForFace(int face);

  @Override
  public final int getHeight() {
    // Ascent is negative, so for ascent -12, descent 4 and leading 1 the height is 4 + 12 + 1 =
    // 17.
    if (isComplexScript()) {
      Paint.FontMetricsInt metrics = getFontMetrics();
      return metrics.descent - metrics.ascent + metrics.leading;
    }
    return nativeGetHeight();
  }

  @Override
  public final int getLineHeight() {
    return getHeight();
  }

  @Override
  public final int getExtraSpacing() {
    return 0;
  }

  @Override
  public final boolean isBold() {
    return (styleFlags & 1) != 0;
  }

  @Override
  public final boolean isItalic() {
    return (styleFlags & 2) != 0;
  }

  @Override
  public final int charWidth(char character) {
    charBuffer[0] = character;
    return charsWidth(charBuffer, 0, 1);
  }

  @Override
  public final int stringWidth(String str) {
    if (isComplexScript()) {
      return Math.round(getTextPaint().measureText(str));
    }
    return nativeStringWidth(str);
  }

  @Override
  public final int getBaselinePosition() {
    if (isComplexScript()) {
      Paint.FontMetricsInt metrics = getFontMetrics();
      // Negating the ascent gives the distance from the top down to the baseline, for example 12
      // for ascent -12.
      return -metrics.ascent;
    }
    return nativeGetBaselinePosition();
  }

  public native int nativeGetBaselinePosition();
  
  private Paint.FontMetricsInt metrics;

  /**
   * Cached on first use; because the TextPaint is also cached, the metrics always match its
   * typeface and size.
   */
  private Paint.FontMetricsInt getFontMetrics() {
    if (metrics == null) {
      metrics = getTextPaint().getFontMetricsInt();
    }
    return metrics;
  }
  
  public native int nativeStringWidth(String str);

  public native int nativeGetHeight();

  private TextPaint textPaint;

  /**
   * Built once per font. Style 3 becomes BOLD | ITALIC; face 32 picks monospace, 128 picks serif,
   * and any other face uses the default typeface with that style.
   */
  public final TextPaint getTextPaint() {
    if (textPaint == null) {
      int style = this.styleFlags;
      TextPaint paint = new TextPaint(
	  Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
      Typeface typeface;
      int typefaceStyle;
      if ((style & 1) != 0) {
	typefaceStyle = Typeface.BOLD;
      } else {
	typefaceStyle = Typeface.NORMAL;
      }

      typefaceStyle = (style & 2) != 0 ? typefaceStyle | Typeface.ITALIC : typefaceStyle;
      if ((style & 4) != 0) {
	paint.setUnderlineText(true);
      }

      switch (this.face) {
      case 32:
	typeface = Typeface.create(Typeface.MONOSPACE, typefaceStyle);
	break;
      case 128:
	typeface = Typeface.create(Typeface.SERIF, typefaceStyle);
	break;
      default:
	typeface = Typeface.defaultFromStyle(typefaceStyle);
      }
      
      paint.setTypeface(typeface);
      paint.setTextSize(this.fontSize);
      textPaint = paint;
    }

    return textPaint;
  }

  /**
   * The language is read on every call, so a later change to AndroidUtils.language changes which
   * path is taken.
   */
  public final boolean isComplexScript() {
    return !forWeb &&
           (AndroidUtils.language.equals("hi") ||
            AndroidUtils.language.equals("ar") ||
            AndroidUtils.language.equals("he"));
  }

  @Override
  public int charsWidth(char[] chars, int offset, int length) {
    // The TextPaint returns a float width, which is rounded to the nearest int.
    if (isComplexScript()) {
      return Math.round(getTextPaint().measureText(chars, offset, length));
    }
    return nativeCharsWidth(chars, offset, length);
  }

  public native int nativeCharsWidth(char[] chars, int offset, int length);

  @Override
  public native boolean hasSerifs();

  @Override
  public final String getFamily() {
    // The monospace check comes first, so a monospace font with serifs still reports "monospace".
    if(this.isMonospace()) {
      return "monospace";
    } else if(this.hasSerifs()) {
      return "serif";
    } else {
      return "sans";
    }
  }

  @Override
  public native boolean isMonospace();

  public native boolean initFont(int face, int size, boolean bold, boolean italic, boolean plain);

  @Override
  public native void finalize();
}
