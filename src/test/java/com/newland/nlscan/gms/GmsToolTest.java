/*
 * Covers two GmsTool paths. lateInitCamera sets persist.sys.lateinitcamera to 1 only for the
 * preconditions package and leaves an existing value alone. setGmsTest returns -1 with no scanner
 * service and 0 once one is started, leaving 1 in ioctl 296 of that service.
 */
package com.newland.nlscan.gms;

import android.content.pm.PackageParser;
import android.os.SystemProperties;
import android.view.ScanStandIns;

import com.android.server.bcr.BCRService;
import com.newland.nlscan.host.ShadowNLSServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GmsToolTest {
    @Test
    public void preconditionsPackageDelaysCameraInit() {
        GmsTool.lateInitCamera(new PackageParser.Package("com.example.a"));
        assertEquals(0, SystemProperties.getInt("persist.sys.lateinitcamera", 0));
        GmsTool.lateInitCamera(new PackageParser.Package("com.android.preconditions.cts"));
        assertEquals(1, SystemProperties.getInt("persist.sys.lateinitcamera", 0));
        // A preset value of 2 survives the next call, so the tool does not overwrite a non-zero
        // value with 1.
        SystemProperties.set("persist.sys.lateinitcamera", "2");
        GmsTool.lateInitCamera(new PackageParser.Package("com.android.preconditions.cts"));
        assertEquals(2, SystemProperties.getInt("persist.sys.lateinitcamera", 0));
    }

    @Test
    public void gmsTestGoesToTheScannerIoctlAndFailsWithoutScannerService() throws Exception {
        // Resetting the service registry makes the first call find no scanner service.
        ShadowNLSServiceManager.reset();
        assertEquals(-1, GmsTool.setGmsTest());

        BCRService bcr = ScanStandIns.start(RuntimeEnvironment.getApplication());
        assertEquals(0, GmsTool.setGmsTest());
        assertEquals(Integer.valueOf(1), bcr.getIOCtrl(296));
    }
}
