/*
 * Covers the SystemUI helpers, which read Settings or system properties on each call, and the
 * observers and StatusBarExpandManager, which react to changes only after the main looper is
 * idled. SysUiManager, MultiScreenManager and StatusBarExpandManager keep static state between
 * tests. tearDown therefore clears the icon controller, the package list held by the multi-screen
 * manager and the expand registration and context, and deletes the config file the multi-screen
 * test writes.
 */
package com.newland.nlscan.systemui;

import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.android.systemui.statusbar.phone.StatusBarWindowView;
import com.newland.nlscan.device.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SysUiManagerTest {
    /**
     * An absolute path; the test creates its parent only when missing and records that in madeDir,
     * so tearDown removes only a directory it made.
     */
    private static final File CONFIG = new File("/unrecoverable/config.xml");
    private Context app;
    private ContentResolver resolver;
    private boolean madeDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    @After
    public void tearDown() throws Exception {
        // The static fields are reset by reflection so no icon controller or package list from an
        // earlier test is reused.
        ReflectionHelpers.setStaticField(SysUiManager.class, "iconController", null);
        Field manager = SysUiManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        Field list = MultiScreenManager.class.getDeclaredField("mPackageList");
        list.setAccessible(true);
        // manager is static, so get(null) reads it, and the list is cleared on that instance.
        list.set(manager.get(null), null);
        StatusBarExpandManager.unregisterManager(app);
        StatusBarExpandManager.setContext(null);
        CONFIG.delete();
        if (madeDir) {
            CONFIG.getParentFile().delete();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsButtonFollowsSetting() {
        // The button is placed inside the activity's content layout; settingButtonControl then
        // hides it for a setting of 0 and follows later changes of setting_button_enabled once the
        // looper runs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        View button = new View(activity);
        layout.addView(button);
        activity.setContentView(layout);
        Settings.System.putInt(resolver, "setting_button_enabled", 0);
        assertFalse(SysUiManager.isSettingButtonEnabled(app));

        SysUiManager.settingButtonControl(layout, button, activity);
        idle();
        assertEquals(View.INVISIBLE, button.getVisibility());
        Settings.System.putInt(resolver, "setting_button_enabled", 1);
        idle();
        assertEquals(View.VISIBLE, button.getVisibility());

        View other = new View(activity);
        Settings.System.putInt(resolver, "setting_button_enabled", 0);
        // setButtonVisibility applies the current setting once to any view, here one that was
        // never attached.
        SysUiManager.setButtonVisibility(other, activity);
        assertEquals(View.INVISIBLE, other.getVisibility());
    }

    @Test
    public void barsShownAndHiddenAsSettingsChange() {
        Handler handler = new Handler(Looper.getMainLooper());
        // The window is a StatusBarWindowView while the bars are plain views; with nothing set,
        // both observers leave their views visible.
        View window = new StatusBarWindowView(app);
        View statusBar = new View(app);
        View navBar = new View(app);
        ShowStatusBarObserver status = new ShowStatusBarObserver(handler, app, window, statusBar);
        new ShowNavBarObserver(handler, app, navBar);
        idle();
        assertEquals(View.VISIBLE, statusBar.getVisibility());
        assertEquals(View.VISIBLE, navBar.getVisibility());

        // Hiding the status bar sets both the window and the status bar view to GONE, and the
        // getters read the stored settings back.
        SysUiManager.setShowStatusBar(app, false);
        SysUiManager.setShowNavBar(app, false);
        idle();
        assertFalse(SysUiManager.getShowStatusBar(app));
        assertFalse(SysUiManager.getShowNavBar(app));
        assertEquals(View.GONE, window.getVisibility());
        assertEquals(View.GONE, statusBar.getVisibility());
        assertEquals(View.GONE, navBar.getVisibility());

        // the keyguard shows the window only, until it is hidden again
        status.showKeyguard();
        idle();
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(View.GONE, statusBar.getVisibility());
        status.hideKeyguard();
        idle();
        assertEquals(View.GONE, window.getVisibility());

        SysUiManager.setShowNavBar(app, true);
        idle();
        assertEquals(View.VISIBLE, navBar.getVisibility());
    }

    @Test
    public void expandCallbackFollowsSwitchState() {
        List<Boolean> calls = new ArrayList<>();
        StatusBarExpandManager.setContext(app);
        // Registering calls back at once with the current state, true while statusbar_switch_state
        // is unset, then once for each change while registered.
        StatusBarExpandManager.registerManager(app, calls::add);
        assertEquals(Arrays.asList(true), calls);

        Settings.System.putInt(resolver, "statusbar_switch_state", 0);
        idle();
        assertEquals(Arrays.asList(true, false), calls);
        assertTrue(StatusBarExpandManager.expandDisabled(app));
        assertFalse(StatusBarExpandManager.getExpandState());

        // only 0 disables expanding, only 1 allows it
        Settings.System.putInt(resolver, "statusbar_switch_state", 2);
        idle();
        // The value 2 still calls back false, the third entry checked later; a null context counts
        // as not disabled.
        assertFalse(StatusBarExpandManager.expandDisabled(app));
        assertFalse(StatusBarExpandManager.getExpandState());
        assertFalse(StatusBarExpandManager.expandDisabled(null));

        StatusBarExpandManager.unregisterManager(app);
        // After unregistering no callback arrives for 1, yet getExpandState reads true, so it does
        // not depend on the callback.
        Settings.System.putInt(resolver, "statusbar_switch_state", 1);
        idle();
        assertEquals(Arrays.asList(true, false, false), calls);
        assertTrue(StatusBarExpandManager.getExpandState());
    }

    /**
     * Adds a daily usage record whose last use lies the given number of milliseconds ago; a
     * smaller value means a more recent use.
     */
    private void used(String packageName, long ago) {
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 5000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - ago).build());
    }

    @Test
    public void lockAndMultiScreenChecks() throws Exception {
        // With persist.sys.nls.lockconfig unset the lock screen is enabled; the value 0 disables
        // it.
        assertFalse(SysUiManager.isLockScreenDisabled());
        SystemProperties.set("persist.sys.nls.lockconfig", "0");
        assertTrue(SysUiManager.isLockScreenDisabled());

        assertFalse(SysUiManager.isMultiScreenDisabled(app));
        // nlsmultiscreen at 1 disables multi-screen on its own; back at 0 the result depends on
        // the package config.
        Settings.System.putInt(resolver, "nlsmultiscreen", 1);
        assertTrue(SysUiManager.isMultiScreenDisabled(app));
        Settings.System.putInt(resolver, "nlsmultiscreen", 0);

        // or the app most recently used is one the config names
        madeDir = CONFIG.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(CONFIG)) {
            writer.write("<config><property name=\"app.multi.disable\"><value>com.example.a</value>"
                    + "<value>com.example.b</value></property></config>");
        }
        // com.example.c, used 3000 ms ago, is not in the config; once com.example.b is used 2000
        // ms ago it is the most recent and is listed, so multi-screen is disabled.
        used("com.example.c", 3000);
        assertFalse(SysUiManager.isMultiScreenDisabled(app));
        used("com.example.b", 2000);
        assertTrue(SysUiManager.isMultiScreenDisabled(app));
    }

    @Test
    public void titlesIgnoredByDeviceProperties() {
        // With no properties set no title is ignored. wifidisabled hides wifi, bledisabled hides
        // bt, is_wifionly set to WIFIONLY hides simdataconnection, and mddisabled hides cell on
        // its own, checked after is_wifionly is cleared.
        assertFalse(SysUiManager.ignoreTitle("wifi") || SysUiManager.ignoreTitle("cell"));
        assertTrue(DeviceManager.isNetworkTypeSupported(ConnectivityManager.TYPE_WIFI));
        SystemProperties.set("persist.sys.nls.wifidisabled", "true");
        SystemProperties.set("persist.sys.nls.bledisabled", "true");
        SystemProperties.set("persist.sys.is_wifionly", "WIFIONLY");
        assertTrue(SysUiManager.ignoreTitle("wifi") && SysUiManager.ignoreTitle("bt"));
        assertTrue(SysUiManager.ignoreTitle("simdataconnection"));
        assertFalse(SysUiManager.ignoreTitle("other"));
        // With these three properties set, DeviceManager reports Wi-Fi, mobile and Bluetooth as
        // unsupported while Ethernet stays supported.
        assertFalse(DeviceManager.isNetworkTypeSupported(ConnectivityManager.TYPE_WIFI));
        assertFalse(DeviceManager.isNetworkTypeSupported(ConnectivityManager.TYPE_MOBILE));
        assertFalse(DeviceManager.isNetworkTypeSupported(ConnectivityManager.TYPE_BLUETOOTH));
        assertTrue(DeviceManager.isNetworkTypeSupported(ConnectivityManager.TYPE_ETHERNET));
        SystemProperties.set("persist.sys.is_wifionly", "");
        SystemProperties.set("persist.sys.nls.mddisabled", "true");
        assertTrue(SysUiManager.ignoreTitle("cell"));
    }

    @Test
    public void floatScreenLockLocksAllButSystemUi() {
        View systemUiView = new StatusBarWindowView(app);
        // isLockOpened is true only with nlslock_screen at 1, and then for a null view or a
        // StatusBarWindowView but not for a plain View; a null context gives false.
        assertFalse(FloatScreenLock.isLockOpened(app, null));
        Settings.Global.putInt(resolver, "nlslock_screen", 1);
        assertTrue(FloatScreenLock.isLockOpened(app, null));
        assertTrue(FloatScreenLock.isLockOpened(app, systemUiView));
        assertFalse(FloatScreenLock.isLockOpened(app, new View(app)));
        assertFalse(FloatScreenLock.isLockOpened(null, null));
    }
}
