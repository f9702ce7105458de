/*
 * Robolectric tests that each NLSCustomReceiver broadcast writes the right Settings values and
 * system properties, calls the right host service, or sends a reply. Device policy goes through
 * ShadowNLSDevicePolicyManager. Every test starts the services in setUp. send() delivers a
 * broadcast and then idles the main looper, so each assertion sees the receiver's finished work.
 * Host binders that Robolectric leaves empty are replaced with delegating proxies that record
 * their calls.
 */
package com.newland.nlscan.server;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.PowerManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.UsbManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.internal.telephony.ITelephony;
import com.newland.nlscan.Start;
import com.newland.nlscan.host.ShadowNLSDevicePolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNLSDevicePolicyManager.class)
public class NLSCustomReceiverTest {
    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // Starts the services, which register the receiver that every send below reaches.
        Start.services(app);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shortcut for an action that carries a single boolean extra.
     */
    private void send(String action, String key, boolean value) {
        send(new Intent(action).putExtra(key, value));
    }

    @Test
    public void switchesGoToSettingsAndProperties() throws Exception {
        // Each row pairs an action suffix with the Settings.System key that its ENABLE extra is
        // written to, as 0 or 1.
        String[][] toInt = {{"STATUSBAR_SWITCH_STATE", "statusbar_switch_state"}, {"SETTING_BUTTON_ENABLED", "setting_button_enabled"},
                {"SWITCH_RECENTS", "switch_recents"}, {"SD_ENABLE", "sd_enable"}, {"PHYSICAL_KEYS_ENABLE", "physicalkey_enable"},
                {"USB_CONNECT_ENABLE", "usb_connect_enable"}, {"SHOW_NAV_BAR", "show_nav_bar"}, {"SHOW_STATUS_BAR", "show_status_bar"}};
        for (String[] c : toInt) {
            send("nlscan.action." + c[0], "ENABLE", false);
            // The action name is used as the failure message, so a failure names the broken row.
            assertEquals(c[0], 0, Settings.System.getInt(cr, c[1]));
        }
        // Package and class names are stored as one flattened component string, "package/class".
        send(new Intent("nlscan.action.HOMEKEY_SWITCH_STATE").putExtra("ENABLE", false)
                .putExtra("PACKAGENAME", "p.k").putExtra("CLASSNAME", "p.k.Home"));
        assertEquals(0, Settings.System.getInt(cr, "homekey_switch_state"));
        assertEquals("p.k/p.k.Home", Settings.System.getString(cr, "home_prefered_launcher"));
        // The keycodes are comma separated; each one gets its own key_<code> setting, which
        // becomes "no" when status is false.
        send(new Intent("nlscan.action.KEYPAD_ACTION").putExtra("status", false).putExtra("keycodes", "131,132"));
        assertEquals("no", Settings.System.getString(cr, "key_131"));
        assertEquals("no", Settings.System.getString(cr, "key_132"));
        // Columns: action suffix, the name of its extra, the Settings.System key, and the
        // persist.sys.nls property suffix; false writes "no" to both stores.
        String[][] toNo = {{"TOUCH_SCREEN_ACTION", "status", "screen_switch_state", "touchscreen"},
                {"MENU_KEY_ACTION", "menu_key_extra", "menukey_switch_state", "menukeystate"},
                {"CONFIG_LOCK_ACTION", "status", "touchlock_switch_state", "lockconfig"}};
        for (String[] c : toNo) {
            send("nlscan.action." + c[0], c[1], false);
            assertEquals("no", Settings.System.getString(cr, c[2]));
            assertEquals("no", SystemProperties.get("persist.sys.nls." + c[3]));
        }
        // Keycode 0 is stored as the string "0", and the awake-key property becomes "no".
        send(new Intent("nlscan.action.AWAKE_KEY_ACTION").putExtra("menu_key_extra", 0));
        assertEquals("0", Settings.System.getString(cr, "awake_keycode"));
        assertEquals("no", SystemProperties.get("persist.sys.nls.awakekey"));
        // Enabling after disabling removes the values rather than writing "yes": the setting goes
        // from "no" to null and the property to an empty string.
        send("nlscan.action.CONFIG_LOCK_ACTION", "status", true);
        assertNull(Settings.System.getString(cr, "touchlock_switch_state"));
        assertEquals("", SystemProperties.get("persist.sys.nls.lockconfig"));
        send(new Intent("nlscan.action.NO_CLEAN_APP").putExtra("packages", "a.b,c.d"));
        assertEquals("a.b,c.d", Settings.System.getString(cr, "nocleanapp"));
        send(new Intent("nlscan.action.ACTIVITIES_DISABLE_CAMERA").putExtra("activities", "a.b.Cam"));
        assertEquals("a.b.Cam", Settings.System.getString(cr, "nocameraactv"));
        send("nlscan.action.HISTORY_TASK_MOTION", "ENABLE", true);
        assertEquals(1, Settings.System.getInt(cr, "nlsmultiscreen"));
        // The caller picks the Settings.Global key; the value is stored under it.
        send(new Intent("nlscan.action.ADD_RECENT_CAMERA_ACTIVITY").putExtra("settings_key", "recent_cam")
                .putExtra("settings_value", "a.b.Cam"));
        assertEquals("a.b.Cam", Settings.Global.getString(cr, "recent_cam"));
        // Writes both the receiver's own setting and the platform's ADB_ENABLED.
        send("nlscan.action.NLS_ADB_ENABLE", "ENABLE", true);
        assertEquals(1, Settings.System.getInt(cr, "nls_adb_enable"));
        assertEquals(1, Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED));
        send(new Intent("nlscan.action.HIDE_APPS").putExtra("pkgs", "x.y"));
        assertEquals("x.y", Settings.System.getString(cr, "nls_hide_pkgs"));
        // Sets whatever property key the intent names.
        send(new Intent("nlscan.action.setprop").putExtra("key", "persist.sys.setprop.test").putExtra("value", "v1"));
        assertEquals("v1", SystemProperties.get("persist.sys.setprop.test"));
        // An hour ahead of now, passed as a string in TIME_MS.
        long time = System.currentTimeMillis() + 3_600_000L;
        send(new Intent("nlscan.action.SET_TIME").putExtra("TIME_MS", String.valueOf(time)));
        assertEquals(time, SystemClock.uptimeMillis()); // the host keeps one clock
        send(new Intent("nlscan.action.ENABLE_LOCATION"));
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, Settings.Secure.getInt(cr, Settings.Secure.LOCATION_MODE));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi is turned off first, so the assertion below shows that the broadcast turned it on.
        wifi.setWifiEnabled(false);
        send(new Intent("nlscan.action.ENABLE_WIFI"));
        assertTrue(wifi.isWifiEnabled());
    }

    /**
     * Wraps calls in a proxy of the AIDL interface and attaches it to a local Binder under the
     * interface's name. Code that looks the service up through ServiceManager then reaches the
     * proxy in-process, with no IPC.
     */
    private static <T extends IInterface> void addService(String name, Class<T> type, Object calls) {
        Binder binder = new Binder();
        binder.attachInterface(ReflectionHelpers.createDelegatingProxy(type, calls), type.getName());
        ServiceManager.addService(name, binder);
    }

    @Test
    public void usbModeAndEnableNetworkReachTheHostServices() {
        // The host's "usb" and "phone" services, which Robolectric leaves empty: record the calls.
        List<Long> functions = new ArrayList<>();
        List<String> dataEnabled = new ArrayList<>();
        addService(Context.USB_SERVICE, IUsbManager.class, new Object() {
            // Must match the interface method's signature exactly for the proxy to reach it; it
            // records the requested functions bitmask.
            public void setCurrentFunctions(long f, int operationId) {
                functions.add(f);
            }
        });
        addService(Context.TELEPHONY_SERVICE, ITelephony.class, new Object() {
            // Records the subscription and the flag, so the assertion can check both.
            public void setDataEnabledForReason(int subId, int reason, boolean enabled, String pkg) {
                dataEnabled.add(subId + " " + enabled);
            }
        });
        TelephonyManager.disableServiceHandleCaching(); // it keeps the "phone" binder it found first
        // One active subscription, id 7 in slot 0; ENABLE_NETWORK should enable data on that id.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).buildSubscriptionInfo());

        // MODE values 2, 7 and 5 must map, in order, to MTP, RNDIS and no function.
        for (int mode : new int[] {2, 7, 5}) {
            send(new Intent("nlscan.action.USB_MODE").putExtra("MODE", mode));
        }
        assertEquals(Arrays.asList(UsbManager.FUNCTION_MTP, UsbManager.FUNCTION_RNDIS, UsbManager.FUNCTION_NONE), functions);
        send(new Intent("nlscan.action.ENABLE_NETWORK"));
        // Exactly one call, turning data on for subscription 7.
        assertEquals(Collections.singletonList("7 true"), dataEnabled);
    }

    /**
     * Returns the last matching broadcast, or null if there was none.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    @Test
    public void repliesWhenAskedAndSnReply() throws Exception {
        SystemProperties.set("persist.sys.nls.biresponse", "true");
        // Starts the services again after the property is set, so the reply setting is read.
        Start.services(app);
        // With cmd_id present, the reply broadcast echoes the cmd_id together with a boolean
        // result.
        send(new Intent("nlscan.action.STATUSBAR_SWITCH_STATE").putExtra("ENABLE", true).putExtra("cmd_id", "c1"));
        Intent reply = lastBroadcast("com.android.zto.pda.action.rec.allow_pull_statusbar");
        assertEquals("c1", reply.getStringExtra("cmd_id"));
        assertTrue(reply.getBooleanExtra("result", false));
        send(new Intent("nlscan.action.HOMEKEY_SWITCH_STATE").putExtra("ENABLE", true).putExtra("cmd_id", "c2"));
        assertEquals("c2", lastBroadcast("com.android.zto.pda.action.rec.allow_click_home_key").getStringExtra("cmd_id"));
        // ENABLE true without package or class leaves the preferred launcher as an empty string.
        assertEquals("", Settings.System.getString(cr, "home_prefered_launcher"));
        // cmd_value 0 is a time the receiver rejects, so the reply's result is false.
        send(new Intent("nlscan.action.SET_TIME").putExtra("cmd_value", 0L).putExtra("cmd_id", "c3"));
        reply = lastBroadcast("com.android.zto.pda.action.rec.set_systime");
        assertEquals("c3", reply.getStringExtra("cmd_id"));
        assertFalse(reply.getBooleanExtra("result", true));

        // The IMEI of slot 0 comes back as the sn extra of RESPONSE_SN.
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(0, "860000000000001");
        send(new Intent("nlscan.action.GET_SN").putExtra("cmd_id", "c4"));
        reply = lastBroadcast("nlscan.action.RESPONSE_SN");
        assertEquals("c4", reply.getStringExtra("cmd_id"));
        assertEquals("860000000000001", reply.getStringExtra("sn"));
    }

    @Test
    public void withoutBiresponseNoReply() {
        // biresponse is unset here, so the same broadcast that was answered above gets no reply.
        send(new Intent("nlscan.action.STATUSBAR_SWITCH_STATE").putExtra("ENABLE", true).putExtra("cmd_id", "c1"));
        assertNull(lastBroadcast("com.android.zto.pda.action.rec.allow_pull_statusbar"));
    }

    @Test
    public void powerOffRebootAndDevicePermissions() throws Exception {
        send(new Intent("nlscan.action.POWER_OFF"));
        // POWER_OFF starts the platform shutdown request with confirmation turned off.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.internal.intent.action.REQUEST_SHUTDOWN", started.getAction());
        assertFalse(started.getBooleanExtra("android.intent.extra.KEY_CONFIRM", true));
        send(new Intent("nlscan.action.REBOOT"));
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());

        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName("a.b", "a.b.Admin");
        // The first owner request comes without WRITE_SECURE_SETTINGS and without an active admin,
        // and leaves no owner. After both are in place, the same intent makes a.b the owner.
        Intent owner = new Intent("nlscan.action.DEVICE_PERMISSION_ACTION").putExtra("package", "a.b")
                .putExtra("class", "a.b.Admin").putExtra("permission", "device_owner");
        send(owner);
        assertFalse(dpm.isDeviceOwnerApp("a.b"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        send(new Intent("nlscan.action.DEVICE_PERMISSION_ACTION").putExtra("package", "a.b")
                .putExtra("class", "a.b.Admin").putExtra("permission", "device_admin"));
        assertTrue(dpm.isAdminActive(admin));
        send(owner);
        assertTrue(dpm.isDeviceOwnerApp("a.b"));
    }

    @Test
    public void grantRuntimePermissionGoesToThePermissionPolicy() {
        // A package that requests CAMERA with flags 0, so the permission is not granted yet.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.granted";
        info.requestedPermissions = new String[] {Manifest.permission.CAMERA};
        info.requestedPermissionsFlags = new int[] {0};
        shadowOf(app.getPackageManager()).installPackage(info);

        // Note the capitalised extra key "Package".
        send(new Intent("nlscan.action.GrantRuntimePermission").putExtra("Package", "com.example.granted"));
        assertEquals(PackageManager.PERMISSION_GRANTED,
                app.getPackageManager().checkPermission(Manifest.permission.CAMERA, "com.example.granted"));
    }

    @Test
    public void deviceNodeCommandsRunWithoutError() {
        // Device-node commands have no observable state here; the test only checks that none of
        // them logged a line starting with "err=".
        send(new Intent("nlscan.action.LED_ON"));
        send(new Intent("nlscan.action.LED_OFF"));
        send(new Intent("nlscan.action.WIFI_BAND").putExtra("wifi_band_value", "1"));
        send(new Intent("nlscan.action.DISABLE_CAMERA").putExtra("disable", true));
        send(new Intent("nlscan.action.KEYBOARD_LED_FLASH"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FS_NLSCustomReceiver")) {
            assertFalse(item.msg, item.msg.startsWith("err="));
        }
    }
}
