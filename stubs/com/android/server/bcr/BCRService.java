package com.android.server.bcr;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the device's scanner service, created and registered as "bcr_service" by
 * NLScanServiceUtil.
 */
public class BCRService extends IBCRService.Stub {
    private static final String TAG = "BCRService";
    private final Context mContext;

    public BCRService(Context context) {
        mContext = context;
    }

    public void systemReady() {
        Log.i(TAG, "systemReady");
    }
}
