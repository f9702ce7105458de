/*
 * Follows LightsController.setScanLedState through its static fields instead of the LED nodes.
 * haveGreen records whether the green node exists, and blueOn records whether blue was lit. The
 * test sends sticky battery broadcasts to walk through the cases: no battery data, not charging,
 * and charging at 96% capacity. Each expectation depends on whether the green node exists on the
 * host.
 */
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
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The scan LED is sysfs nodes only (not faked here): the hook is followed through its state. */
@RunWith(RobolectricTestRunner.class)
public class LightsControllerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reset before and after every test so that the green node is probed again on the first
        // call and blue starts unmarked.
        ReflectionHelpers.setStaticField(LightsController.class, "haveGreen", -1);
        ReflectionHelpers.setStaticField(LightsController.class, "blueOn", false);
    }

    @After
    public void tearDown() throws Exception {
        ReflectionHelpers.setStaticField(LightsController.class, "haveGreen", -1);
        ReflectionHelpers.setStaticField(LightsController.class, "blueOn", false);
    }

    @Test
    public void scanLedOnAtFullChargeWhileChargingMarksBlueOn() throws Exception {
        // no battery intent yet: the charging check fails inside the hook's own catch
        LightsController.setScanLedState(app, true);
        // The first call fills haveGreen with 1 or 0 according to whether the green node file
        // exists.
        assertEquals(LightsController.fileIsExists("/sys/class/leds/green/brightness") ? 1 : 0, ReflectionHelpers.<Object>getStaticField(LightsController.class, "haveGreen"));
        assertEquals(false, ReflectionHelpers.<Object>getStaticField(LightsController.class, "blueOn"));

        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // 96% capacity is the level used for the charging cases below.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 96);
        // A plugged value of 0 means not charging, so blue stays unmarked.
        charging(0);
        LightsController.setScanLedState(app, true);
        assertEquals(false, ReflectionHelpers.<Object>getStaticField(LightsController.class, "blueOn"));
        charging(BatteryManager.BATTERY_PLUGGED_USB);
        LightsController.setScanLedState(app, true);
        // While charging over USB, blue is marked on only when there is no green node.
        assertEquals(ReflectionHelpers.<Object>getStaticField(LightsController.class, "haveGreen").equals(0), ReflectionHelpers.<Object>getStaticField(LightsController.class, "blueOn"));
        // off: the blue node doesn't read back "0", so blue stays marked on
        LightsController.setScanLedState(app, false);
        assertEquals(ReflectionHelpers.<Object>getStaticField(LightsController.class, "haveGreen").equals(0), ReflectionHelpers.<Object>getStaticField(LightsController.class, "blueOn"));
    }

    private void charging(int plugged) {
        // Sticky, so the battery intent can be read later without a receiver. Status is
        // discharging in every call, so only the plugged extra differs between the cases.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }
}
