/*
 * Robolectric tests of NLScanPackageManager covering three areas: runtime permission grants and
 * raised target SDKs for the default-grant packages, white-list checks on APK paths, and the
 * extra-APK install hooks. Packages are installed through the shadow package manager, each asking
 * only for CAMERA. The white-list and install tests work in /unrecoverable, with an app folder and
 * a config.xml. tearDown empties and removes these, and resets the shared default-grant list and
 * the WhiteListManager singleton (check mode 3000, empty list) so each test starts alike.
 */
package com.newland.nlscan.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;

import com.nlscan.android.config.NLSPermissionGrantPolicy;
import com.nlscan.android.whitelist.WhiteListManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NLScanPackageManagerTest {
    private static final File DIR = new File("/unrecoverable");
    private static final File APP_DIR = new File(DIR, "app");
    private static final File CONFIG = new File(DIR, "config.xml");
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Whether this test created DIR, so tearDown never removes a folder that existed before.
     */
    private boolean madeDir;

    @After
    public void tearDown() {
        NLSPermissionGrantPolicy.getDefaultGrantPackages().clear();
        // 3000 is the mode tearDown returns to; under it the first matchWhiteList call lets an
        // unlisted APK through with 1.
        WhiteListManager.getInstance().setCheckMode(3000);
        WhiteListManager.getInstance().whiteList.clear();
        // listFiles gives null when APP_DIR does not exist, as after the permission test, which
        // never makes it.
        File[] files = APP_DIR.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        APP_DIR.delete();
        CONFIG.delete();
        if (madeDir) {
            DIR.delete();
        }
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[] {Manifest.permission.CAMERA};
        // One flag per requested permission; 0 lacks PackageInfo.REQUESTED_PERMISSION_GRANTED, so
        // CAMERA starts denied and only a grant by the code under test makes it granted.
        info.requestedPermissionsFlags = new int[] {0};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void defaultPackagesGetTheirPermissionsAndNewTarget() {
        install("com.example.a");
        install("com.example.b");
        NLSPermissionGrantPolicy.getDefaultGrantPackages().add("com.example.a");
        // Only com.example.a is on the default-grant list, so only it is expected to end with
        // CAMERA granted.
        NLScanPackageManager.grantNewlandAppRuntimePermission(app, 0);
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission(Manifest.permission.CAMERA, "com.example.a"));
        assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(Manifest.permission.CAMERA, "com.example.b"));

        // A listed package's target 19 becomes 23, an unlisted one keeps 19, and a listed 25 stays
        // 25: the expected values fit raising listed targets to at least 23.
        assertEquals(23, NLScanPackageManager.getNewTargetVersion("com.example.a", 19));
        assertEquals(19, NLScanPackageManager.getNewTargetVersion("com.example.b", 19));
        assertEquals(25, NLScanPackageManager.getNewTargetVersion("com.example.a", 25));
        for (String name : new String[] {"com.example.a", "com.example.b"}) {
            PackageParser.Package pkg = new PackageParser.Package(name);
            pkg.applicationInfo.targetSdkVersion = 19;
            // The same rule must be applied in place to pkg.applicationInfo.targetSdkVersion.
            NLScanPackageManager.changeAppTargetVersion(pkg);
            assertEquals(name.endsWith("a") ? 23 : 19, pkg.applicationInfo.targetSdkVersion);
        }
    }

    @Test
    public void whiteListModeRefusesUnlistedApks() throws Exception {
        madeDir = DIR.mkdirs();
        APP_DIR.mkdirs();
        File apk = new File(APP_DIR, "Listed.apk");
        apk.createNewFile();
        File scanned = new File("/data/app/Scanned.apk");
        // Under the mode restored by tearDown, an APK that is not listed still gets 1.
        assertEquals(1, NLScanPackageManager.matchWhiteList(true, "com.example.a", apk.getPath(), scanned, 1));

        WhiteListManager.getInstance().setCheckMode(2000);
        // Under mode 2000 the same call gets -2; a false first argument or an empty package name
        // gives 1, so the check is skipped in those cases.
        assertEquals(-2, NLScanPackageManager.matchWhiteList(true, "com.example.a", apk.getPath(), scanned, 1));
        assertEquals(1, NLScanPackageManager.matchWhiteList(false, "com.example.a", apk.getPath(), scanned, 1));
        assertEquals(1, NLScanPackageManager.matchWhiteList(true, "", apk.getPath(), scanned, 1));
        WhiteListManager.getInstance().whiteList.add(apk.getPath());
        // Once the APK's own path is listed, it passes.
        assertEquals(1, NLScanPackageManager.matchWhiteList(true, "com.example.a", apk.getPath(), scanned, 1));
        // a path that is not there: the scanned file is checked
        assertEquals(-2, NLScanPackageManager.matchWhiteList(true, "com.example.a", "/nowhere.apk", scanned, 1));
        WhiteListManager.getInstance().whiteList.add(scanned.getPath());
        // Listing the scanned file's path lets the case with a missing path pass too.
        assertEquals(1, NLScanPackageManager.matchWhiteList(true, "com.example.a", "/nowhere.apk", scanned, 1));
    }

    @Test
    public void extraApkHooksFollowTheirCatchWhereScanTargetsAreMissing() throws Exception {
        // pms is a bare Object, so nothing the hooks look for on it exists; the test only needs
        // all three hooks to return without an exception escaping and both APK files to survive.
        Object pms = new Object();
        madeDir = DIR.mkdirs();
        APP_DIR.mkdirs();
        File listed = new File(APP_DIR, "Listed.apk");
        File other = new File(APP_DIR, "Other.apk");
        listed.createNewFile();
        other.createNewFile();
        try (FileWriter writer = new FileWriter(CONFIG)) {
            // The config names only app/Listed.apk under nlscan.apks, so Other.apk is the unlisted
            // file.
            writer.write("<config><property name=\"nlscan.apks\"><value>app/Listed.apk</value></property></config>");
        }
        NLScanPackageManager.installNLSExtraApks(pms, getClass().getClassLoader(), 0);
        NLScanPackageManager.installNLSExtraApksNew(pms, getClass().getClassLoader(), 0, 0, null, null);
        NLScanPackageManager.installNLSExtraApksEx(pms, getClass().getClassLoader(), 0, 0);
        // Both files, listed or not, must still exist after all three hooks.
        assertTrue(listed.exists());
        assertTrue(other.exists());
    }
}
