/*
 * Font metrics and style that layout measures text with: heights, spacing, baseline, character and
 * string widths, and family.
 */
package com.opera.mini.generic;

/**
 * A font's measures and style, as the layout code asks for them.
 */
public interface FontAdapter {
  int getHeight();

  int getLineHeight();

  int getExtraSpacing();

  boolean isBold();

  boolean isItalic();

  int charWidth(char character);

  int charsWidth(char[] chars, int offset, int length);

  int stringWidth(String str);

  int getBaselinePosition();

  boolean hasSerifs();

  boolean isMonospace();

  String getFamily();
}
