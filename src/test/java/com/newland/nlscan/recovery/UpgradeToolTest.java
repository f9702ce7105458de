/*
 * Checks how UpgradeTool.formatRomFilePath rewrites paths on each kind of storage location.
 */
package com.newland.nlscan.recovery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UpgradeToolTest {
    @Test
    public void romPathsRewrittenByVolume() {
        // A removable volume maps to /sdcard and user 0's emulated storage maps to /data/media/0.
        // Paths under user 10 and /cache are returned unchanged.
        assertEquals("/sdcard/ota/update.zip", UpgradeTool.formatRomFilePath("/storage/ABCD-1234/ota/update.zip"));
        assertEquals("/data/media/0/Download/update.zip",
                UpgradeTool.formatRomFilePath("/storage/emulated/0/Download/update.zip"));
        assertEquals("/storage/emulated/10/update.zip", UpgradeTool.formatRomFilePath("/storage/emulated/10/update.zip"));
        assertEquals("/cache/update.zip", UpgradeTool.formatRomFilePath("/cache/update.zip"));
    }
}
