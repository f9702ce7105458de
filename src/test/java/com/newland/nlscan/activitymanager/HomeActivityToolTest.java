/*
 * Follows startNLSHomeActivity through the setup stages. With a boot app configured, it starts
 * nothing until the device is provisioned and then starts the boot activity with ACTION_VIEW. Once
 * a HOMEKEY_SWITCH_STATE broadcast turns the home key off and names a launcher, it starts nothing
 * until user setup completes and then starts that launcher with ACTION_MAIN.
 */
package com.newland.nlscan.activitymanager;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.NLSCustomManager;
import android.provider.Settings;

import com.newland.nlscan.DeviceFileTracker;
import com.newland.nlscan.Start;
import com.newland.nlscan.host.ShadowNLSActivityThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNLSActivityThread.class)
public class HomeActivityToolTest {
    /**
     * Writes the device config and remembers the files it creates; removeMade deletes them after
     * each test so they do not reach other tests.
     */
    private final DeviceFileTracker files = new DeviceFileTracker();

    @After
    public void removeFiles() {
        files.removeMade();
    }

    @Test
    public void bootApkStartsOnceProvisionedAndThePreferredLauncherWhenHomeKeyIsOff() throws Exception {
        // The entry is given as key, package and class, and the manager later reports package and
        // class joined by a comma.
        files.config(new String[] {"nlscan.bootapk", "com.example.boot", "com.example.boot.MainActivity"});
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        ShadowApplication shadowApp = shadowOf(app);
        // Tracked so the settings database under this path is removed after the test if the run
        // creates it.
        files.track("/unrecoverable/customdata/customsettings.db");
        Start.services(app);
        NLSCustomManager manager = (NLSCustomManager) app.getSystemService("nlscustomservice");

        // Before provisioning, the boot app is not reported, and the start call below launches
        // nothing.
        assertNull(manager.getBootapk());
        HomeActivityTool.startNLSHomeActivity(app, 0);
        assertNull(shadowApp.getNextStartedActivity());

        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 1);
        assertEquals("com.example.boot,com.example.boot.MainActivity", manager.getBootapk());
        HomeActivityTool.startNLSHomeActivity(app, 0);
        Intent boot = shadowApp.getNextStartedActivity();
        assertEquals(new ComponentName("com.example.boot", "com.example.boot.MainActivity"), boot.getComponent());
        assertEquals(Intent.ACTION_VIEW, boot.getAction());

        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        app.sendBroadcast(new Intent("nlscan.action.HOMEKEY_SWITCH_STATE").putExtra("ENABLE", false)
                .putExtra("PACKAGENAME", launcher.getPackageName()).putExtra("CLASSNAME", launcher.getClassName()));
        // Idling lets the home key receiver handle the broadcast before the next start call.
        shadowOf(Looper.getMainLooper()).idle();
        HomeActivityTool.startNLSHomeActivity(app, 0);
        // With the home key off, the boot app no longer starts, and the launcher still waits for
        // user setup.
        assertNull(shadowApp.getNextStartedActivity());

        Settings.Secure.putInt(resolver, Settings.Secure.USER_SETUP_COMPLETE, 1);
        HomeActivityTool.startNLSHomeActivity(app, 0);
        Intent home = shadowApp.getNextStartedActivity();
        assertEquals(launcher, home.getComponent());
        assertEquals(Intent.ACTION_MAIN, home.getAction());
    }
}
