/*
 * Robolectric tests of how NLSCustomReceiver installs apps. An INSTALL_APK_ACTION broadcast
 * becomes a PackageInstaller session, which reports progress and result broadcasts, may start the
 * app, and may record its path in a keep-on-reset file. The tests also cover installs driven by
 * boot completion and by an internal result broadcast. Every test installs BootSetTool and starts
 * the services first. Files written or tracked through DeviceFileTracker are deleted in tearDown,
 * and the receiver's static install flag is cleared there too, so one test's boot install cannot
 * block the next test's installs.
 */
package com.newland.nlscan.server;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.newland.nlscan.BootSetTool;
import com.newland.nlscan.DeviceFileTracker;
import com.newland.nlscan.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NLSCustomReceiverInstallTest {
    /**
     * Records every path a test writes or tracks, so that removeMade can delete them afterwards,
     * including files that only the receiver creates.
     */
    private final DeviceFileTracker files = new DeviceFileTracker();
    private Application app;
    private ShadowPackageManager pm;
    private PackageInstaller installer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = shadowOf(app.getPackageManager());
        installer = app.getPackageManager().getPackageInstaller();
        BootSetTool.install(app);
        Start.services(app);
    }

    @After
    public void tearDown() throws Exception {
        files.removeMade();
        // Runs after removeMade so the static flag is reset even when a test leaves a boot install
        // marked as under way.
        notInstalling();
    }

    /** The receiver's static flag of a boot install under way, which nothing clears on API 28+. */
    private static void notInstalling() throws Exception {
        ReflectionHelpers.setStaticField(NLSCustomReceiver.class, "isInstalling", false);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // idle runs only the main-looper tasks that are due now, so the receiver's immediate work
        // is finished before any assertion; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        // Keeps overwriting found, so the latest matching broadcast wins; the result is null when
        // none was sent, which lets tests assert absence.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found = i;
        return found;
    }

    /** The host's parser knows the apk, and after a finished session the package is installed. */
    private void apk(String path, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Maps the file path to a PackageInfo, so an archive lookup on exactly this path answers
        // with pkg.
        pm.setPackageArchiveInfo(path, info);
    }

    private void installed(String pkg) {
        // Adds a MAIN/LAUNCHER activity, so that a launch intent for pkg resolves and the package
        // counts as installed.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Runs the main looper until the receiver has committed a session; its finish is still queued. */
    private int committedSession() {
        // Steps one task at a time instead of idling, so the session's queued finish stays
        // pending. The 100-task bound stops the loop if nothing is ever committed; get(0) then
        // throws rather than hanging.
        for (int i = 0; i < 100 && installer.getAllSessions().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return installer.getAllSessions().get(0).getSessionId();
    }

    @Test
    public void installApkKeepsPathInstallsSilentlyReportsAndLaunches() throws Exception {
        File apk = files.write("/cache/test/app.apk", "apk bytes");
        apk(apk.getPath(), "test.app");
        File keep = files.track("/unrecoverable/customdata/apps_keep_on_reset.txt");
        // Sent without send(), because idling here would also run the session's finish before
        // progress could be reported.
        app.sendBroadcast(new Intent("nlscan.action.INSTALL_APK_ACTION").putExtra("pkg_path", apk.getPath())
                .putExtra("run_after_finish", true).putExtra("keep_forever", true).putExtra("uid", "u1"));
        int id = committedSession();
        // keep_forever has appended the path plus a newline to the keep file by the time the
        // session is committed.
        assertEquals(apk.getPath() + "\n", new String(Files.readAllBytes(keep.toPath())));
        for (PackageInstaller.SessionCallback callback : shadowOf(installer).getAllSessionCallbacks()) {
            // Simulates the host reporting 50 % progress, which the receiver turns into
            // INSTALL_RESULT_PROGRESS with the caller's uid.
            callback.onProgressChanged(id, 0.5f);
        }
        Intent progress = lastBroadcast("nlscan.action.INSTALL_RESULT_PROGRESS");
        assertEquals("u1", progress.getStringExtra("uid"));
        assertEquals(0.5f, progress.getFloatExtra("progress", 0f), 0f);
        // The result is only broadcast when the queued finish runs, so none exists yet.
        assertNull(lastBroadcast("nlscan.action.INSTALL_RESULT"));
        // Registered before the finish runs, so the finished install finds test.app launchable;
        // status 1 and run_after_finish then start it.
        installed("test.app");
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = lastBroadcast("nlscan.action.INSTALL_RESULT");
        assertEquals("u1", result.getStringExtra("uid"));
        assertEquals(1, result.getIntExtra("install.result.extra.status", -1));
        assertEquals("test.app", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // A reset request deletes the keep-on-reset file.
        send(new Intent("nlscan.action.INSTALL_APK_ACTION").putExtra("reset", true));
        assertFalse(keep.exists());
    }

    @Test
    public void unreadableApkGoesThroughTheInstallerServiceToCache() throws Exception {
        // The real file lives under external storage, while the intent names it as
        // /sdcard/testsd.apk.
        File own = files.write(new File(Environment.getExternalStorageDirectory(), "testsd.apk").getPath(), "apk bytes");
        files.track("/unrecoverable/customdata/apps_keep_on_reset.txt");
        File copy = files.track("/cache/testsd.apk");
        // The parent directory must exist so a copy into /cache can be written.
        copy.getParentFile().mkdirs();
        // Archive info is registered on the /cache copy, because the session installs from that
        // path rather than from the original.
        apk(copy.getPath(), "test.sd");
        send(new Intent("nlscan.action.INSTALL_APK_ACTION").putExtra("pkg_path", "/sdcard/testsd.apk").putExtra("uid", "u2"));
        // Right after the broadcast no session exists yet; the work is delayed.
        assertTrue(installer.getAllSessions().isEmpty());
        // Advances the looper clock by one second, so the delayed install runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, installer.getAllSessions().size());
        Intent result = lastBroadcast("nlscan.action.INSTALL_RESULT");
        assertEquals("u2", result.getStringExtra("uid"));
        assertEquals(1, result.getIntExtra("install.result.extra.status", -1));
        // The /cache copy is deleted after the install, while the caller's own file is kept.
        assertFalse(copy.exists());
        assertTrue(own.exists());
        // run_after_finish was not set, so nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootCompletedCreatesFinishAndInstallsConfiguredApksOnce() throws Exception {
        files.write("/cache/test/a.apk", "a");
        files.write("/cache/test/b.apk", "b");
        // The config's apks.install property lists two apks in order.
        files.write("/unrecoverable/config.xml", "<config><property name=\"apks.install\">"
                + "<value>/cache/test/a.apk</value><value>/cache/test/b.apk</value></property></config>");
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // One session is opened per listed apk.
        assertEquals(2, installer.getAllSessions().size());
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "install_app"));
        boolean finish = false;
        // Succeeds if any log line under this tag starts the finish step.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlashLightOperation")) {
            finish |= item.msg.startsWith("start createFinish");
        }
        assertTrue(finish); // no IMEI and no MEID: the camera node is told the build finished

        notInstalling(); // only install_app keeps the second boot from installing again
        // With isInstalling cleared, the session count staying at 2 shows that install_app alone
        // stopped a second install.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, installer.getAllSessions().size());
    }

    @Test
    public void internalInstallResultLaunchesWhenAsked() throws Exception {
        installed("test.app");
        Settings.System.putInt(app.getContentResolver(), "nls_duration", 0);
        // run=false must start nothing; the following run=true must start test.app exactly once.
        send(new Intent("nlscan.action.INSTALL_RESULT_INTERNAL").putExtra("status", 1)
                .putExtra("install.result.extra.package", "test.app").putExtra("run", false));
        send(new Intent("nlscan.action.INSTALL_RESULT_INTERNAL").putExtra("status", 1)
                .putExtra("install.result.extra.package", "test.app").putExtra("run", true));
        Intent started = null;
        // The launch arrives on a real thread rather than through the looper, so the test polls
        // for up to 100 × 20 ms.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("test.app", started.getComponent().getPackageName());
        // A further wait with nothing started shows that the run=false intent produced no launch.
        Thread.sleep(100);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
