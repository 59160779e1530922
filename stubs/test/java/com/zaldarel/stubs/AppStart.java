/*
 * The README's start command: starts the relay and dispatcher stand-ins on loopback, points the
 * app's settings at them, launches MainActivity under Robolectric (the Android host here) and saves
 * a picture of the screen. Run with:
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dapp.screenshot=file.png]
 */
package com.zaldarel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.zaldarel.client.android.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        RelayStandIn relay = RelayStandIn.start();
        DispatcherStandIn dispatcher = DispatcherStandIn.start(relay.publicKey(), relay.udpPort(), relay.httpsPort());
        try {
            Context app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("account_rd", dispatcher.hostListUrl())
                    .putString("account_u", DispatcherStandIn.FREE_USER)
                    .putString("account_p", DispatcherStandIn.PASSWORD)
                    .commit();
            AndroidHost.bindVpnService();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // In Robolectric's paused looper mode, tasks posted to the main looper run only when
            // it is idled, as here; on Android that looper runs them on its own.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File(System.getProperty("app.screenshot", "target/app-start.png")).getAbsoluteFile();
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("App started; screen saved to " + file);
        } finally {
            dispatcher.close();
            relay.close();
        }
    }
}
