/*
 * Checks the policy helpers against a config.xml written under /unrecoverable before each test,
 * which lists the same two packages both as admins to hide and as device owners.
 * DeviceAdminSettingsController uses that list to decide which device admins skip scanning.
 * DeviceOwnerManager combines the list with the installed packages, the persist.sys.ownerapp
 * property and an owner file in the same directory. Packages are installed through Robolectric's
 * package manager shadow and results are read back from SystemProperties, so each case depends on
 * the order of its installs, property writes and file creation.
 */
package com.newland.nlscan.policy;

import android.app.admin.DeviceAdminInfo;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    private static final File DIR = new File("/unrecoverable");
    private static final File CONFIG = new File(DIR, "config.xml");
    private static final File OWNER = new File(DIR, "device_owner_2_com_example_mdm.xml");
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * True only when setUp itself created DIR, so tearDown removes the directory just in that case
     * and leaves an existing one in place.
     */
    private boolean madeDir;

    @Before
    public void setUp() throws Exception {
        madeDir = DIR.mkdirs();
        try (FileWriter writer = new FileWriter(CONFIG)) {
            writer.write("<config><property name=\"nlscan.admin.hide\"><value>com.example.mdm;com.example.b</value></property>"
                    + "<property name=\"nlscan.configinfo.deviceowner\"><value>com.example.mdm;com.example.b</value></property></config>");
        }
    }

    @After
    public void tearDown() {
        CONFIG.delete();
        OWNER.delete();
        if (madeDir) {
            DIR.delete();
        }
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Builds a DeviceAdminInfo by writing a bare ActivityInfo to a Parcel and reading it back
     * through the CREATOR. Rewinding to position 0 is needed because the read would otherwise
     * start after the written data. Only the package name matters to needSkipScan.
     */
    private static DeviceAdminInfo admin(String packageName) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".AdminReceiver";
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = packageName;
        Parcel parcel = Parcel.obtain();
        activity.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DeviceAdminInfo info = DeviceAdminInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return info;
    }

    @Test
    public void configuredAdminsAreSkipped() {
        DeviceAdminSettingsController controller = DeviceAdminSettingsController.getInstance();
        // com.example.b is in the configured list and com.example.c is not; a null admin is
        // reported as not skipped instead of failing.
        assertTrue(controller.needSkipScan(admin("com.example.b")));
        assertFalse(controller.needSkipScan(admin("com.example.c")));
        assertFalse(controller.needSkipScan(null));
    }

    /**
     * A null name selects the no-argument overload. fail() throws AssertionError, which is an
     * Error rather than an Exception, so it escapes the catch and a returned file still fails the
     * test.
     */
    private static void assertNoOwnerFile(String fileName) {
        try {
            File file = fileName == null ? DeviceOwnerManager.getNewlandOwnerFile()
                    : DeviceOwnerManager.getNewlandOwnerFile(fileName);
            fail("got " + file);
        } catch (Exception expected) {
            assertEquals("no need to set newland device owner", expected.getMessage());
        }
    }

    @Test
    public void ownerFileOnlyForInstalledConfiguredOwner() throws Exception {
        SystemProperties.set("persist.sys.ownerapp", "com.example.mdm");
        assertNoOwnerFile(null);
        DeviceOwnerManager.checkOwnerApp(app);
        // Nothing is installed yet, so no configured package is recorded.
        assertEquals("", SystemProperties.get("persist.sys.nls.mdmpkgs"));

        install("com.example.mdm");
        install("com.example.b");
        DeviceOwnerManager.checkOwnerApp(app);
        String found = SystemProperties.get("persist.sys.nls.mdmpkgs");
        // Both configured packages are now installed and are recorded comma-separated. Their order
        // is not fixed, so either order is accepted.
        assertTrue(found, found.equals("com.example.mdm,com.example.b") || found.equals("com.example.b,com.example.mdm"));
        // kept once found
        SystemProperties.set("persist.sys.nls.mdmpkgs", "com.example.mdm");
        DeviceOwnerManager.checkOwnerApp(app);
        assertEquals("com.example.mdm", SystemProperties.get("persist.sys.nls.mdmpkgs"));

        // The recorded package alone is not enough: the lookup still fails until the owner file
        // exists.
        assertNoOwnerFile(null);
        OWNER.createNewFile();
        assertEquals(OWNER.getPath(), DeviceOwnerManager.getNewlandOwnerFile().getPath());
        // The owner file's name carries com_example_mdm, so once persist.sys.ownerapp points at
        // com.example.b the lookup fails again.
        SystemProperties.set("persist.sys.ownerapp", "com.example.b");
        assertNoOwnerFile(null);
    }

    @Test
    public void namedOwnerFileOnceItsAppIsInstalled() throws Exception {
        OWNER.createNewFile();
        DeviceOwnerManager.checkOwnerApp(app, "com.example.mdm");
        // The file exists but its app is not installed yet, so the path overload still refuses it.
        assertNoOwnerFile(OWNER.getPath());
        install("com.example.mdm");
        DeviceOwnerManager.checkOwnerApp(app, "com.example.mdm");
        // After the owner app is installed, the same check sets persist.sys.nls.mdmexists and the
        // path is accepted. A path to a missing file and an empty path are still refused.
        assertEquals("true", SystemProperties.get("persist.sys.nls.mdmexists"));
        assertEquals(OWNER, DeviceOwnerManager.getNewlandOwnerFile(OWNER.getPath()));
        assertNoOwnerFile(OWNER.getPath() + ".missing");
        assertNoOwnerFile("");
    }
}
