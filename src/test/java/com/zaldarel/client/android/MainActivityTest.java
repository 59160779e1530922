/*
 * Robolectric tests of MainActivity's start screen. They cover the title, tabs and options menu,
 * and check that each menu entry opens its screen. They also cover the start map, which must show
 * the globe drawable at its corner marker. A third test checks the crash handler, which opens
 * ErrorActivity with the report and then ends the process. Each test binds the VPN service through
 * AndroidHost before building the activity and idles the main looper, so work posted during setup
 * is done.
 */
package com.zaldarel.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.zaldarel.client.android.ui.RelayMapLayout;
import com.zaldarel.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTitleTabsAndMenu() {
        AndroidHost.bindVpnService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The title ends with the app version after a space.
        assertTrue(activity.getTitle().toString().endsWith(" 0.8.35"));
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.standard), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.customized), tabs.getTabAt(1).getText().toString());
        assertNotNull(activity.findViewById(R.id.floating_action_button));

        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // onPrepareOptionsMenu decides which items are visible, so it runs before the visibility
        // checks.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_refreshrelaylist).isVisible());
        assertTrue(menu.findItem(R.id.action_settings).isVisible());

        // each screen of the menu opens
        int[] items = {R.id.action_settings, R.id.action_my_public_key, R.id.action_import_connector_from_text,
                R.id.action_about, R.id.action_help};
        Class<?>[] screens = {SettingsActivity.class, PublicKeyActivity.class, ImportTextActivity.class,
                AboutActivity.class, HelpActivity.class};
        // items and screens are parallel arrays: the menu id at index i must open the activity at
        // the same index.
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            // clickMenuItem records the started intent instead of launching it. The intent is read
            // back and matched by class name.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Building each screen from its intent checks that it sets up without throwing.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startMapShowsTheGlobeInTheCorner() {
        AndroidHost.bindVpnService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View map = activity.findViewById(R.id.imageViewworldmap);
        // Native graphics mode makes drawing real, so the map's pixels can be read back from this
        // bitmap.
        Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(drawn));
        RectF corner = RelayMapLayout.cornerMarkerBounds();
        // The corner marker bounds are in a layout 1280 wide, and scale maps them to the view's
        // width. A 640-pixel view gives 0.5.
        float scale = map.getWidth() / 1280f;
        Bitmap globe = BitmapFactory.decodeResource(activity.getResources(), R.drawable.aaglobe);
        // The map pixel at the marker's centre must equal the globe drawable's centre pixel.
        // Comparing hex strings makes a failure print both colours readably.
        assertEquals(Integer.toHexString(globe.getPixel(globe.getWidth() / 2, globe.getHeight() / 2)),
                Integer.toHexString(drawn.getPixel((int) (corner.centerX() * scale), (int) (corner.centerY() * scale))));
    }

    @Test
    @SuppressWarnings("removal")
    public void crashOpensErrorActivityWithReport() {
        AndroidHost.bindVpnService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // MainActivity's setup installs CrashHandler as the default uncaught exception handler.
        assertTrue(handler instanceof CrashHandler);
        // CrashHandler ends the process after opening the report; the exit is stopped here.
        SecurityManager previous = System.getSecurityManager();
        // The replacement manager allows every permission so the test can run on, but it turns any
        // exit call into an exception carrying the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here blocks the exit and carries the status to the catch below.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            // Reached only when the handler returns without trying to exit.
            fail("process not ended");
        } catch (SecurityException expected) {
            // The handler exits with status 10.
            assertEquals("exit 10", expected.getMessage());
        } finally {
            // Restoring the previous manager keeps the exit block from reaching other tests.
            System.setSecurityManager(previous);
        }
        // The report screen was started before the exit attempt.
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), report.getComponent().getClassName());
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, report).setup().get();
        String text = ((TextView) error.findViewById(R.id.error_message)).getText().toString();
        // The report text includes the exception's class and message.
        assertTrue(text.contains("IllegalStateException: boom"));
    }
}
