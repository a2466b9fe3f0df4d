/*
 * Links the platform ScaleGestureDetector to the pinch message path, acting as its own listener.
 * Begin, scale and end callbacks become sendPinchEvent calls with codes 47, 48 and 49, focus in
 * pixels and span times 16. onTouchEvent stores the event time before feeding the detector. When
 * only one pointer remains mid-gesture, it forces an end and builds a fresh detector.
 */
package com.opera.mini.android;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;

import com.opera.mini.generic.ImageAdapter;

import java.io.DataInput;

public class ScaleGestureDetectorAdapter extends MultiTouchAdapter implements
        OnScaleGestureListener {

    /**
     * Replaced after a forced end; context is kept so the new detector can be built.
     */
    public ScaleGestureDetector detector;
    public Context context;

    public void onScaleEnd(ScaleGestureDetector detector) {
        sendPinchEvent(49, detector);
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        sendPinchEvent(47, detector);
        return true;
    }

    public boolean onScale(ScaleGestureDetector detector) {
        sendPinchEvent(48, detector);
        return true;
    }

    public ScaleGestureDetectorAdapter(Context context) {
        this.context = context;
        detector = new ScaleGestureDetector(context, this);
    }

    private void sendPinchEvent(int msgType, ScaleGestureDetector detector) {
        // Multiplying by 16 keeps four fractional bits of the span; for example 100.5 becomes
        // 1608.
        sendPinchEvent(msgType, (int)detector.getFocusX(), (int)detector.getFocusY(),
            (int)(detector.getCurrentSpan() * 16));
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Stored before the detector runs so its callbacks push this event's time.
        lastTouchEvent = (int) event.getEventTime();

        int pointerCount = event.getPointerCount();

        detector.onTouchEvent(event);
        // When fingers are lifted, the pointer counts changes to < 2, thus
        // pinch ends.
        if (detector.isInProgress()) {
            // Sends the end message itself and drops the old detector's state so the next pinch
            // starts cleanly.
            if (pointerCount == 1) {
                onScaleEnd(detector);
                detector = new ScaleGestureDetector(context, this);
            }
        }

        // But we don't care about single-touch events.
        if (pointerCount > 1) {
            return true;
        }

        return false;
    }

    // Image and stream operations are not provided by this adapter.
    public int getOffset() {
        throw new AbstractMethodError();
    }

    public byte getType() {
        throw new AbstractMethodError();
    }

    public int read(DataInput in, int version) {
        throw new AbstractMethodError();
    }

    public ImageAdapter createRGBImage(int [] rgb, int width, int height, boolean hasAlpha, boolean processAlpha) {
        throw new AbstractMethodError();
    }

    public ImageAdapter createImage(int width, int height) {
        throw new AbstractMethodError();
    }

    public ImageAdapter nativeDecodeImage(byte [] data, int offset, int length, boolean processAlpha) {
        throw new AbstractMethodError();
    }
}
