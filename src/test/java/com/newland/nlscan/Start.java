package com.newland.nlscan;

import android.content.Context;
import android.os.Looper;
import android.os.ServiceManager;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the start as SystemServer does it, on a fresh NLScanServiceUtil.
 */
public final class Start {
    private Start() {
    }

    /** Starts both services and returns the NLSCustomService binder that was registered. */
    public static Object services(Context context) throws Exception {
        for (String name : new String[] {"mBCRService", "mNLSCustomService"}) {
            Field field = NLScanServiceUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        NLScanServiceUtil.addNLScanServices(context, context.getClassLoader());
        NLScanServiceUtil.startNLSCustomService();
        NLScanServiceUtil.postNLScanReady();
        shadowOf(Looper.getMainLooper()).idle();
        return ServiceManager.getService("nlscustomservice");
    }
}
