/*
 * Robolectric tests of NLScanUsbManager's static helpers: picking the USB function from a system
 * property, announcing external storage after a function change, and two global on/off settings.
 * HostUsbManager records every function the helper passes to setCurrentFunctions, so the first
 * test compares the whole sequence. The broadcast test reads the application shadow's record of
 * sent intents. The settings test relies on a fresh Robolectric application having neither setting
 * written, and on the adb setter mirroring its value into Settings.Global.ADB_ENABLED.
 */
package com.newland.nlscan.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NLScanUsbManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The USB service's manager as the framework hands it in. */
    public static class HostUsbManager {
        /**
         * Every value passed to setCurrentFunctions, in call order; the test compares the whole
         * list, so an extra or missing call fails it.
         */
        final List<Long> functions = new ArrayList<>();

        public void setCurrentFunctions(long functions) {
            this.functions.add(functions);
        }
    }

    @Test
    public void defaultFunctionFromProperty() {
        HostUsbManager usb = new HostUsbManager();
        // With false, the first recorded value is expected to be FUNCTION_NONE, whatever the
        // property holds.
        NLScanUsbManager.setDefaultFunction(usb, false);
        for (String function : new String[] {"mtp", "rndis", "midi", "ptp", "mtp,adb"}) {
            SystemProperties.set("persist.sys.usbdeffunc", function);
            // Each property value gives one recorded entry: mtp, rndis, midi and ptp map to their
            // constants, and the sixth expected entry shows that "mtp,adb" ends as FUNCTION_NONE.
            NLScanUsbManager.setDefaultFunction(usb, true);
        }
        // A null manager must return without throwing; it can record nothing, so the expected list
        // still has six entries: one from the false call and one per property value.
        NLScanUsbManager.setDefaultFunction(null, true);
        assertEquals(Arrays.asList(UsbManager.FUNCTION_NONE, UsbManager.FUNCTION_MTP, UsbManager.FUNCTION_RNDIS,
                UsbManager.FUNCTION_MIDI, UsbManager.FUNCTION_PTP, UsbManager.FUNCTION_NONE), usb.functions);
    }

    @Test
    public void refreshDiskAnnouncesStorageForDataFunctions() {
        // Switching to FUNCTION_NONE, even away from "mtp", must broadcast nothing.
        NLScanUsbManager.refreshDisk(app, UsbManager.FUNCTION_NONE, "mtp");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // Switching to MTP with a null previous function must not throw, and must send exactly one
        // MEDIA_MOUNTED intent whose data path is the external storage directory.
        NLScanUsbManager.refreshDisk(app, UsbManager.FUNCTION_MTP, null);
        // The shadow keeps every broadcast sent since the test began, so the count of one also
        // proves the first call stayed silent.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(Intent.ACTION_MEDIA_MOUNTED, sent.get(0).getAction());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), sent.get(0).getData().getPath());
    }

    @Test
    public void usbConnectAndAdbSettings() {
        // Neither setting has been written yet, so both getters are expected to default to true.
        assertTrue(NLScanUsbManager.getUsbConnectEnable(app));
        assertTrue(NLScanUsbManager.getNlsAdbEnable(app));
        NLScanUsbManager.setUsbConnectEnable(app, false);
        NLScanUsbManager.setNlsAdbEnable(app, false);
        assertFalse(NLScanUsbManager.getUsbConnectEnable(app));
        assertFalse(NLScanUsbManager.getNlsAdbEnable(app));
        // Turning the adb switch off must also write 0 to ADB_ENABLED; the default of -1 tells an
        // unwritten key from a written 0.
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, -1));
        NLScanUsbManager.setNlsAdbEnable(app, true);
        // Turning it back on writes 1 to the same global key.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, -1));
        assertTrue(NLScanUsbManager.getNlsAdbEnable(app));
    }
}
