package com.android.server;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The scan LED is sysfs nodes only (not faked here): the hook is followed through its state. */
@RunWith(RobolectricTestRunner.class)
public class LightsControllerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        set("haveGreen", -1);
        set("blueOn", false);
    }

    @After
    public void tearDown() throws Exception {
        set("haveGreen", -1);
        set("blueOn", false);
    }

    @Test
    public void scanLedOnAtFullChargeWhileChargingMarksBlueOn() throws Exception {
        // no battery intent yet: the charging check fails inside the hook's own catch
        LightsController.setScanLedState(app, true);
        assertEquals(LightsController.fileIsExists("/sys/class/leds/green/brightness") ? 1 : 0, get("haveGreen"));
        assertEquals(false, get("blueOn"));

        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 96);
        charging(0);
        LightsController.setScanLedState(app, true);
        assertEquals(false, get("blueOn"));
        charging(BatteryManager.BATTERY_PLUGGED_USB);
        LightsController.setScanLedState(app, true);
        assertEquals(get("haveGreen").equals(0), get("blueOn"));
        // off: the blue node doesn't read back "0", so blue stays marked on
        LightsController.setScanLedState(app, false);
        assertEquals(get("haveGreen").equals(0), get("blueOn"));
    }

    private void charging(int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    private static Object get(String name) throws Exception {
        Field f = LightsController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = LightsController.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
