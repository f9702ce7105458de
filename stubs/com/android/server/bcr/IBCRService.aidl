// Stand-in for the device's scanner service interface.
package com.android.server.bcr;

import android.graphics.Bitmap;
import android.view.IScanCallback;
import com.nlscan.android.inputmethod.INLSInputConnectionWrapper;

interface IBCRService {
    boolean open();
    boolean startScan(int type, int mode, long timeout);
    boolean stopScan();
    String getScannerModel();
    int getScannerType();
    Bitmap getImage();
    void registerScanCallback(IScanCallback callback);
    void unregisterScanCallback(IScanCallback callback);
    void setCurInputConnection(INLSInputConnectionWrapper wrapper);
    INLSInputConnectionWrapper getCurInputConnection();
    boolean isNLSBroadcast(String action);
    int scanIOCtrl(int cmd, int value);
}
