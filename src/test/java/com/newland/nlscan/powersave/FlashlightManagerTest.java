/*
 * Drives FlashlightManager through broadcasts to the application, which switch the flashlight of a
 * FlashlightControllerImpl on or off. Each change reaches the callback added in setUp as
 * "message:argument". Battery capacity is pinned to 50 through the BatteryManager shadow, so the
 * level limit and checkBattery are both compared against that value. Every broadcast is followed
 * by idling the main looper, which init's handler also uses, so assertions never see the state
 * from before the receiver ran.
 */
package com.newland.nlscan.powersave;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.systemui.statusbar.policy.FlashlightControllerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SystemUI's flashlight hooks: FlashlightManager over FlashLightOperation and its receiver. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightManagerTest {
    private Application app;
    private FlashlightControllerImpl controller;
    /**
     * Collects callback output in call order, so a test can compare exact sequences.
     */
    private final List<String> dispatched = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50);
        controller = new FlashlightControllerImpl();
        controller.addCallback((message, argument) -> dispatched.add(message + ":" + argument));
        // Set to 1 before init so the first test can see that init writes 0.
        Settings.System.putInt(app.getContentResolver(), "Flashlight_State", 1);
        FlashlightManager.init(controller, app, new Handler(Looper.getMainLooper()));
    }

    @Test
    public void flashlightControlBroadcastTogglesTheFlashlight() {
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "Flashlight_State", -1));
        send(new Intent("android.intent.action.ACTION_FLASHLIGHT_CONTROL"));
        assertTrue(controller.isEnabled());
        // Turning on reports message 3 with false before message 1 with true.
        assertEquals(Arrays.asList("3:false", "1:true"), dispatched);
        send(new Intent("android.intent.action.ACTION_FLASHLIGHT_CONTROL"));
        assertFalse(controller.isEnabled());

        // restoreStatus(true) writes 1 back to Flashlight_State.
        FlashlightManager.restoreStatus(true);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "Flashlight_State", -1));
        FlashlightManager.createFinish();
    }

    @Test
    public void levelLimitBatteryAndShutdownTurnTheFlashlightOff() {
        controller.setFlashlight(true);
        // With capacity 50, a level extra of 50 keeps the flashlight on, while 51, one above the
        // capacity, switches it off.
        send(new Intent("android.intent.action.ACTION_NLSCAN_FLASHLIGHT").putExtra("level", 50));
        assertTrue(controller.isEnabled());
        send(new Intent("android.intent.action.ACTION_NLSCAN_FLASHLIGHT").putExtra("level", 51));
        assertFalse(controller.isEnabled());

        controller.setFlashlight(true);
        // A battery change of 10 on a scale of 200 leaves the flashlight on, while 8 on the same
        // scale switches it off.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
                .putExtra(BatteryManager.EXTRA_SCALE, 200));
        assertTrue(controller.isEnabled());
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 8)
                .putExtra(BatteryManager.EXTRA_SCALE, 200));
        assertFalse(controller.isEnabled());

        controller.setFlashlight(true);
        send(new Intent(Intent.ACTION_SHUTDOWN));
        assertFalse(controller.isEnabled());
    }

    @Test
    public void checkBatteryRefusesToOpenAtOrBelowTheLimit() throws Exception {
        // No persist.sys.flashlight limit is set yet, so opening passes. With a limit of 50 set, a
        // request to close also passes.
        FlashlightManager.checkBattery(true);
        SystemProperties.set("persist.sys.flashlight", "50");
        FlashlightManager.checkBattery(false);
        // Re-initialising with SystemUiContext lets the refusal dialog resolve its low_power and
        // ok strings. Capacity 50 equals the limit, so opening now throws and shows that dialog.
        FlashlightManager.init(controller, new SystemUiContext(app), new Handler(Looper.getMainLooper()));
        Exception e = assertThrows(Exception.class, () -> FlashlightManager.checkBattery(true));
        assertEquals("exception in open flashlight", e.getMessage());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Battery low", shadowOf(dialog).getMessage().toString());
    }

    /** SystemUI's own context: its "low_power" and "ok" strings. */
    private static class SystemUiContext extends ContextWrapper {
        private final Resources resources;

        SystemUiContext(Context base) {
            super(base);
            Resources res = base.getResources();
            // Built on the base assets, metrics and configuration; only name lookup and text by id
            // are overridden.
            resources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String type, String pkg) {
                    // Returns a nonzero id only for the string names low_power and ok in
                    // com.android.systemui, and 0 (not found) for anything else. getText below
                    // maps exactly these two ids to their text.
                    return "com.android.systemui".equals(pkg) && "string".equals(type)
                            ? ("low_power".equals(name) ? 0x7f0e0001 : "ok".equals(name) ? 0x7f0e0002 : 0) : 0;
                }

                @Override
                public CharSequence getText(int id) {
                    // Any other id falls through to the base resources.
                    return id == 0x7f0e0001 ? "Battery low" : id == 0x7f0e0002 ? "OK" : super.getText(id);
                }
            };
        }

        @Override
        public Resources getResources() {
            return resources;
        }
    }

    /**
     * Idling runs the receiver before the caller asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
