package com.dalsavel.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DalsavelView extends GLSurfaceView
{
    private String TAG = "DalsavelView";
    
    private DalsavelActivity dalsavelActivity;

    public void setDalsavelActivity(DalsavelActivity dalsavelActivity) 
    {
		this.dalsavelActivity = dalsavelActivity;
	}

	public DalsavelView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        // The renderer runs on its own GL thread and calls native code through dalsavelActivity.
        setRenderer(new DalsavelRenderer());
        // Focus lets the view receive key events.
        requestFocus();
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        // The masked action and the action index keep each finger of a multi-touch gesture apart.
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int pointerID = event.getPointerId(actionIndex);

        if(action == MotionEvent.ACTION_MOVE)
        {
            // A move reports every pointer, so each one is sent with its own id.
            for(int i = 0; i < event.getPointerCount(); ++i)
            {
                pointerID = event.getPointerId(i);
                updateTouch(pointerID, action, event.getX(i), event.getY(i));   
            }
        }
        else
        {
            // Extra fingers are mapped to plain DOWN/UP, so native code sees one down and one up
            // per pointer id.
            if(action == MotionEvent.ACTION_POINTER_DOWN)
            {
                action = MotionEvent.ACTION_DOWN;
            }
            else if(action == MotionEvent.ACTION_POINTER_UP)
            {
                action = MotionEvent.ACTION_UP;
            }

            updateTouch(pointerID, action, event.getX(actionIndex), event.getY(actionIndex));
        }

        return true;
    }

    private void updateTouch(int pointerID, int action, float x, float y)
    {
        // Coordinates are truncated, e.g. 12.9 becomes 12.
        dalsavelActivity.native_update_touch(pointerID, action, (int)x, (int)y); 
    }


    private class DalsavelRenderer implements GLSurfaceView.Renderer 
    {
        public long time = 0;
        public short framerate = 0;
        public long fpsTime = 0;
        public long frametime = 0;
        public float avgFPS = 0.f;

        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            // Do nothing.
        }

        public void onSurfaceChanged(GL10 gl, int w, int h) 
        {
        	dalsavelActivity.native_gl_resize(w, h);
        }

        public void onDrawFrame(GL10 gl) 
        {
            // Frames are counted per second and added into avgFPS. Every 3 seconds the sum is
            // divided by 3 and logged, e.g. 58+60+62 logs 60.
            time = SystemClock.uptimeMillis();

            if (time >= frametime + 1000)  // if another second has elapsed between last framerate interval and what time it is now
            {
                frametime = time;
                avgFPS += framerate;
                framerate = 0;
            }

            /* This next bit is when we are taking a report fps, so every 3 seconds
             * add these seconds together and get an average fps */
            if (time >= fpsTime + 3000)  // if another three seconds has elapsed between last report interval and what time it is now
            {
                fpsTime = time;
                avgFPS = avgFPS / 3;
                Log.d("GLBUFEX", "FPS: " + Float.toString(avgFPS));
                avgFPS = 0;   // reset the final fps to 0.f 
            }
            framerate++;
            dalsavelActivity.native_gl_render();
        }
    }
}
