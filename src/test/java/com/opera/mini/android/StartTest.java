/*
 * Checks start-up end to end: the VM is created and loads and initialises a 40-byte program, the
 * document runs, painting is enabled and the view is as wide as the content area. A surface change
 * then forces a full-view paint, and every seventh pixel in both directions of the resulting frame
 * must be white.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.opera.mini.generic.LogicalDocument;

import org.junit.Test;

public class StartTest extends Started {
  @Test
  public void startsRunsAndPaintsThePage() throws Exception {
    assertTrue(log().containsAll(java.util.List.of("VM created", "loadProgram 40 bytes", "finishInitialization 40")));
    assertTrue(LogicalDocument.running);
    assertTrue(AndroidNativeImage.paintEnabled);
    MiniSWView view = (MiniSWView) MiniView.instance.view;
    assertEquals(browser.getWindow().getDecorView().findViewById(android.R.id.content).getWidth(), view.getWidth());
    view.surfaceChanged(view.getHolder(), 1, view.getWidth(), view.getHeight());
    awaitLog("paint 0,0 " + view.getWidth() + "x" + view.getHeight());
    // The log line comes before the frame is fully copied, so the test waits before reading the
    // bitmap.
    Thread.sleep(200);
    Bitmap frame = MiniSWView.getBitmap();
    assertEquals(view.getHeight(), frame.getHeight());
    for (int y = 0; y < frame.getHeight(); y += 7) {
      for (int x = 0; x < frame.getWidth(); x += 7) {
        assertEquals(0xffffffff, frame.getPixel(x, y));
      }
    }
  }
}
