// Stand-in for the host's ServiceManager registry (Robolectric's addService is a no-op).
package com.newland.nlscan.host;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's ServiceManager registry (Robolectric's addService is a no-op):
 * addService keeps the binder, getService and checkService hand it back, other names fall
 * through to Robolectric's own system services.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowNLSServiceManager extends ShadowServiceManager {
    private static final Map<String, IBinder> sServices = new HashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        sServices.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder binder = sServices.get(name);
        return binder != null ? binder : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        // This is the same lookup as getService here, while the platform's checkService is the
        // non-blocking lookup.
        return getService(name);
    }

    @Resetter
    public static void reset() {
        sServices.clear();
    }
}
