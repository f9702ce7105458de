package android.view;

import android.content.Context;
import android.os.ServiceManager;

import com.android.server.bcr.BCRService;
import com.newland.nlscan.Start;
import com.nlscan.android.scan.ScanManager;
import com.nlscan.android.uhf.UHFManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: starts the services as SystemServer does and hands back the scanner service
 * stand-in; reset() clears what ScanProxy and the stand-ins keep in static fields.
 */
public final class ScanStandIns {
    private ScanStandIns() {
    }

    public static BCRService start(Context context) throws Exception {
        // State is cleared before starting so that handles cached by ScanProxy from a previous
        // test are not reused.
        reset();
        Start.services(context);
        return (BCRService) ServiceManager.getService("bcr_service");
    }

    public static void reset() {
        // With the handles nulled, ScanProxy looks its services up again on next use.
        ReflectionHelpers.setStaticField(ScanProxy.class, "mBCRService", null);
        ReflectionHelpers.setStaticField(ScanProxy.class, "mScanMgr", null);
        ReflectionHelpers.setStaticField(ScanProxy.class, "mZLTDDecoderService", null);
        ReflectionHelpers.setStaticField(ScanProxy.class, "mUHFMgr", null);
        // Clears the latch and aim flags that key handling keeps between press and release.
        ReflectionHelpers.setStaticField(ScanProxy.class, "mScanTrigger", false);
        ReflectionHelpers.setStaticField(ScanProxy.class, "mAimOn", false);
        ReflectionHelpers.setStaticField(ScanProxy.class, "mFunction", 1);
        // Nulling the singletons makes the next getInstance build new managers with empty settings
        // and triggers.
        ReflectionHelpers.setStaticField(ScanManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(UHFManager.class, "sInstance", null);
    }
}
