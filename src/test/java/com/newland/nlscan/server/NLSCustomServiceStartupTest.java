/*
 * Robolectric tests of the configuration that NLSCustomService applies when it starts, read
 * through DeviceFileTracker's config and other device files. The cases are: action and extra names
 * overridden by config, first-boot settings applied once, the product model from config and then
 * from the database, and a one-time copy of the admin settings database. Config can rewrite the
 * static action-name fields of NLSCustomBroadcastActions. setUp therefore saves them and tearDown
 * restores them, and every test calls Start.services only after preparing its files.
 */
package com.newland.nlscan.server;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.newland.nlscan.DeviceFileTracker;
import com.newland.nlscan.Start;
import com.newland.nlscan.common.UnrecoverableDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The start-up configuration that NLSCustomService's constructor takes from the device files. */
@RunWith(RobolectricTestRunner.class)
public class NLSCustomServiceStartupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final DeviceFileTracker files = new DeviceFileTracker();
    /**
     * The original value of each rewritable action-name field, so tearDown can undo config
     * overrides for later tests.
     */
    private final Map<Field, Object> actionNames = new HashMap<>();
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        for (Field field : NLSCustomBroadcastActions.class.getDeclaredFields()) {
            // Only static non-final fields can be changed by config, so only those are saved.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                actionNames.put(field, field.get(null));
            }
        }
        // Tracked so that the custom settings database created during a test is deleted, and a
        // model stored there cannot reach the next test.
        files.track("/unrecoverable/customdata/customsettings.db");
    }

    @After
    public void tearDown() throws Exception {
        for (Map.Entry<Field, Object> entry : actionNames.entrySet()) {
            // Puts the default action names back before the files are removed.
            entry.getKey().set(null, entry.getValue());
        }
        files.removeMade();
    }

    @Test
    public void actionAndExtraNamesFromConfigAreTheOnesTheReceiverAnswers() throws Exception {
        // Renames the status-bar action and its enable extra; the mode-value entry is also set but
        // is not checked here.
        files.config(new String[] {"nlscan.manager.statusbar.action", "test.action.STATUSBAR"},
                new String[] {"nlscan.manager.statusbar.param.enable", "TEST_ENABLE"},
                new String[] {"nlscan.manager.usbmode.param.mode.value", "7"});
        Start.services(app);
        Settings.System.putInt(resolver, "statusbar_switch_state", 1);

        app.sendBroadcast(new Intent("nlscan.action.STATUSBAR_SWITCH_STATE").putExtra("ENABLE", false));
        shadowOf(Looper.getMainLooper()).idle();
        // The old action is no longer answered, so the earlier value 1 stays; the default -1 would
        // show a missing key.
        assertEquals(1, Settings.System.getInt(resolver, "statusbar_switch_state", -1));

        app.sendBroadcast(new Intent("test.action.STATUSBAR").putExtra("TEST_ENABLE", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Settings.System.getInt(resolver, "statusbar_switch_state", -1));
    }

    /**
     * The fixture file has comment and blank lines mixed in; the expected list holds only the two
     * package names.
     */
    @Test
    public void firstBootSettingsAreAppliedOnce() throws Exception {
        // packages_hide.txt is read from this folder; the trailing slash is part of the path
        // prefix.
        SystemProperties.set("persist.sys.customfilepath", tmp.getRoot().getPath() + "/");
        // Comment and blank lines are skipped; the remaining names are joined with commas in file
        // order.
        Files.write(tmp.newFile("packages_hide.txt").toPath(), "# hidden\ncom.example.a\n\ncom.example.b\n".getBytes());
        // The settings_system and settings_global prefixes write the key that follows them into
        // the matching Settings table.
        files.config(new String[] {"nlscan.manager.settings_system.nls_test_system", "5"},
                new String[] {"nlscan.manager.settings_global.nls_test_global", "on"},
                new String[] {"nlscan.configinfo.brightness", "100"},
                new String[] {"nlscan.configinfo.frontsize", "1.15"},
                new String[] {"nlscan.configinfo.dpi", "320"},
                new String[] {"nlscan.configinfo.gnssopmode_default", "2"},
                new String[] {"nlscan.manager.statusbar.param.enable.value", "false"},
                new String[] {"nlscan.manager.homekeyenable.value", "false"});
        Start.services(app);

        assertEquals("com.example.a,com.example.b", Settings.System.getString(resolver, "nls_hide_pkgs"));
        assertEquals("5", Settings.System.getString(resolver, "nls_test_system"));
        assertEquals("on", Settings.Global.getString(resolver, "nls_test_global"));
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(1.15f, Settings.System.getFloat(resolver, Settings.System.FONT_SCALE), 0.001f);
        assertEquals("2", SystemProperties.get("persist.sys.gnssopmode_default"));
        assertEquals(0, Settings.System.getInt(resolver, "statusbar_switch_state"));
        assertEquals(0, Settings.System.getInt(resolver, "homekey_switch_state"));
        // config_frist_set set to 1 marks the first-boot settings as done.
        assertEquals(1, Settings.System.getInt(resolver, "config_frist_set"));

        // User changes made after the first start survive a restart, because the settings are not
        // applied again.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);
        Settings.System.putInt(resolver, "homekey_switch_state", 1);
        Start.services(app);
        assertEquals(30, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(1, Settings.System.getInt(resolver, "homekey_switch_state"));
    }

    @Test
    public void productModelComesFromConfigAndThenFromTheCustomSettingsDatabase() throws Exception {
        files.config(new String[] {"nlscan.product.model", "CFG-MODEL"},
                new String[] {"nlscan.product.model.base", "BASE"},
                new String[] {"nlscan.product.manufacturer", "Maker"},
                new String[] {"nlscan.product.btname", "BT-NAME"});
        // Config alone sets the model, type, brand and Bluetooth name properties.
        Start.services(app);
        assertEquals("CFG-MODEL", SystemProperties.get("ro.product.model"));
        assertEquals("BASE", SystemProperties.get("persist.sys.type"));
        assertEquals("Maker", SystemProperties.get("ro.product.brand"));
        assertEquals("BT-NAME", SystemProperties.get("persist.sys.btname"));

        // A model stored in the custom settings database takes precedence over config and is also
        // written to the device and name properties.
        new UnrecoverableDataSource(app).insertOrUpdate("nlscan.product.model", "DB-MODEL");
        Start.services(app);
        assertEquals("DB-MODEL", SystemProperties.get("ro.product.model"));
        assertEquals("DB-MODEL", SystemProperties.get("ro.product.device"));
        assertEquals("DB-MODEL", SystemProperties.get("ro.product.name"));
    }

    @Test
    public void defaultAdminSettingsDatabaseIsCopiedOnceAndPinsTheAdminHome() throws Exception {
        // The admin app's default settings database is copied from the unrecoverable store into
        // that app's data directory.
        files.write("/unrecoverable/databases/settings.db", "admin settings");
        File copy = files.track("/data/data/com.nlscan.android.admin/databases/settings.db");
        Start.services(app);

        assertEquals("admin settings", new String(Files.readAllBytes(copy.toPath())));
        // The copy also turns the home key off and pins the admin user activity as the launcher.
        assertEquals(0, Settings.System.getInt(resolver, "homekey_switch_state"));
        assertEquals("com.nlscan.android.admin/com.nlscan.android.admin.module.user.UserActivity",
                Settings.System.getString(resolver, "home_prefered_launcher"));
        assertEquals("true", SystemProperties.get("persist.sys.defdbcopyed"));

        copy.delete();
        // persist.sys.defdbcopyed is now true, so the deleted copy is not written again.
        Start.services(app);
        assertFalse(copy.exists());
    }
}
