/*
 * Device facts set once by Browser.onCreate and read elsewhere; until then language is empty and
 * the numbers are zero.
 */
package com.opera.mini.android;

import android.util.DisplayMetrics;

/**
 * Facts about the device, filled by Browser when it starts.
 */
public class AndroidUtils {
  public static String language = "";

  /** Bytes of memory the application may use. */
  public static long memorySize;

  public static int SDK_VERSION;

  /** Heap use in bytes above which old platforms decode no more images. */
  public static long MEMORY_LIMIT;

  public static DisplayMetrics displayMetrics;
}
