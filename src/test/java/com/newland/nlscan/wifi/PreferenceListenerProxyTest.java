/*
 * Robolectric tests of PreferenceListenerProxy, which drives three Wi-Fi preferences held by a
 * ConfigureWifiSettings: a VLAN checkbox, a performance list and a band list. It backs them either
 * with system properties and Settings.Global, or with an IWifiManager handed in. setUp builds a
 * SettingsContext with the array and string resources the proxy looks up, creates support-library
 * preferences by reflection, and writes the scan-interval config at the relative path
 * system/usr/xml. Each test calls init, then setManager, then registerPreferences, and then feeds
 * values through callChangeListener. When Wi-Fi is on, a pending change is accepted with clickOk.
 */
package com.newland.nlscan.wifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.settings.SettingsContext;
import com.android.settings.wifi.ConfigureWifiSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferenceListenerProxyTest {
    /**
     * This path is relative to the working directory; madeSystemDir records whether setUp created
     * system/, so tearDown removes only folders it made.
     */
    private static final File CONFIG = new File("system/usr/xml/nlscan_def_config.xml");
    /**
     * Two interval sets: performance_mode gives 15000 and 60000, normal_mode gives 20000 and
     * 90000. The test expects these in Settings.Global after choosing mode 0 and mode 1.
     */
    private static final String CONFIG_XML = "<config><wifi>"
            + "<performance_mode><config name=\"config_wifi_framework_scan_interval\">15000</config>"
            + "<config name=\"config_wifi_no_network_periodic_scan_interval\">60000</config></performance_mode>"
            + "<normal_mode><config name=\"config_wifi_framework_scan_interval\">20000</config>"
            + "<config name=\"config_wifi_no_network_periodic_scan_interval\">90000</config></normal_mode>"
            + "</wifi></config>";

    private Context app;
    private Context settings;
    private Object vlan;
    private Object performance;
    private Object band;
    private ConfigureWifiSettings fragment;
    private boolean madeSystemDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Map<String, Object> res = new HashMap<>();
        // Keys are "type/name" as SettingsContext resolves them; value i pairs with entry i, so
        // band "2" shows "2.4 GHz" and performance "1" shows "Normal".
        res.put("array/wifi_performance_values", new String[] {"0", "1"});
        res.put("array/wifi_performance_entries", new String[] {"Performance", "Normal"});
        res.put("array/wifi_band_values", new String[] {"0", "1", "2"});
        res.put("array/wifi_band_entries", new String[] {"Auto", "5 GHz", "2.4 GHz"});
        res.put("string/reboot_take_effect", "Restart Wi-Fi to apply");
        res.put("string/okay", "OK");
        settings = new SettingsContext(app, res);
        // The assignments inside the call keep each preference in a field, so the tests can read
        // it back later.
        fragment = new ConfigureWifiSettings(vlan = preference("CheckBoxPreference", "wifi_vlan_enable"),
                performance = preference("ListPreference", "wifi_performance"),
                band = preference("ListPreference", "wifi_band"));
        madeSystemDir = !new File("system").exists();
        CONFIG.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(CONFIG)) {
            writer.write(CONFIG_XML);
        }
    }

    @After
    public void tearDown() {
        CONFIG.delete();
        if (madeSystemDir) {
            // Deleted deepest first, since File.delete removes only empty folders.
            new File("system/usr/xml").delete();
            new File("system/usr").delete();
            new File("system").delete();
        }
    }

    private Object preference(String className, String key) throws Exception {
        // Built by reflection and later driven through call, so this class has no compile-time tie
        // to the support-library preference types.
        Object preference = Class.forName("android.support.v7.preference." + className)
                .getConstructor(Context.class).newInstance(app);
        call(preference, "setKey", key);
        return preference;
    }

    /**
     * Parameter types are not compared; the first public method with a matching name and argument
     * count is invoked.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void clickOk() {
        // Takes the most recent dialog, asserts it is showing, presses its positive button, and
        // idles the main looper so work posted by the click has run before the next assertion.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutManagerPreferencesFollowPropertiesSettingsAndConfigIntervals() throws Exception {
        // netsend "1" is expected to show the VLAN box checked; performance 1 and band 2 pick the
        // second and third list values.
        SystemProperties.set("persist.sys.netsend", "1");
        Settings.Global.putInt(app.getContentResolver(), "wifi_performance", 1);
        Settings.Global.putInt(app.getContentResolver(), "wifi_band", 2);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        PreferenceListenerProxy tool = new PreferenceListenerProxy();
        // init gets the resource context; a null manager leaves properties and Settings.Global
        // backing every preference.
        tool.init(settings, getClass().getClassLoader());
        tool.setManager(null);
        tool.registerPreferences(fragment);

        assertEquals(true, call(vlan, "isChecked"));
        assertEquals("1", call(performance, "getValue"));
        assertEquals("Normal", call(performance, "getSummary").toString());
        assertEquals("2", call(band, "getValue"));
        assertEquals("2.4 GHz", call(band, "getSummary").toString());

        // unchecking the VLAN box writes 0
        assertEquals(true, call(vlan, "callChangeListener", false));
        assertEquals("0", SystemProperties.get("persist.sys.netsend"));

        // Wi-Fi on: the mode, its setting and the scan intervals of performance_mode wait for OK
        assertEquals(false, call(performance, "callChangeListener", "0"));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "wifi_performance"));
        assertEquals("Normal", call(performance, "getSummary").toString());
        // The default of -1 shows the interval has not been written yet.
        assertEquals(-1, Settings.Global.getInt(app.getContentResolver(), "config_wifi_framework_scan_interval", -1));
        // After OK, the setting, list value and summary move to "0"/Performance, and the
        // performance_mode intervals are written.
        clickOk();
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "wifi_performance"));
        assertEquals("0", call(performance, "getValue"));
        assertEquals("Performance", call(performance, "getSummary").toString());
        assertEquals(15000, Settings.Global.getInt(app.getContentResolver(), "config_wifi_framework_scan_interval"));
        assertEquals(60000, Settings.Global.getInt(app.getContentResolver(), "config_wifi_no_network_periodic_scan_interval"));
        // Accepting the dialog must leave Wi-Fi on.
        assertTrue(wifi.isWifiEnabled());

        // no restart asked for: normal_mode intervals at once, no dialog
        tool.defRestart(false);
        // Cleared so that assertNull proves this change opened no new dialog.
        ShadowAlertDialog.reset();
        assertEquals(true, call(performance, "callChangeListener", "1"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(20000, Settings.Global.getInt(app.getContentResolver(), "config_wifi_framework_scan_interval"));
        assertEquals(90000, Settings.Global.getInt(app.getContentResolver(), "config_wifi_no_network_periodic_scan_interval"));

        // a value that is no number is refused
        assertEquals(false, call(band, "callChangeListener", "x"));
        // A numeric band is accepted and written at once, and its summary follows: 1 shows "5
        // GHz".
        assertEquals(true, call(band, "callChangeListener", "1"));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "wifi_band"));
        assertEquals("5 GHz", call(band, "getSummary").toString());
    }

    @Test
    public void managerHandedInIsReadAndWritten() throws Exception {
        // One array slot each for roaming, performance and band, so the anonymous manager can
        // change them.
        final int[] state = {0, 0, 0}; // roaming, performance, band
        IWifiManager manager = new IWifiManager() {
            public boolean getRoamingSwitch() { return state[0] == 1; }
            public void setRoamingSwitch(boolean enable) { state[0] = enable ? 1 : 0; }
            public int getWifiPerformance() { return state[1]; }
            public void setWifiPerformance(int performance) { state[1] = performance; }
            public int getWifiBand() { return state[2]; }
            public void setWifiBand(int band) { state[2] = band; }
        };
        // Roaming on and band 1 are set before registering; the preferences must read them from
        // the manager, giving checked, "0" and "1".
        state[0] = 1;
        state[2] = 1;
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off before registering; the performance change below depends on it.
        wifi.setWifiEnabled(false);
        PreferenceListenerProxy tool = new PreferenceListenerProxy();
        tool.init(settings, getClass().getClassLoader());
        tool.setManager(manager);
        tool.registerPreferences(fragment);
        assertEquals(Arrays.asList(true, "0", "1"),
                Arrays.asList(call(vlan, "isChecked"), call(performance, "getValue"), call(band, "getValue")));

        // With a manager, unchecking VLAN must reach setRoamingSwitch(false).
        call(vlan, "callChangeListener", false);
        assertEquals(0, state[0]);
        // Wi-Fi off: the value goes to the manager at once
        call(performance, "callChangeListener", "1");
        assertEquals(1, state[1]);
        call(band, "callChangeListener", "2");
        assertEquals(2, state[2]);
        // One of these changes still opens a dialog, since clickOk asserts one is showing;
        // accepting it must leave Wi-Fi off.
        clickOk();
        assertFalse(wifi.isWifiEnabled());
    }
}
