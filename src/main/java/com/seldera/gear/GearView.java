/*
 * A SurfaceView that hosts one shared GameLoop, kept in the static s_loop. The loop is created and
 * started on the first surface creation, fed new sizes on surface changes, and allowed or barred
 * from rendering as the surface appears and goes away. Touch positions are flattened into float
 * arrays and passed to the loop. The static s_needsOSK decides whether the view reports itself as
 * a text editor, and MyInputConnection serves text input.
 */
package com.seldera.gear;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * View the "native" is attached to
 */
public class GearView extends SurfaceView implements SurfaceHolder.Callback
{
    public GearView(Context context)
    {
        super(context);

        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        getHolder().setFormat(PixelFormat.RGBA_8888);

        // ensure we get key events
        setId(1337);
        setFocusable(true);
        setFocusableInTouchMode(true);

    }

    // Needed for OSK
    private static boolean s_needsOSK = true;
    /**
     * Static, so it applies to every GearView at once; onCheckIsTextEditor reads it.
     */
    public static void setNeedsOSK( boolean value )
    {
        s_needsOSK = value;
    }

    // implement methods in the surface callback interface

    // called when the surface changes size (which happens at least once, when surface is created)
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
    {
        // Update screen size
        if ( s_loop != null )
        {
            // Sizes that arrive before any loop exists are dropped.
            s_loop.SetSize(width, height);
        }
    }

    public void surfaceCreated( SurfaceHolder holder )
    {
        System.out.println("surfaceCreated");
        // Since s_loop is static and never reset here, later surfaces only re-enable rendering on
        // the existing loop instead of starting a second one, and the loop is built from the first
        // holder only.
        if ( s_loop == null )
        {
            s_loop = new GameLoop( holder );
            s_loop.start();
        }
        s_loop.CanRender(true);
    }

    public void surfaceDestroyed( SurfaceHolder holder )
    {
        System.out.println("surfaceDestroyed");
        if ( null != s_loop )
        {
            // Wait until rendering is done before the surface goes away
            while( s_loop.m_InsideRender.get() )
            {
                try
                {
                    Thread.sleep(10);
                }
                catch(InterruptedException ite)
                {
                }
            }
            System.out.println(" s_loop.CanRender(false)");
            s_loop.CanRender(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // With no loop yet, the event gets the default handling.
        if ( s_loop == null  )
        {
            return super.onTouchEvent(event);
        }
        float[] touchData;
        int action = event.getActionMasked();
        switch ( action )
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Pointers at (10,20) and (30,40) give [10,20,30,40].
                touchData = new float[2 * event.getPointerCount()];
                for (int i = 0; i < event.getPointerCount(); i++)
                {
                    touchData[2 * i + 0] = event.getX(i);
                    touchData[2 * i + 1] = event.getY(i);
                }
                s_loop.nativeUpdateTouchData(touchData);
                break;
            case MotionEvent.ACTION_UP:
                // The empty array signals that no pointers remain. Other actions send nothing but
                // are still consumed by returning true.
                touchData = new float[0];
                s_loop.nativeUpdateTouchData(touchData);
            default:
                break;
        }
        return true;
    }
    public boolean onCheckIsTextEditor()
    {
        return s_needsOSK;
    }
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        return new MyInputConnection(this, false);
    }
    /**
     * Public and static, shared by all GearView instances; only surfaceCreated assigns it.
     */
    public static GameLoop s_loop;
}
