/*
 * Software-drawn surface that serves as MiniView's MiniViewInterface: repaint requests are merged
 * into one static dirty rectangle and handed to a LogicalDocument running on its own thread. The
 * drawing objects and the dirty fields are static, so every instance shares them, and they are
 * read through the static accessors. Full repaints come from repaint() and surfaceChanged.
 * onSizeChanged queues the new area without waking that thread, then passes the size to
 * MiniView.updateSize. Lifecycle hooks are empty and hasDrawn always returns true.
 */
package com.opera.mini.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.opera.mini.generic.LogicalDocument;

import java.nio.ByteBuffer;

public class MiniSWView
    extends SurfaceView
    implements SurfaceHolder.Callback, MiniViewInterface
{

    private static Bitmap bitmap = null;
    private static AndroidGraphics graphics = null;
    private static AndroidImage image = null;
    private static ByteBuffer buffer = null;
    /**
     * Set under the renderer's lock when a repaint wakes the thread; the dirty fields below hold
     * one pending rectangle, empty while dirtyWidth is zero or less.
     */
    public static boolean repaintPending = false;
    private static Runnable renderer = null;
    public static int dirtyX = 0;
    public static int dirtyY = 0;
    public static int dirtyHeight = 0;
    public static int dirtyWidth = 0;
    public MiniView miniView;
    private SurfaceHolder surfaceHolder;

    public MiniSWView(Context context, MiniView miniview)
    {
        super(context);
        miniView = miniview;
        // Registering as callback is what makes surfaceChanged run, which requests a full repaint.
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        setFocusableInTouchMode(true);
    }

    /**
     * Each static setter returns the value it stored, so a call can be used inline.
     */
    public static int setDirtyWidth(int width)
    {
        dirtyWidth = width;
        return dirtyWidth;
    }

    public static Bitmap setBitmap(Bitmap newBitmap)
    {
        bitmap = newBitmap;
        return newBitmap;
    }

    public static SurfaceHolder getSurfaceHolder(MiniSWView miniswview)
    {
        return miniswview.surfaceHolder;
    }

    public static AndroidGraphics setGraphics(AndroidGraphics androidgraphics)
    {
        graphics = androidgraphics;
        return androidgraphics;
    }

    /**
     * Adds the given rectangle to the pending dirty region, starting the render
     * thread on first use. When wake is set the render thread is notified.
     */
    private void addDirtyRegion(int x, int y, int width, int height, boolean wake)
    {
        // The first call builds a LogicalDocument around this view and starts it on a new thread;
        // that object is then both the lock for the dirty fields and the target of notify.
        if(renderer == null)
        {
            renderer = new LogicalDocument(this, null);
            (new Thread(renderer)).start();
        }
        synchronized(renderer)
        {
            // A positive width means a rectangle is pending, so the two merge into their bounding
            // box. For pending (10,10,20,20) and new (0,5,15,10): right 30, dirtyX 0, dirtyWidth
            // max(15,30)-0 = 30; bottom 30, dirtyY 5, dirtyHeight max(15,30)-5 = 25.
            if(dirtyWidth > 0)
            {
                int right = dirtyX + dirtyWidth;
                dirtyX = Math.min(dirtyX, x);
                dirtyWidth = Math.max(x + width, right) - dirtyX;
                int bottom = dirtyY + dirtyHeight;
                dirtyY = Math.min(dirtyY, y);
                dirtyHeight = Math.max(y + height, bottom) - dirtyY;
            } else
            {
                dirtyX = x;
                dirtyY = y;
                dirtyWidth = width;
                dirtyHeight = height;
            }
            // notify must be called while holding renderer's monitor, hence its place inside the
            // synchronized block; with wake false the area is only queued.
            if(wake)
            {
                repaintPending = true;
                renderer.notify();
            }
        }
    }

    public static AndroidImage getImage()
    {
        return image;
    }

    public static AndroidImage setImage(AndroidImage androidimage)
    {
        image = androidimage;
        return androidimage;
    }

    public static Bitmap getBitmap()
    {
        return bitmap;
    }

    public static ByteBuffer setBuffer(ByteBuffer bytebuffer)
    {
        buffer = bytebuffer;
        return bytebuffer;
    }

    public static ByteBuffer getBuffer()
    {
        return buffer;
    }

    public static AndroidGraphics getGraphics()
    {
        return graphics;
    }

    @Override
    public MiniViewInterface getMiniViewInterface()
    {
        return this;
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean hasDrawn()
    {
        return true;
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
    }

    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        // The whole new area is queued without waking the thread, then MiniView works out the
        // viewport from the new size.
        addDirtyRegion(0, 0, width, height, false);
        miniView.updateSize(width, height, oldWidth, oldHeight);
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void repaint()
    {
        repaint(0, 0, getWidth(), getHeight());
    }

    @Override
    public void repaint(int x, int y, int width, int height)
    {
        addDirtyRegion(x, y, width, height, true);
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
    {
        repaint();
    }

    public void surfaceCreated(SurfaceHolder surfaceholder)
    {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder)
    {
    }

    @Override
    public void syncTextures()
    {
    }

}
