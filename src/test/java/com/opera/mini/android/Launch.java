/*
 * A smoke run rather than a behaviour check. It starts Browser, prints the sizes of the screen,
 * viewport, MiniView and surface, then gives the view its surface so the render loop can draw. It
 * waits for a frame and writes it to target/frame.png, failing only if no bitmap ever appears.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.view.View;

import com.opera.mini.generic.LogicalDocument;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric, lets it paint, saves the frame as target/frame.png. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void launch() throws Exception {
    System.out.println("starting Browser");
    // setup runs create, start and resume, so the library, VM and program all load here.
    Robolectric.buildActivity(Browser.class).setup();
    System.out.println("native library loaded, VM created, program loaded");
    System.out.println("running: " + LogicalDocument.running);
    MiniSWView view = (MiniSWView) MiniView.instance.view;
    View surface = view.getView();
    System.out.println("screen " + AndroidUtils.displayMetrics.widthPixels + "x" + AndroidUtils.displayMetrics.heightPixels
        + ", viewport " + MiniView.getViewWidth() + "x" + MiniView.getViewHeight()
        + ", MiniView " + MiniView.instance.getWidth() + "x" + MiniView.instance.getHeight()
        + ", surface " + surface.getWidth() + "x" + surface.getHeight());
    // The host tells the view its surface is ready, as a device does.
    view.surfaceChanged(view.getHolder(), 1, surface.getWidth(), surface.getHeight());
    // Polls up to 50 times at 100 ms, about 5 s, for the render loop's first bitmap.
    for (int i = 0; i < 50 && MiniSWView.getBitmap() == null; i++) {
      Thread.sleep(100);
    }
    // The render loop creates the bitmap before painting and copying into it, so a short extra
    // wait lets the first frame finish.
    Thread.sleep(300);
    Bitmap frame = MiniSWView.getBitmap();
    assertNotNull("no frame painted", frame);
    File png = new File("target/frame.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      frame.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Pixel (0,0) is printed as hex ARGB, a quick view of what was painted.
    System.out.println("frame painted: " + frame.getWidth() + "x" + frame.getHeight()
        + ", pixel (0,0) " + Integer.toHexString(frame.getPixel(0, 0)) + ", saved as " + png);
  }
}
