/*
 * Starts the scanner services the way the system server would, with Robolectric as the host, in
 * the order the start needs: register the services with the app's class loader, start the custom
 * service, post the ready signal, then deliver BOOT_COMPLETED. It then prints both registered
 * binders and reads the USB mode through the manager after putting usbcurrent_mode to mtp.
 */
package com.newland.nlscan.example;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.NLSCustomManager;
import android.os.ServiceManager;
import android.provider.Settings;


import com.newland.nlscan.NLScanServiceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start as SystemServer does it, under Robolectric as the host: the services are created
 * and registered, made ready, then BOOT_COMPLETED is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        NLScanServiceUtil.addNLScanServices(context, context.getClassLoader());
        NLScanServiceUtil.startNLSCustomService();
        NLScanServiceUtil.postNLScanReady();
        // BOOT_COMPLETED comes from the system, which holds the permission the command receivers ask of a sender
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the paused main looper, so without this idle the
        // BOOT_COMPLETED receivers would not run before the prints below.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("nlscustomservice -> " + ServiceManager.getService("nlscustomservice"));
        System.out.println("bcr_service -> " + ServiceManager.getService("bcr_service"));
        Settings.Global.putString(context.getContentResolver(), "usbcurrent_mode", "mtp");
        // The manager comes from getSystemService under the same name the service was registered
        // with.
        NLSCustomManager manager = (NLSCustomManager) context.getSystemService("nlscustomservice");
        System.out.println("NLSCustomManager.getUsbMode() -> " + manager.getUsbMode());
    }
}
