/*
 * Runs the service start in the order the utility needs: add the services, start the custom
 * service, post the ready signal, then drain the main looper so posted work finishes before the
 * caller asserts.
 */
package com.newland.nlscan;

import android.content.Context;
import android.os.Looper;
import android.os.ServiceManager;

import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the start as SystemServer does it, on a fresh NLScanServiceUtil.
 */
public final class Start {
    private Start() {
    }

    /** Starts both services and returns the NLSCustomService binder that was registered. */
    public static Object services(Context context) throws Exception {
        // Nulling both cached service fields makes each call start the services again instead of
        // reusing ones left by an earlier test.
        for (String name : new String[] {"mBCRService", "mNLSCustomService"}) {
            ReflectionHelpers.setStaticField(NLScanServiceUtil.class, name, null);
        }
        NLScanServiceUtil.addNLScanServices(context, context.getClassLoader());
        NLScanServiceUtil.startNLSCustomService();
        NLScanServiceUtil.postNLScanReady();
        shadowOf(Looper.getMainLooper()).idle();
        return ServiceManager.getService("nlscustomservice");
    }
}
