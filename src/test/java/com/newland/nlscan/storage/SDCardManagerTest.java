/*
 * Checks SDCardManager's static helpers against Settings and system properties. With sd_enable
 * unset nothing is disabled; at 0 a public volume counts as disabled while the primary emulated
 * volume stays enabled. saveVolumnId stores its argument unchanged in persist.sys.nls.sdcardid.
 */
package com.newland.nlscan.storage;

import android.content.Context;
import android.os.SystemProperties;
import android.os.storage.VolumeInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SDCardManagerTest {
    @Test
    public void onlyRemovableCardIsDisabledBySetting() {
        Context app = RuntimeEnvironment.getApplication();
        VolumeInfo card = new VolumeInfo("public:179,1", VolumeInfo.TYPE_PUBLIC, null, null);
        VolumeInfo primary = new VolumeInfo("emulated;0", VolumeInfo.TYPE_EMULATED, null, null);
        primary.mountFlags = VolumeInfo.MOUNT_FLAG_PRIMARY;
        assertFalse(SDCardManager.isSDCardDisabled(app, card));
        Settings.System.putInt(app.getContentResolver(), "sd_enable", 0);
        assertTrue(SDCardManager.isSDCardDisabled(app, card));
        assertFalse(SDCardManager.isSDCardDisabled(app, primary));

        SDCardManager.saveVolumnId("/storage/ABCD-1234");
        assertEquals("/storage/ABCD-1234", SystemProperties.get("persist.sys.nls.sdcardid"));
    }
}
