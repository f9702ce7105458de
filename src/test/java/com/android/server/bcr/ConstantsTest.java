/*
 * Checks the path, device, OEM and storage helpers in Constants against real host directories,
 * shadowed system properties, the build model and shadow storage volumes. The root-directory test
 * creates /unrecoverable when it can and deletes it afterwards. The property test relies on the
 * order of its sets, because each predicate reads the current property values. The storage test
 * adds UICC and USB volumes ahead of the internal and SD volumes.
 */
package com.android.server.bcr;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {
    private File made;

    @After
    public void tearDown() {
        // Only a directory this test created is deleted, so an existing /unrecoverable is left in
        // place.
        if (made != null) {
            made.delete();
        }
    }

    @Test
    public void persistRootDirIsTheFirstWritableOfItsCandidates() {
        File root = new File("/unrecoverable");
        // When none of the candidate roots exist, the persist root falls back to
        // /data/unrecoverable.
        if (!root.exists() && !new File("/oem").exists() && !new File("/persist").exists()) {
            assertEquals("/data/unrecoverable", Constants.getPersistRootDir());
        }
        // mkdirs is true only if the directory was created here, which is what marks it for
        // deletion.
        if (root.mkdirs()) {
            made = root;
        }
        assertEquals("/unrecoverable", Constants.getPersistRootDir());
        assertEquals("/unrecoverable/config.xml", Constants.getOEMConfigFilePath());
        // The data root stays /data/unrecoverable even when /unrecoverable exists.
        assertEquals("/data/unrecoverable", Constants.getPersistDataRootDir());
    }

    @Test
    public void deviceAndOemPredicatesReadTheirProperties() {
        assertFalse(Constants.isOEMChinaPost());
        // Lower-case "mt66" still counts as MT66, and on MT66 isOEMChinaPost is true.
        SystemProperties.set("persist.sys.type", "mt66");
        assertTrue(Constants.isMT66());
        assertTrue(Constants.isOEMChinaPost());
        // The type is moved off MT66 so that the OEM checks below depend on the OEM id alone.
        SystemProperties.set("persist.sys.type", "MT90");

        // Surrounding spaces in the OEM id are ignored.
        SystemProperties.set("persist.sys.oem.id", " jia_ji_kai_yun ");
        assertTrue(Constants.isJiaJiKY());
        assertFalse(Constants.isOEMChinaPost());
        SystemProperties.set("persist.sys.oem.id", "china-post");
        assertTrue(Constants.isOEMChinaPost());

        assertFalse(Constants.isZhongTong());
        // Any value of this property makes isZhongTong true.
        SystemProperties.set("sys.zto.pda.action.version", "1.0");
        assertTrue(Constants.isZhongTong());
        assertFalse(Constants.needIVTPrefix());
        // needIVTPrefix turns true once the model is SN-JK3110, with the ZhongTong property
        // already set.
        ShadowBuild.setModel("SN-JK3110");
        assertTrue(Constants.needIVTPrefix());
    }

    @Test
    public void storageLookupsSkipUiccAndUsbVolumes() {
        Application app = RuntimeEnvironment.getApplication();
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // With no volumes added, there is no internal storage to return.
        assertNull(Constants.getInternalStorage(app));
        StorageVolume uicc = volume("uicc", "UICC storage", false);
        StorageVolume internal = volume("internal", "Internal shared storage", false);
        StorageVolume usb = volume("usb", "USB storage", true);
        StorageVolume sd = volume("sd", "SD card", true);
        // The UICC and USB volumes come before the internal and SD volumes, so each lookup has to
        // skip them.
        for (StorageVolume v : new StorageVolume[] {uicc, usb, internal, sd}) {
            shadowOf(sm).addStorageVolume(v);
        }
        assertTrue(Constants.isUiccStorage(uicc, app));
        assertTrue(Constants.isUsbStorage(usb, app));
        assertEquals(internal, Constants.getInternalStorage(app));
        assertEquals(sd, Constants.getExternalStorage(app));
    }

    /**
     * Builds a mounted volume owned by the system user, passing the removable flag in two
     * positions and using /storage/<id> for both paths.
     */
    private static StorageVolume volume(String id, String description, boolean removable) {
        return new StorageVolume(id, new File("/storage/" + id), new File("/storage/" + id), description,
                false, removable, false, removable, false, 0, UserHandle.SYSTEM, null, null,
                Environment.MEDIA_MOUNTED);
    }
}
