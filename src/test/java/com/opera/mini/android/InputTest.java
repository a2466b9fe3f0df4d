/*
 * Drives input through the started Browser under Robolectric and checks what lands on the VM's
 * stacks and which entries it is invoked with. It uses browser, vm, controller and the helpers
 * ints, entries, log and awaitLog from Started. Keys go through dispatchKeyEvent, so the
 * activity's routing to MiniView is covered as well. Touches, trackball moves and pinches go
 * straight to MiniView. It also checks the records in AndroidNativeImage, that turning the device
 * keeps the same activity, view and VM, and the multitap settings chosen by inputMethod.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.opera.mini.generic.LogicalDocument;

import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InputTest extends Started {
  private static KeyEvent key(int action, int code, int repeat) {
    // Every key has down time 1000 and event time 1234, which is why each pushed time reads 1234;
    // repeat is the repeat count.
    return new KeyEvent(1000, 1234, action, code, repeat);
  }

  /** Keys come in through the Activity, as the device delivers them. */
  private boolean press(int code) {
    return browser.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, 0));
  }

  private boolean release(int code) {
    return browser.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code, 0));
  }

  /** Pops what onKeyDown pushed: mapped code, 0, key code, direction, time, and the two strings. */
  private String keyDown() {
    // For Q this gives 113, 0, 45, 0, then q, Q and 1234.
    String upper = vm.loadString(vm.apop());
    int time = vm.ipop();
    String chars = vm.loadString(vm.apop());
    int[] codes = ints(4);
    return codes[0] + " " + codes[1] + " " + codes[2] + " " + codes[3] + " " + chars + " " + upper + " " + time;
  }

  @Test
  public void theActivityHandsKeysTrackballAndTouchesToTheVm() throws Exception {
    LogicalDocument.backHandler.backPressed = false;
    // Q maps to 113, which is 'q', with Android key code 45; its release pushes only the mapped
    // code, the key code and the time.
    assertTrue(press(KeyEvent.KEYCODE_Q));
    assertEquals("113 0 45 0 q Q 1234", keyDown());
    assertTrue(release(KeyEvent.KEYCODE_Q));
    assertArrayEquals(new int[] {113, 45, 1234}, ints(3));
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    assertEquals("6 0 20 0   1234", keyDown());
    release(KeyEvent.KEYCODE_DPAD_DOWN);
    assertArrayEquals(new int[] {6, 20, 1234}, ints(3));
    // Back maps to -5 and also sets backPressed on the back handler without finishing the
    // activity.
    press(KeyEvent.KEYCODE_BACK);
    assertTrue(LogicalDocument.backHandler.backPressed);
    assertEquals("-5 0 4 0   1234", keyDown());
    release(KeyEvent.KEYCODE_BACK);
    assertArrayEquals(new int[] {-5, 4, 1234}, ints(3));
    assertFalse(browser.isFinishing());
    // Volume keys are declined and return false, yet the release is still recorded as type 8 with
    // the key code.
    assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
    assertFalse(release(KeyEvent.KEYCODE_VOLUME_UP));
    int[] last = (int[]) AndroidNativeImage.records.lastElement();
    assertArrayEquals(new int[] {8, KeyEvent.KEYCODE_VOLUME_UP}, last);
    assertTrue(browser.dispatchTrackballEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_MOVE, 1, 0, 0)));
    assertTrue(browser.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_DOWN, 10, 100, 0)));
    assertTrue(browser.dispatchTouchEvent(MotionEvent.obtain(0, 410, MotionEvent.ACTION_UP, 10, 100, 0)));
    // One 42 and 43 pair per key press and release, 50 for the trackball move, and 44 then 45 for
    // touch down and up; the volume key adds none.
    assertEquals(List.of(42, 43, 42, 43, 42, 43, 50, 44, 45), entries());
  }

  @Test
  public void keyRules() throws Exception {
    press(KeyEvent.KEYCODE_4);
    // Digit 4 maps to 52, which is '4', with key code 11, and both strings are 4.
    assertEquals("52 0 11 9 4 4 1234", keyDown());
    int[][] mapped = {{KeyEvent.KEYCODE_DPAD_UP, 1}, {KeyEvent.KEYCODE_DPAD_RIGHT, 5},
        {KeyEvent.KEYCODE_DPAD_DOWN, 6}, {KeyEvent.KEYCODE_DPAD_CENTER, 8}, {KeyEvent.KEYCODE_ENTER, 8},
        {KeyEvent.KEYCODE_SEARCH, -13}, {KeyEvent.KEYCODE_MENU, -11}, {KeyEvent.KEYCODE_DEL, -6}};
    for (int[] m : mapped) {
      release(m[0]);
      assertEquals(m[1], ints(3)[0]);
    }
    int before = entries().size();
    // Repeated presses with repeat 1 and 2 are still consumed but add no entry, as the size check
    // below shows.
    assertTrue(MiniView.instance.onKeyDown(23, key(KeyEvent.ACTION_DOWN, 23, 1)));
    assertTrue(MiniView.instance.onKeyDown(82, key(KeyEvent.ACTION_DOWN, 82, 2)));
    // Volume up and down, camera, headset hook, media play/pause and fast forward are left to the
    // system.
    for (int system : new int[] {24, 25, 27, 79, 85, 90}) {
      assertFalse(press(system));
    }
    // While running is false, keys return false and touches are consumed with no entry; the B
    // release is still recorded, second to last because the touch after it adds a record too.
    LogicalDocument.running = false;
    assertFalse(press(KeyEvent.KEYCODE_A));
    assertFalse(release(KeyEvent.KEYCODE_B));
    assertTrue(MiniView.instance.onTouchEvent(MotionEvent.obtain(0, 5, 0, 1, 2, 0)));
    LogicalDocument.running = true;
    assertEquals(before, entries().size());
    assertArrayEquals(new int[] {8, KeyEvent.KEYCODE_B}, (int[]) AndroidNativeImage.records.elementAt(AndroidNativeImage.records.size() - 2));
  }

  @Test
  public void touchesBecomeEvents() throws Exception {
    MiniView view = MiniView.instance;
    assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, 10, 20, 0)));
    // Down, move and up each push x, y, time and 0.
    assertArrayEquals(new int[] {10, 20, 100, 0}, ints(4));
    assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_MOVE, 15, 25, 0)));
    assertArrayEquals(new int[] {15, 25, 110, 0}, ints(4));
    assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, 16, 26, 0)));
    assertArrayEquals(new int[] {16, 26, 120, 0}, ints(4));
    assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 130, MotionEvent.ACTION_CANCEL, 1, 1, 0)));
    assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 140, MotionEvent.ACTION_OUTSIDE, 1, 1, 0)));
    // Down gives 44, move 46 and up 45; cancel and outside add no entry, but since the up's record
    // {2, 16, 26} is third from last, both still add a record.
    assertEquals(List.of(44, 46, 45), entries());
    assertArrayEquals(new int[] {2, 16, 26}, (int[]) AndroidNativeImage.records.elementAt(AndroidNativeImage.records.size() - 3));
  }

  @Test
  public void trackballSpeedsUpQuickMoves() throws Exception {
    MiniView view = MiniView.instance;
    assertTrue(view.onTrackballEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_MOVE, 1, 0, 0)));
    int time = 300;
    // A move pushes 4, the time as a VM long, then the x and y steps.
    assertEquals(4, vm.ipop());
    assertEquals(time, vm.loadLong(vm.apop()));
    int[] first = ints(2);
    Thread.sleep(20);
    view.onTrackballEvent(MotionEvent.obtain(0, 320, MotionEvent.ACTION_MOVE, 1, 0, 0));
    vm.ipop();
    vm.apop();
    int[] second = ints(2);
    assertArrayEquals(new int[] {1, 0}, first);
    // A second move in the same direction 20 ms later gets a larger x step than the first move's
    // 1.
    assertTrue(second[0] > first[0]);
    Thread.sleep(20);
    // a change of direction starts slow again
    view.onTrackballEvent(MotionEvent.obtain(0, 340, MotionEvent.ACTION_MOVE, -1, 0, 0));
    vm.ipop();
    vm.apop();
    assertArrayEquals(new int[] {-1, 0}, ints(2));
    // A trackball press is declined; each of the three moves adds entry 50.
    assertFalse(view.onTrackballEvent(MotionEvent.obtain(0, 350, MotionEvent.ACTION_DOWN, 0, 0, 0)));
    assertEquals(List.of(50, 50, 50), entries());
  }

  private static MotionEvent fingers(int action, long time, float... xy) {
    // Pointer ids run from 0 to n - 1, each placed at the next x, y pair.
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    return MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void pinchSendsScaleEvents() throws Exception {
    MiniView view = MiniView.instance;
    view.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 10, 100, 100));
    ints(4);
    // Pointer-down for the pointer at index 1, encoded in the action's index bits.
    int pointerDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    assertTrue(view.onTouchEvent(fingers(pointerDown, 20, 100, 100, 200, 100)));
    for (int i = 1; i <= 5; i++) {
      // Each move widens the gap between the fingers by 40, from 100 to 300 after five moves.
      assertTrue(view.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 20 + 10 * i, 100 - 20 * i, 100, 200 + 20 * i, 100)));
    }
    int pointerUp = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    view.onTouchEvent(fingers(pointerUp, 100, 0, 100, 300, 100));
    List<Integer> entries = entries();
    // The first finger's 44 comes first, then 47, with 48 during the moves and 49 last; the last
    // four ints end with 100, the pointer-up time.
    assertEquals(44, (int) entries.get(0));
    assertEquals(47, (int) entries.get(1));
    assertTrue(entries.contains(48));
    assertEquals(49, (int) entries.get(entries.size() - 1));
    int[] end = ints(4);
    assertEquals(100, end[3]);
    assertTrue(MultiTouchAdapter.create(browser) instanceof ScaleGestureDetectorAdapter);
  }

  /** Turns the device as Robolectric does, then lets a layout pass run. */
  private void turn(String orientation) {
    RuntimeEnvironment.setQualifiers(orientation);
    controller.configurationChange();
    // Idling the main looper runs the layout pass queued by the change.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void turningKeepsTheAppAndResizesItsView() throws Exception {
    MiniView miniView = MiniView.instance;
    MiniSWView view = (MiniSWView) miniView.view;
    turn("+land");
    assertSame(browser, controller.get());
    assertSame(miniView, MiniView.instance);
    // The VM is still created exactly once, so turning rebuilds neither the activity nor the VM.
    assertEquals(1, Collections.frequency(log(), "VM created"));
    assertEquals("470x264", MiniView.getViewWidth() + "x" + MiniView.getViewHeight());
    // onViewportChanged repaints the view at its new size
    awaitLog("paint 0,0 470x264");
    assertEquals(470, MiniSWView.getBitmap().getWidth());
    // a smaller height keeps the viewport and tells the VM the difference
    view.onSizeChanged(470, 214, 470, 264);
    assertEquals(264, MiniView.getViewHeight());
    assertEquals(50, miniView.state);
    assertEquals(List.of(20), entries());
    // back to portrait: the sizes seen there come back
    turn("+port");
    // Portrait brings back 320x414 and state 0, with a second event 20.
    assertEquals("320x414", MiniView.getViewWidth() + "x" + MiniView.getViewHeight());
    assertEquals(0, miniView.state);
    assertEquals(List.of(20, 20), entries());
  }

  @Test
  public void multitapFollowsTheInputMethod() {
    // -3 selects the VM key map with # as the shift key; 2 turns it off, with * as shift and 0 as
    // space.
    AndroidNativeImage.inputMethod = -3;
    assertTrue(MultiTouchAdapter.useBreamKeymap());
    assertEquals('#', MultiTouchAdapter.getMultitapShiftKey());
    AndroidNativeImage.inputMethod = 2;
    assertFalse(MultiTouchAdapter.useBreamKeymap());
    assertEquals('*', MultiTouchAdapter.getMultitapShiftKey());
    assertEquals('0', MultiTouchAdapter.getMultitapSpaceKey());
  }
}
