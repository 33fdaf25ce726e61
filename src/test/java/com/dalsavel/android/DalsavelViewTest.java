/*
 * Robolectric tests for DalsavelView that call its renderer directly and send hand-built touch
 * events, then check the engine lines logged under the "dalsavel" tag. The renderer comes out of
 * the view by reflection, and the fake system clock is advanced between frames so the frame-rate
 * log under "GLBUFEX" can be predicted. Touch events are built with pointer ids from 7 so they
 * differ from pointer indexes.
 */
package com.dalsavel.android;

import static com.dalsavel.android.DalsavelActivityTest.engine;
import static com.dalsavel.android.DalsavelActivityTest.start;
import static org.junit.Assert.assertEquals;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.bh.alignment.android.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DalsavelViewTest
{
    /** An event whose pointer at index i has id 7 + i and the i-th pair of coordinates. */
    private static MotionEvent touch(int action, float... xy)
    {
        // Coordinates come in x, y pairs, so an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = 7 + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void surfaceSizeAndFramesReachTheEngineAndTheAverageFpsIsLoggedEveryThreeSeconds() throws Exception
    {
        DalsavelView view = start().get().findViewById(R.id.dalsavel_view);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");

        // The resize becomes the engine line right after start.
        renderer.onSurfaceChanged(null, 640, 480);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // 10 frames a second for 3 seconds, after the first frame.
        for (int frame = 0; frame <= 30; frame++)
        {
            renderer.onDrawFrame(null);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        // Every onDrawFrame call gives exactly one gl_render, 31 in all for frames 0 through 30.
        assertEquals("gl_resize 640 480", engine().get(1));
        assertEquals(31, Collections.frequency(engine(), "gl_render"));
        List<ShadowLog.LogItem> fps = ShadowLog.getLogsForTag("GLBUFEX");
        // Only the second of the two frame-rate lines is checked; at 100 ms per frame it reads
        // 10.0.
        assertEquals(2, fps.size());
        assertEquals("FPS: 10.0", fps.get(1).msg);
    }

    @Test
    public void touchSendsEachPointerWithItsOwnIdAndTruncatedCoordinates() throws Exception
    {
        DalsavelView view = start().get().findViewById(R.id.dalsavel_view);
        // Puts pointer index 1 into the action, so the pointer-down and pointer-up events refer to
        // the pointer with id 8.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        // Only the pointer that changed is sent, as action 0, with 30.5 and 40.7 truncated to 30
        // and 40.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 12.9f, 5.2f, 30.5f, 40.7f));
        // A move sends every pointer as action 2, and 41.99 truncates to 41 rather than rounding
        // to 42.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 13.1f, 6f, 31f, 41.99f));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 13f, 6f, 31f, 41f));
        assertEquals(Arrays.asList("update_touch 8 0 30 40", "update_touch 7 2 13 6", "update_touch 8 2 31 41",
                "update_touch 8 1 31 41"), engine().subList(1, engine().size()));
    }
}
