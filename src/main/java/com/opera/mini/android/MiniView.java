/*
 * Hosts MiniSWView as the active drawing view and turns Android key, touch and trackball events
 * into calls on LogicalDocument.program: prepareCall, then arguments pushed on LogicalDocument.vm
 * in a fixed order, then invoke with a numeric entry. Input is dropped while
 * LogicalDocument.running is false, and key-up, touch and trackball values are recorded through
 * AndroidNativeImage before that check. updateSize, reached from MiniSWView on size changes, keeps
 * static per-orientation viewport sizes read by getViewWidth and getViewHeight, tells Browser when
 * they change, and feeds setState.
 */
package com.opera.mini.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.mini.generic.LogicalDocument;

public class MiniView extends FrameLayout
{

    public static MiniView instance;
    private boolean initialized;
    public int state;
    /**
     * Read when the class loads, then refreshed at the end of each updateSize so a switch out of
     * the special layout can be spotted.
     */
    private static boolean lastSpecialLayout = LogicalDocument.isSpecialLayout();
    /**
     * Longer and shorter display side in pixels, read once on the first updateSize call and
     * compared with the width to tell portrait from landscape.
     */
    private static int screenMax;
    private static int screenMin;
    private static int orientation;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Largest sizes remembered for each orientation; viewWidth and viewHeight take whichever pair
     * matches the current orientation.
     */
    private static int landscapeHeight;
    private static int landscapeWidth;
    private static int portraitHeight;
    private static int portraitWidth;
    public MiniViewInterface view;
    public MiniViewInterface activeView;
    public boolean measured;
    private boolean started;
    private MultiTouchAdapter multiTouch;
    private TrackballAxis xAxis;
    private TrackballAxis yAxis;
    /**
     * Pixels between the view's bottom and the screen edge, measured in one orientation and used
     * to estimate the height the first time the other appears.
     */
    private int bottomOffset;
    private boolean topSeen;
    private boolean landscapeSeen;

    /**
     * Turns trackball deltas into scroll amounts, speeding up while moves keep
     * coming quickly in the same direction.
     */
    private static class TrackballAxis
    {
        private float lastDelta;
        private long lastEvent;
        private int ratio;
        private float velocity;

        TrackballAxis(int ratio)
        {
            this.ratio = ratio;
            velocity = 1.0F;
        }

        public int collect(float delta)
        {
            if(delta == 0.0F)
                return 0;
            long now = System.currentTimeMillis();
            long elapsed = now - lastEvent;
            float abs = Math.abs(delta);
            // A gap over 1500 ms or a sign change resets velocity to 1; the first call always
            // resets, since lastEvent starts at 0. Otherwise an equal or larger delta adds
            // abs*ratio/elapsed and a smaller one subtracts it, floored at 1. With ratio 80, last
            // delta 1, delta 2 after 100 ms: velocity 1 + 160/100 = 2.6 and the result is (int)5.2
            // = 5.
            if(elapsed > 1500L || delta * lastDelta < 0.0F)
                velocity = 1.0F;
            else
            if(abs >= Math.abs(lastDelta))
            {
                velocity += (abs * ratio) / elapsed;
            } else
            {
                velocity -= (abs * ratio) / elapsed;
                velocity = Math.max(velocity, 1.0F);
            }
            lastEvent = now;
            lastDelta = delta;
            return (int)(velocity * delta);
        }
    }

