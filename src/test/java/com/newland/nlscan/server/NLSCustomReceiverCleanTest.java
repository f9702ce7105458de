/*
 * Sets up six running processes with different kinds of package, starts the services, sends a
 * cleanram or screen-off broadcast, and reads which packages the ActivityManager shadow marks as
 * force-stopped. User apps are stopped unless named in the nocleanapp setting. System apps are
 * stopped only when listed, either in the app.clean.enable property of config.xml or, when that
 * file is absent, in app_enable_clean.txt. Files under /unrecoverable are written through
 * DeviceFileTracker and removed after each test.
 */
package com.newland.nlscan.server;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.newland.nlscan.DeviceFileTracker;
import com.newland.nlscan.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** cleanram and the clean after the screen goes off: which running apps are force-stopped. */
@RunWith(RobolectricTestRunner.class)
public class NLSCustomReceiverCleanTest {
    /**
     * test.user and test.noclean are installed as user apps and the rest as system apps, while
     * test.gone runs without being installed, so each name exercises a different branch.
     */
    private static final String[] RUNNING = {"test.user", "test.sys", "test.sys.keep", "com.android.systemui", "test.noclean", "test.gone"};
    private final DeviceFileTracker files = new DeviceFileTracker();
    private Application app;
    private ShadowActivityManager am;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        am = shadowOf(app.getSystemService(ActivityManager.class));
        List<RunningAppProcessInfo> running = new ArrayList<>();
        for (String name : RUNNING) {
            RunningAppProcessInfo info = new RunningAppProcessInfo();
            info.processName = name;
            running.add(info);
            if (!name.equals("test.gone")) {
                PackageInfo pkg = new PackageInfo();
                pkg.packageName = name;
                pkg.applicationInfo = new ApplicationInfo();
                pkg.applicationInfo.packageName = name;
                // Gives each installed package its own uid, 10001 upward in list order.
                pkg.applicationInfo.uid = 10000 + running.size();
                pkg.applicationInfo.flags = name.equals("test.user") || name.equals("test.noclean") ? 0 : ApplicationInfo.FLAG_SYSTEM;
                shadowOf(app.getPackageManager()).installPackage(pkg);
            }
        }
        am.setProcesses(running);
        // Exempts the user app test.noclean from cleaning.
        Settings.System.putString(app.getContentResolver(), "nocleanapp", "test.noclean");
        Start.services(app);
    }

    @After
    public void tearDown() {
        files.removeMade();
    }

    /**
     * Names the force-stopped packages in RUNNING order, space-separated, or returns an empty
     * string when none was stopped.
     */
    private String stopped() {
        StringBuilder sb = new StringBuilder();
        for (String name : RUNNING) if (am.isPackageForceStopped(name)) sb.append(name).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void cleanramStopsUserAppsAndListedSystemApps() throws Exception {
        files.write("/unrecoverable/config.xml", "<config><property name=\"app.clean.enable\">"
                + "<value>test.sys</value><value>test.other</value></property></config>");
        app.sendBroadcast(new Intent("nlscan.action.cleanram").putExtra("IS_NOTOAST", true));
        shadowOf(Looper.getMainLooper()).idle();
        // test.sys is listed and running, while test.other is listed but not running.
        // test.sys.keep and com.android.systemui are unlisted system apps, test.noclean is exempt
        // and test.gone is not installed, so only the first two names are stopped.
        assertEquals("test.user test.sys", stopped());
    }

    @Test
    public void withoutConfigTheSystemListFileIsRead() throws Exception {
        files.write("/unrecoverable/xml/app_enable_clean.txt", "test.sys.keep\n");
        app.sendBroadcast(new Intent("nlscan.action.cleanram").putExtra("IS_NOTOAST", true));
        shadowOf(Looper.getMainLooper()).idle();
        // With no config.xml the list comes from the text file naming test.sys.keep, so that app
        // is stopped and test.sys is not.
        assertEquals("test.user test.sys.keep", stopped());
    }

    @Test
    public void screenOffCleansAfterHalfAMinuteWhenEnabled() {
        SystemProperties.set("persist.sys.nlsautoclean", "true");
        Settings.System.putInt(app.getContentResolver(), "cleanram", 1);
        // The screen must still be off when the delayed clean runs.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Nothing has run at 29 seconds. One more second reaches the 30-second delay, and only the
        // user app is stopped because no system list is configured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("", stopped());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("test.user", stopped());
    }

    @Test
    public void screenOffWithTheScreenBackOnCleansNothing() {
        SystemProperties.set("persist.sys.nlsautoclean", "true");
        Settings.System.putInt(app.getContentResolver(), "cleanram", 1);
        // The power manager shadow is left reporting interactive, so the delayed clean finds the
        // screen on and stops nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(am.isPackageForceStopped("test.user"));
    }
}
