/*
 * Stand-in for the part of the Android host that Robolectric leaves out: the system binds an app's
 * own bound service and hands its binder to the ServiceConnection. Robolectric hands a null binder
 * unless told which service answers, so this creates the app's real DmVpnService and registers its
 * binder for the app's bind intent.
 */
package com.zaldarel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.zaldarel.client.android.service.DmVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class AndroidHost {

    private AndroidHost() {
    }

    /** Creates the app's VPN service and lets MainActivity's bindService reach it. */
    public static DmVpnService bindVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        DmVpnService service = Robolectric.setupService(DmVpnService.class);
        // onBind is called here with a null Intent, whereas Android passes it the Intent that
        // bindService was called with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DmVpnService.class),
                new ComponentName(app, DmVpnService.class), service.onBind(null));
        return service;
    }
}
