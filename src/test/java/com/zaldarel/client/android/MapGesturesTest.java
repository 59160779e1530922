/*
 * Drives MainActivity's world map and toolbar with synthetic touch events under Robolectric, then
 * checks zoom, tab paging, hiding the map and the pricing link. The doubleTap and swipe helpers
 * build gestures from send, which obtains, dispatches and recycles one MotionEvent at a time. Both
 * helpers advance the shared time field, so every gesture starts after the last one ended and each
 * event carries a later timestamp. The test is one sequence, and each assertion depends on the
 * state the previous gesture left behind.
 */
package com.zaldarel.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zaldarel.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The world map's gestures, the toolbar's double tap and the pricing link. */
@RunWith(RobolectricTestRunner.class)
public class MapGesturesTest {

    /**
     * Event clock shared by every gesture. It only moves forward, so each gesture's down time
     * follows the previous gesture's last event by at least 1000 ms.
     */
    private long time = SystemClock.uptimeMillis();

    @Test
    public void mapGesturesZoomSwipeHideAndToolbarBringsMapBack() {
        AndroidHost.bindVpnService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View map = activity.findViewById(R.id.imageViewworldmap);
        ViewPager pager = activity.findViewById(R.id.container);

        doubleTap(map);
        // The first double tap zooms the map to a scale of 7, and the second one below brings it
        // back to 1.
        assertEquals(7f, map.getScaleX(), 0f);
        // zoomed, the map stays within its own area, below the toolbar and tabs
        Rect visible = new Rect();
        map.getGlobalVisibleRect(visible);
        Rect tabs = new Rect();
        activity.findViewById(R.id.tabs).getGlobalVisibleRect(tabs);
        assertTrue(visible.top + " < " + tabs.bottom, visible.top >= tabs.bottom);
        doubleTap(map);
        assertEquals(1f, map.getScaleX(), 0f);

        // A swipe 400 px left from x 600 moves the pager to its second page, and the swipe 400 px
        // right from x 200 returns it to the first.
        swipe(map, 600, 300, -400, 0);
        assertEquals(1, pager.getCurrentItem());
        swipe(map, 200, 300, 400, 0);
        assertEquals(0, pager.getCurrentItem());
        // too short a swipe up (200 px) leaves the map; a longer one hides it
        swipe(map, 300, 500, 0, -200);
        assertEquals(View.VISIBLE, map.getVisibility());
        swipe(map, 300, 500, 0, -400);
        assertEquals(View.GONE, map.getVisibility());

        doubleTap(activity.findViewById(R.id.toolbar));
        assertEquals(View.VISIBLE, map.getVisibility());

        activity.showpricingpage(null);
        Intent pricing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pricing.getAction());
        assertEquals(activity.getString(R.string.url_pricing), pricing.getDataString());
    }

    /** Two taps 100 ms apart (within the double tap timeout), at a point clear of the toolbar's items. */
    private void doubleTap(View view) {
        for (int i = 0; i < 2; i++) {
            // With time at T, the first tap goes down at T+1000 and up at T+1010. The second goes
            // down at T+1110 and up at T+1120, so the gap between the taps stays short.
            long down = time += i == 0 ? 1000 : 100;
            send(view, down, down, MotionEvent.ACTION_DOWN, 8, 8);
            send(view, down, time += 10, MotionEvent.ACTION_UP, 8, 8);
        }
    }

    /** A drag from (x, y) by (dx, dy) in four 10 ms steps, let go at speed. */
    private void swipe(View view, float x, float y, float dx, float dy) {
        long down = time += 1000;
        send(view, down, down, MotionEvent.ACTION_DOWN, x, y);
        // Steps 1 to 3 are moves and step 4 is the release, each covering a further quarter of the
        // distance. A dx of -400 from x 600 passes 500, 400 and 300 and lets go at 200, moving 100
        // px every 10 ms.
        for (int step = 1; step <= 4; step++) {
            send(view, down, time += 10, step < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    x + dx * step / 4, y + dy * step / 4);
        }
    }

    private static void send(View view, long down, long at, int action, float x, float y) {
        // The last argument is the meta state, left at 0. The event comes from the obtain pool and
        // nothing keeps it after dispatch, so it is recycled at once.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
