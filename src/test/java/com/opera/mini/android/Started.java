/*
 * Base for the Robolectric tests: before each test it starts Browser through an ActivityController
 * and keeps the VM, the application and the activity in fields. The VM writes one line per action
 * to a fresh temporary file, whose path is passed in the standin.log property; log(), entries()
 * and awaitLog() read that file back. within() runs code that might hang on a daemon thread with a
 * ten-second limit.
 */
package com.opera.mini.android;

import static org.junit.Assert.fail;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.generic.LogicalDocument;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each test starts Browser as the app does; the VM stand-in logs what it runs to a file. */
@RunWith(RobolectricTestRunner.class)
public abstract class Started {
  protected ActivityController<Browser> controller;
  protected Browser browser;
  protected BreamVM vm;
  protected AndroidApplication app;
  private File log;

  @Before
  public void startBrowser() throws Exception {
    // A new file per test, so log() and entries() see only this test's lines.
    log = File.createTempFile("standin", ".log");
    System.setProperty("standin.log", log.getPath());
    AndroidUtils.language = "en";
    // Each test starts the app anew, but the render thread is static: it would go on painting the first test's view.
    Field renderer = MiniSWView.class.getDeclaredField("renderer");
    renderer.setAccessible(true);
    renderer.set(null, null);
    // setup() runs the activity through create, start and resume, as the app's own launch does.
    controller = Robolectric.buildActivity(Browser.class).setup();
    browser = controller.get();
    vm = LogicalDocument.vm;
    app = Browser.instance;
  }

  /** The VM stand-in's lines so far. */
  protected List<String> log() throws Exception {
    return Files.readAllLines(log.toPath());
  }

  /** The entries the VM ran so far, as "invokeEntry n" lines give them. */
  protected List<Integer> entries() throws Exception {
    List<Integer> entries = new ArrayList<>();
    for (String line : log()) {
      if (line.startsWith("invokeEntry ")) {
        entries.add(Integer.valueOf(line.substring(12)));
      }
    }
    return entries;
  }

  /**
   * Polls 100 times at 50 ms, about five seconds, and fails with the whole log so the missing line
   * can be compared with what ran.
   */
  protected void awaitLog(String line) throws Exception {
    for (int i = 0; i < 100; i++) {
      if (log().contains(line)) {
        return;
      }
      Thread.sleep(50);
    }
    fail("the VM never logged " + line + ": " + log());
  }

  /**
   * Lets lambdas throw checked exceptions and errors, which Callable would not allow.
   */
  protected interface Work<T> {
    T run() throws Throwable;
  }

  /** Runs work on a daemon thread: a fault that loops forever fails the test instead of hanging it. */
  protected static <T> T within(Work<T> work) throws Exception {
    FutureTask<T> task = new FutureTask<>(() -> {
      try {
        return work.run();
      } catch (Throwable t) {
        // Wrapped so that get() reports any throwable, errors included, as an ExecutionException.
        throw new Exception(t);
      }
    });
    Thread thread = new Thread(task);
    // A daemon thread still stuck after the timeout cannot keep the test JVM alive.
    thread.setDaemon(true);
    thread.start();
    // get() throws TimeoutException after ten seconds instead of waiting for ever.
    return task.get(10, TimeUnit.SECONDS);
  }

  /** Pops n ints, giving them in the order they were pushed. */
  protected int[] ints(int n) {
    int[] values = new int[n];
    // Fills from the end, since the first ipop returns the last value pushed.
    for (int i = n - 1; i >= 0; i--) {
      values[i] = vm.ipop();
    }
    return values;
  }

  protected static int pixel(AndroidImage image, int x, int y) {
    // Four bytes per pixel in row-major order, read little-endian: (2,1) in an image 8 wide starts
    // at byte (1 × 8 + 2) × 4 = 40.
    return image.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN).getInt((y * image.getWidth() + x) * 4);
  }
}