    public MiniView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        instance = this;
        multiTouch = MultiTouchAdapter.create(getContext());
        // The horizontal axis gets the larger ratio, so it speeds up faster than the vertical one.
        xAxis = new TrackballAxis(80);
        yAxis = new TrackballAxis(65);
        view = new MiniSWView(context, this);
        addView(view.getView());
        view.getView().setVisibility(View.GONE);
        view.getView().setVisibility(View.VISIBLE);
        activeView = view;
    }

    public static int getViewWidth()
    {
        return viewWidth;
    }

    public static int getViewHeight()
    {
        return viewHeight;
    }

    private static void requestSyncTextures()
    {
        instance.activeView.syncTextures();
    }

    /**
     * D-pad, enter, back, search, menu and delete get fixed codes; those cases are matched before
     * isPrintingKey, other printing keys map to their Unicode character and the rest pass through
     * as the Android key code.
     */
    private int mapKeyCode(int keyCode, KeyEvent keyevent)
    {
        switch(keyCode)
        {
        default:
            if(keyevent.isPrintingKey())
                return keyevent.getUnicodeChar();
            else
                return keyCode;

        case KeyEvent.KEYCODE_DPAD_LEFT:
            return 2;

        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return 5;

        case KeyEvent.KEYCODE_DPAD_UP:
            return 1;

        case KeyEvent.KEYCODE_DPAD_DOWN:
            return 6;

        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            return 8;

        case KeyEvent.KEYCODE_BACK:
            return -5;

        case KeyEvent.KEYCODE_SEARCH:
            return -13;

        case KeyEvent.KEYCODE_MENU:
            return -11;

        case KeyEvent.KEYCODE_DEL:
            return -6;
        }
    }

    private char[] getKeyChars(KeyEvent keyevent)
    {
        // Non-printing keys give an empty array, so String.valueOf of it is the empty string in
        // onKeyDown.
        if(keyevent.isPrintingKey())
            return (new char[] {
                (char)keyevent.getUnicodeChar()
            });
        else
            return new char[0];
    }

    /** Keys left to the system, such as volume, camera and media keys. */
    private static boolean isSystemKey(int keyCode)
    {
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_FOCUS:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_STOP:
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        case KeyEvent.KEYCODE_ALT_LEFT:
        case KeyEvent.KEYCODE_ALT_RIGHT:
        case KeyEvent.KEYCODE_SHIFT_LEFT:
        case KeyEvent.KEYCODE_SHIFT_RIGHT:
            return true;

        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_CAMERA:
            return true;
        }
        return false;
    }

    public final void start()
    {
        if(!started)
        {
            started = true;
            Browser.instance.onViewStarted();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyevent)
    {
        // Returning false when the program is not running, or for system keys, leaves the key to
        // Android.
        if(!LogicalDocument.running || isSystemKey(keyCode))
            return false;
        // Held center and menu keys are swallowed after the first press, so each fires once.
        if((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MENU) && keyevent.getRepeatCount() > 0)
            return true;
        if(keyCode == KeyEvent.KEYCODE_BACK && LogicalDocument.backHandler != null)
        {
            LogicalDocument.backHandler.backPressed = true;
        }
        // The pushes after prepareCall are the arguments of call 42 in order: mapped code, 0, raw
        // key code, a direction, the typed character, event time narrowed to int, and the
        // character upper-cased.
        int code = mapKeyCode(keyCode, keyevent);
        LogicalDocument.program.prepareCall();
        LogicalDocument.vm.ipush(code);
        LogicalDocument.vm.ipush(0);
        LogicalDocument.vm.ipush(keyCode);
        int direction;
        // Only four mapped codes give a direction; for example a mapped code of 52 pushes 9, any
        // other code pushes 0.
        switch(code)
        {
        default:
            direction = 0;
            break;

        case 52:
            direction = 9;
            break;

        case 54:
            direction = 10;
            break;

        case 56:
            direction = 8;
            break;

        case 50:
            direction = 7;
            break;
        }
        LogicalDocument.vm.ipush(direction);
        LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(String.valueOf(getKeyChars(keyevent))));
        LogicalDocument.vm.ipush((int)keyevent.getEventTime());
        LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(String.valueOf(getKeyChars(keyevent)).toUpperCase()));
        LogicalDocument.program.invoke(42);
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent keyevent)
    {
        // The key is recorded before the running check, so it is logged even when the event goes
        // to the system.
        AndroidNativeImage.beginRecord();
        AndroidNativeImage.recordInt(keyCode);
        AndroidNativeImage.endRecord(8);
        if(!LogicalDocument.running || isSystemKey(keyCode))
        {
            return false;
        } else
        {
            // Call 43 takes mapped code, raw key code and event time; unlike key down, repeats are
            // not filtered here.
            LogicalDocument.program.prepareCall();
            LogicalDocument.vm.ipush(mapKeyCode(keyCode, keyevent));
            LogicalDocument.vm.ipush(keyCode);
            LogicalDocument.vm.ipush((int)keyevent.getEventTime());
            LogicalDocument.program.invoke(43);
            return true;
        }
    }

    /**
     * Remembers the largest size seen in each orientation and tells the browser
     * when the usable viewport changes.
     */
    public final void updateSize(int width, int height, int oldWidth, int oldHeight)
    {
        // Any exception or error inside is caught and dropped, so a failure partway leaves the
        // static sizes as far as they got and initialized unset.
        try
        {
            if(!initialized)
            {
                screenMax = Math.max(AndroidUtils.displayMetrics.widthPixels, AndroidUtils.displayMetrics.heightPixels);
                screenMin = Math.min(AndroidUtils.displayMetrics.widthPixels, AndroidUtils.displayMetrics.heightPixels);
            }
            // Remembered sizes are cleared when the special layout was just left, when the main
            // document asks for it, or when, outside the special layout, the old size filled the
            // whole screen in either orientation.
            if(lastSpecialLayout && !LogicalDocument.isSpecialLayout() || ((LogicalDocument) LogicalDocument.mainDocument).needsSizeReset() || !LogicalDocument.isSpecialLayout() && screenMax == Math.max(oldWidth, oldHeight) && screenMin == Math.min(oldWidth, oldHeight))
            {
                viewWidth = 0;
                viewHeight = 0;
                landscapeHeight = 0;
                landscapeWidth = 0;
                portraitHeight = 0;
                portraitWidth = 0;
                topSeen = false;
                landscapeSeen = false;
            }
            boolean changed;
            // A width equal to the short side means portrait (1), the long side landscape (2); any
            // other width falls back to the document's landscape preference.
            if(width == screenMin)
            {
                orientation = 1;
            } else
            if(width == screenMax)
            {
                orientation = 2;
            } else
            {
                if(((LogicalDocument) LogicalDocument.mainDocument).prefersLandscape())
                    orientation = 2;
                else
                    orientation = 1;
            }
            if(orientation == 1)
            {
                // The first portrait pass after a landscape one, once measured, estimates height
                // as screen minus top minus the landscape bottom offset. Sizes then only grow, and
                // height is capped at screenMax - top. With screenMax 800, top 50, height 700:
                // portraitHeight 700, bottomOffset 800 - 750 = 50, cap 750 keeps 700.
                if(!topSeen && landscapeSeen && measured)
                    portraitHeight = screenMax - getTop() - bottomOffset;
                topSeen = true;
                portraitWidth = Math.max(width, portraitWidth);
                portraitHeight = Math.max(height, portraitHeight);
                bottomOffset = screenMax - (portraitHeight + getTop());
                portraitHeight = Math.min(portraitHeight, screenMax - getTop());
                if(viewWidth != portraitWidth || viewHeight != portraitHeight)
                {
                    viewWidth = portraitWidth;
                    viewHeight = portraitHeight;
                    changed = true;
                } else
                {
                    changed = false;
                }
            } else
            if(orientation == 2)
            {
                // Mirror of the portrait branch against screenMin; continuing the example with
                // screenMin 480, the first landscape estimate is 480 - 50 - 50 = 380 before taking
                // the max with the reported height.
                if(!landscapeSeen && topSeen && measured)
                    landscapeHeight = screenMin - getTop() - bottomOffset;
                landscapeSeen = true;
                landscapeWidth = Math.max(width, landscapeWidth);
                landscapeHeight = Math.max(height, landscapeHeight);
                bottomOffset = screenMin - (landscapeHeight + getTop());
                landscapeHeight = Math.min(landscapeHeight, screenMin - getTop());
                if(viewWidth != landscapeWidth || viewHeight != landscapeHeight)
                {
                    viewWidth = landscapeWidth;
                    viewHeight = landscapeHeight;
                    changed = true;
                } else
                {
                    changed = false;
                }
            } else
            {
                changed = false;
            }
            lastSpecialLayout = LogicalDocument.isSpecialLayout();
            // A viewport the size of the full screen outside the special layout is not reported as
            // a change.
            if(screenMin == Math.min(viewWidth, viewHeight) && screenMax == Math.max(viewWidth, viewHeight) && !lastSpecialLayout)
                changed = false;
            if(changed && LogicalDocument.running)
                Browser.instance.onViewportChanged();
            // After the first call, state becomes the gap between the remembered height and the
            // current one, e.g. 700 remembered and 400 now gives 300.
            if(initialized)
                setState(viewHeight - height);
            initialized = true;
        }
        catch(Throwable throwable)
        {
        }
    }

    public boolean onTouchEvent(MotionEvent motionevent)
    {
        int x = (int)motionevent.getX();
        int y = (int)motionevent.getY();
        // Coordinates are recorded before the running check, so touches are logged even while the
        // program is stopped.
        AndroidNativeImage.beginRecord();
        AndroidNativeImage.recordInt(x);
        AndroidNativeImage.recordInt(y);
        AndroidNativeImage.endRecord(2);
        if(!LogicalDocument.running)
            return true;
        // The multi-touch adapter, when present, sees the event first, and a true return from it
        // ends handling.
        if(multiTouch != null && multiTouch.onTouchEvent(motionevent))
            return true;
        int eventType;
        // Down, up and move become calls 44, 45 and 46; cancel and outside are consumed without a
        // call, and any other action returns false.
        switch(motionevent.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            eventType = 44;
            break;

        case MotionEvent.ACTION_UP:
            eventType = 45;
            break;

        case MotionEvent.ACTION_MOVE:
            eventType = 46;
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            eventType = -1;
            break;

        default:
            return false;
        }
        if(eventType != -1)
        {
            LogicalDocument.program.prepareCall();
            LogicalDocument.vm.ipush(x);
            LogicalDocument.vm.ipush(y);
            LogicalDocument.vm.ipush((int)motionevent.getEventTime());
            LogicalDocument.vm.ipush(0);
            LogicalDocument.program.invoke(eventType);
        }
        return true;
    }

    public boolean onTrackballEvent(MotionEvent motionevent)
    {
        // Both axes are fed on every event, even when not running, so their timing state stays
        // current; each motion value is scaled by its precision first.
        int dx = xAxis.collect(motionevent.getX() * motionevent.getXPrecision());
        int dy = yAxis.collect(motionevent.getY() * motionevent.getYPrecision());
        AndroidNativeImage.beginRecord();
        AndroidNativeImage.recordInt(dx);
        AndroidNativeImage.recordInt(dy);
        AndroidNativeImage.endRecord(2);
        if(!LogicalDocument.running)
            return true;
        // Down and up are not forwarded, and returning false leaves them to the system.
        if(motionevent.getAction() == MotionEvent.ACTION_DOWN || motionevent.getAction() == MotionEvent.ACTION_UP)
            return false;
        // Call 50 takes dx, dy, the full long event time wrapped as an object, and the constant 4.
        LogicalDocument.program.prepareCall();
        LogicalDocument.vm.ipush(dx);
        LogicalDocument.vm.ipush(dy);
        LogicalDocument.vm.apush(LogicalDocument.vm.wrapLong(motionevent.getEventTime()));
        LogicalDocument.vm.ipush(4);
        LogicalDocument.program.invoke(50);
        return true;
    }

    public final void pause()
    {
        activeView.onPause();
    }

    public final void repaint(int x, int y, int width, int height)
    {
        activeView.repaint(x, y, width, height);
    }

    public final void repaintAll()
    {
        activeView.repaint();
    }

    public final void resume()
    {
        activeView.onResume();
    }

    /**
     * State is stored even when the program is not running, but call 20 is made only on a real
     * change while it runs.
     */
    public final void setState(int newState)
    {
        if(state != newState)
        {
            state = newState;
            if(LogicalDocument.running)
            {
                LogicalDocument.program.prepareCall();
                LogicalDocument.program.invoke(20);
            }
        }
    }

}
