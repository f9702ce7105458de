package android.view;

import android.content.Context;
import android.os.ServiceManager;

import com.android.server.bcr.BCRService;
import com.newland.nlscan.Start;
import com.nlscan.android.scan.ScanManager;
import com.nlscan.android.uhf.UHFManager;

import java.lang.reflect.Field;

/**
 * Test helper: starts the services as SystemServer does and hands back the scanner service
 * stand-in; reset() clears what ScanProxy and the stand-ins keep in static fields.
 */
public final class ScanStandIns {
    private ScanStandIns() {
    }

    public static BCRService start(Context context) throws Exception {
        reset();
        Start.services(context);
        return (BCRService) ServiceManager.getService("bcr_service");
    }

    public static void reset() throws Exception {
        set(ScanProxy.class, "mBCRService", null);
        set(ScanProxy.class, "mScanMgr", null);
        set(ScanProxy.class, "mZLTDDecoderService", null);
        set(ScanProxy.class, "mUHFMgr", null);
        set(ScanProxy.class, "mScanTrigger", false);
        set(ScanProxy.class, "mAimOn", false);
        set(ScanProxy.class, "mFunction", 1);
        set(ScanManager.class, "sInstance", null);
        set(UHFManager.class, "sInstance", null);
    }

    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
