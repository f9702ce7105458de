/*
 * Tests the static power-save hooks of NLSBrightnessManager and NLSBrightnessManagerEx, which
 * decide when the screen next times out, when the brightness mode in Settings.System changes, and
 * how long the dim phase lasts. Their inputs are times in milliseconds and the persist.sys
 * properties each test sets. They also keep state between calls: button activity recorded by
 * checkIfPowerSave is read by later getNextTimeout and updateBrightness calls. setUp swaps a fresh
 * BrightnessOperation into the static operation field, and tearDown restores the old one and
 * clears the FlashLightOperationEx singleton, so no test sees another's timing.
 */
package com.newland.nlscan.powersave;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.server.power.PowerManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * PowerManagerService's power-save hooks. The backlight and virtual-key nodes are the device's
 * sysfs and are absent here: the hooks are followed through what they do besides reading them.
 */
@RunWith(RobolectricTestRunner.class)
public class NLSBrightnessManagerTest {
    private static final String MODE = Settings.System.SCREEN_BRIGHTNESS_MODE;
    private Application app;
    /**
     * The operation object present before the test, put back in tearDown.
     */
    private Object saved;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        saved = operation().get(null);
        operation().set(null, new BrightnessOperation());
    }

    @After
    public void tearDown() throws Exception {
        operation().set(null, saved);
        Field instance = FlashLightOperationEx.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void buttonActivityMovesTheNextTimeoutUnlessAScanKeyIsDown() {
        SystemProperties.set("persist.sys.presentkeycode", "240");
        // With a scan key recorded, action 1 keeps it and action 2 clears it. Reading with the
        // default "x" shows that the property was written empty rather than left unset.
        NLSBrightnessManager.processAction(1);
        assertEquals("240", SystemProperties.get("persist.sys.presentkeycode", ""));
        NLSBrightnessManager.processAction(2);
        assertEquals("", SystemProperties.get("persist.sys.presentkeycode", "x"));

        // button light window: 30% of 60000 ms after the last button activity
        NLSBrightnessManager.checkIfPowerSave(1000, 0, 2);
        // The window ends at 1000 + 18000 (30% of 60000) = 19000. That is before the dim point 0 +
        // 60000 − 7000 = 53000, so the window end is returned.
        assertEquals(19000, NLSBrightnessManager.getNextTimeout(60000, 0, 2000, 0, 7000));
        // While key 241 is down, button activity at 5000 is not recorded, so the window still ends
        // at 19000.
        SystemProperties.set("persist.sys.presentkeycode", "241");
        NLSBrightnessManager.checkIfPowerSave(5000, 0, 2);
        assertEquals(19000, NLSBrightnessManager.getNextTimeout(60000, 0, 6000, 0, 7000));
        // With persist.sys.scankeystopdim at 1 the same activity counts, moving the window end to
        // 5000 + 18000 = 23000.
        SystemProperties.set("persist.sys.scankeystopdim", "1");
        NLSBrightnessManager.checkIfPowerSave(5000, 0, 2);
        assertEquals(23000, NLSBrightnessManager.getNextTimeout(60000, 0, 6000, 0, 7000));

        // past the window, or woken since: the dim point of the user activity, then 0
        assertEquals(63000, NLSBrightnessManager.getNextTimeout(60000, 0, 30000, 10000, 7000));
        // Here the button activity at 5000 predates the wake at 5500, so it is ignored and the
        // same dim point is returned.
        assertEquals(63000, NLSBrightnessManager.getNextTimeout(60000, 5500, 6000, 10000, 7000));
        // At now 63000 the dim point has been reached, so 0 is returned.
        assertEquals(0, NLSBrightnessManager.getNextTimeout(60000, 0, 63000, 10000, 7000));
    }

    @Test
    public void updateBrightnessRestoresTheModeAndDimsInTwoSteps() {
        Handler handler = new Handler(Looper.getMainLooper());
        // The mode value that updateBrightness restores while the time is inside the button
        // window.
        SystemProperties.set("persist.sys.screen_mode", "1");
        NLSBrightnessManager.checkIfPowerSave(1000, 0, 2);
        // 2000 is inside the window that starts at 1000, so the mode is set from
        // persist.sys.screen_mode.
        update(handler, 2000, 0, 500);
        assertEquals(1, mode());

        // At 40000 the first step sets mode 0. Setting the mode back to 1 shows that 50000 does
        // not repeat that step, and 70000 then applies the second step.
        update(handler, 40000, 0, 500);
        assertEquals(0, mode());
        Settings.System.putInt(app.getContentResolver(), MODE, 1);
        update(handler, 50000, 0, 500);
        assertEquals(1, mode());
        update(handler, 70000, 0, 500);
        assertEquals(0, mode());

        // a new wake arms both steps again
        Settings.System.putInt(app.getContentResolver(), MODE, 1);
        // A wake at 70500 re-arms both steps, so at 71000 mode 0 is applied again.
        update(handler, 71000, 70500, 500);
        assertEquals(0, mode());

        // With persist.sys.enablepowersave at 1, a mode written as 1 is left unchanged even at
        // 200000.
        SystemProperties.set("persist.sys.enablepowersave", "1");
        Settings.System.putInt(app.getContentResolver(), MODE, 1);
        NLSBrightnessManager.checkIfPowerSave(72000, 0, 2);
        update(handler, 200000, 0, 500);
        assertEquals(1, mode());
    }

    @Test
    public void backlightReadingHooksWithoutTheNode() throws Exception {
        SystemProperties.set("persist.sys.presentkeycode", "240");
        // Without a backlight node, checkScanKey returns false and onUserActivityTimeout leaves
        // the recorded scan key in place.
        assertFalse(NLSBrightnessManager.checkScanKey(allocate(PowerManagerService.class), 0));
        NLSBrightnessManager.onUserActivityTimeout();
        assertEquals("240", SystemProperties.get("persist.sys.presentkeycode", ""));
        // Unlike the 2 passed everywhere else, a third argument of 1 ends in a
        // NumberFormatException in this environment.
        assertThrows(NumberFormatException.class, () -> NLSBrightnessManager.checkIfPowerSave(1000, 0, 1));
    }

    @Test
    public void exDimDurationSummaryAndTimeoutsFollowTheScanKey() throws Exception {
        Object pms = allocate(PowerManagerService.class);
        int dim = constant("USER_ACTIVITY_SCREEN_DIM");
        int bright = constant("USER_ACTIVITY_SCREEN_BRIGHT");
        // With no nls_dim_ratio set the result is 40000. A ratio of 0.9 gives 0.9 × 60000 = 54000,
        // while 1.5 is rejected and gives the same 40000 as the unset case.
        assertEquals(40000, NLSBrightnessManagerEx.getScreenDimDurationLocked(app, 60000, 7000, 0.2f));
        Settings.Global.putFloat(app.getContentResolver(), "nls_dim_ratio", 0.9f);
        assertEquals(54000, NLSBrightnessManagerEx.getScreenDimDurationLocked(app, 60000, 7000, 0.2f));
        Settings.Global.putFloat(app.getContentResolver(), "nls_dim_ratio", 1.5f);
        assertEquals(40000, NLSBrightnessManagerEx.getScreenDimDurationLocked(app, 60000, 7000, 0.2f));

        SystemProperties.set("persist.sys.presentkeycode", "240");
        // With a scan key down, the stored summary is returned as it was set. Under the dim
        // summary both timeout helpers give 25000 whatever their second argument (5000 or 99).
        // Under the bright summary, getNextTimeOut gives 1000 + 5000 = 6000 and getNextTimeOutEx
        // returns its second argument, 99.
        NLSBrightnessManagerEx.setPreUserActivitySummary(pms, dim);
        assertEquals(dim, NLSBrightnessManagerEx.getUserActivitySummary(pms, 0));
        assertEquals(25000, NLSBrightnessManagerEx.getNextTimeOut(1000, 5000, 60000));
        assertEquals(25000, NLSBrightnessManagerEx.getNextTimeOutEx(1000, 99, 60000));
        NLSBrightnessManagerEx.setPreUserActivitySummary(pms, bright);
        assertEquals(bright, NLSBrightnessManagerEx.getUserActivitySummary(pms, 0));
        assertEquals(6000, NLSBrightnessManagerEx.getNextTimeOut(1000, 5000, 60000));
        assertEquals(99, NLSBrightnessManagerEx.getNextTimeOutEx(1000, 99, 60000));

        SystemProperties.set("persist.sys.enablepowersave", "1");
        // With power save enabled, the dim duration passed in (7000) is returned unchanged.
        assertEquals(7000, NLSBrightnessManagerEx.getScreenDimDurationLocked(app, 60000, 7000, 0.2f));
    }

    /**
     * Idles the main looper so any work the hook posts to the handler has run before the mode is
     * read.
     */
    private void update(Handler handler, long now, long wake, long activity) {
        NLSBrightnessManager.updateBrightness(handler, app, now, wake, activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int mode() {
        // The default -1 tells an unset mode apart from 0 and 1.
        return Settings.System.getInt(app.getContentResolver(), MODE, -1);
    }

    private static Field operation() throws Exception {
        Field f = NLSBrightnessManager.class.getDeclaredField("operation");
        f.setAccessible(true);
        return f;
    }

    /**
     * Reads the summary constants from PowerManagerService itself, so the test follows their
     * actual values.
     */
    private static int constant(String name) throws Exception {
        Field f = PowerManagerService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** PowerManagerService's constructor needs the device's native layer; the hooks need only its class. */
    private static Object allocate(Class<?> type) throws Exception {
        // allocateInstance creates the object without running any constructor. theUnsafe is read
        // by reflection because Unsafe.getUnsafe refuses ordinary callers.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return ((sun.misc.Unsafe) f.get(null)).allocateInstance(type);
    }
}
