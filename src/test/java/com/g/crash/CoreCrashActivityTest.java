/*
 * Tests the crash notice activity under Robolectric. start() builds an intent that carries the app
 * name as an extra, or leaves the extra off for null, and runs the activity to a usable state. The
 * tests then check four things: the notice text and the layout padding match NotificationSettings,
 * a click on the layout finishes the activity, a bare touch-down also finishes it, and with no
 * extra the text view is never created.
 */
package com.g.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.notification.settings.NotificationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreCrashActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so findViewById works on the
     * returned instance straight away.
     */
    private static CrashActivity start(String appName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrashActivity.class);
        if (appName != null) {
            intent.putExtra("com.crittercism.notification", appName);
        }
        return Robolectric.buildActivity(CrashActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheNoticeAndClosesOnATap() {
        CrashActivity activity = start("Coffee Till");
        TextView text = activity.findViewById(51);
        // The expected text is the settings title, a colon and a space, then the extra's value, so
        // "Coffee Till" must come out as title + ": Coffee Till".
        assertEquals(NotificationSettings.getTitle() + ": Coffee Till", text.getText().toString());
        View layout = activity.findViewById(13);
        assertEquals(NotificationSettings.getInstance().getPadding(), layout.getPaddingLeft());
        // This check comes before the click, which proves that the finish is caused by the click
        // and not by startup.
        assertFalse(activity.isFinishing());

        layout.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesOnATouchAndShowsNothingWithoutTheExtra() {
        CrashActivity activity = start("Coffee Till");
        long now = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. A single
        // ACTION_DOWN at (1, 1) with no ACTION_UP is enough, so the close happens on touch-down
        // rather than on a completed click.
        activity.findViewById(13).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(activity.isFinishing());

        // A second activity, started without the extra, must not build view 51 at all.
        assertNull(start(null).findViewById(51));
    }
}
