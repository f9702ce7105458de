/*
 * Runs the full service start and checks its results: the custom service binder and the scanner
 * service are both registered. The manager fetched through getSystemService then reads back the
 * global USB mode setting, which is written only after start, so getUsbMode must read the setting
 * at call time rather than a value taken while starting.
 */
package com.newland.nlscan;

import android.content.Context;
import android.os.NLSCustomManager;
import android.os.ServiceManager;
import android.provider.Settings;

import com.android.server.bcr.BCRService;
import com.newland.nlscan.server.NLSCustomService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NLScanServiceUtilTest {

    @Test
    public void startRegistersBothServicesAndTheManagerReachesTheService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Object service = Start.services(context);

        assertTrue(service instanceof NLSCustomService);
        assertTrue(ServiceManager.getService("bcr_service") instanceof BCRService);
        Settings.Global.putString(context.getContentResolver(), "usbcurrent_mode", "rndis");
        NLSCustomManager manager = (NLSCustomManager) context.getSystemService("nlscustomservice");
        assertEquals("rndis", manager.getUsbMode());
    }
}
