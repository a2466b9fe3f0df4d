/*
 * Starts the application. onCreate fills AndroidUtils, builds the VM around one
 * AndroidImageCreator and loads the program from a raw resource. It then makes the
 * AndroidApplication that serves as main document and back handler, sets two fonts, inflates the
 * layout and starts MiniView. Key and trackball events reach MiniView first; low memory asks the
 * application to free memory.
 */
package com.opera.mini.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.LogicalDocument;

import java.io.InputStream;
import java.util.Locale;

/**
 * The start: loads the native library and the VM program, creates the application and shows
 * MiniView.
 */
public class Browser extends Activity {
  public static AndroidApplication instance;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    System.loadLibrary("standin");
    AndroidUtils.displayMetrics = getResources().getDisplayMetrics();
    AndroidUtils.language = Locale.getDefault().getLanguage();
    AndroidUtils.SDK_VERSION = Build.VERSION.SDK_INT;
    // The memory class is in megabytes, so << 20 gives bytes: 64 becomes 67108864.
    AndroidUtils.memorySize = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass() << 20;
    AndroidUtils.MEMORY_LIMIT = Runtime.getRuntime().maxMemory();
    AndroidImageCreator platform = new AndroidImageCreator();
    LogicalDocument.platform = platform;
    LogicalDocument.vm = new BreamVM(platform);
    // The stream is closed either way; any failure stops the activity from starting.
    try (InputStream program = getResources().openRawResource(R.raw.program)) {
      LogicalDocument.vm.loadProgram(program);
    } catch (Throwable t) {
      throw new RuntimeException("The VM program does not load", t);
    }
    instance = new AndroidApplication(null);
    LogicalDocument.mainDocument = instance;
    LogicalDocument.backHandler = instance;
    AndroidNativeImage.fonts = new FontAdapter[] {
        new AndroidFont(0, 0, 10, true), new AndroidFont(0, 1, 10, true) };
    // MiniView.instance is used on the next line, so inflating this layout must set it.
    setContentView(R.layout.main);
    MiniView.instance.start();
  }

  /** Keys and trackball moves go to the focused view, then here: MiniView takes them. */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // super sees only keys MiniView declines, such as volume keys, which keep their system role.
    return MiniView.instance.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return MiniView.instance.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onTrackballEvent(MotionEvent event) {
    return MiniView.instance.onTrackballEvent(event) || super.onTrackballEvent(event);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    instance.freeMemory(true);
  }
}
