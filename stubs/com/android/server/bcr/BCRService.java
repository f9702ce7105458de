// Stand-in for the device's scanner service ("bcr_service"), created and registered by NLScanServiceUtil.
package com.android.server.bcr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;
import android.view.IScanCallback;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.nlscan.android.inputmethod.INLSInputConnectionWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BCRService extends IBCRService.Stub {
    private static final String TAG = "BCRService";
    /** The broadcasts that carry scan results to the clients when persist.sys.br.support is set. */
    private static final String ACTION_SEND_FILL_DATA = "com.nlscan.intent.action.ACTION_SEND_FILL_DATA";
    private static final String ACTION_SEND_EMULATE_KEY = "com.nlscan.intent.action.ACTION_SEND_EMULATE_KEY";
    private static final int CLIENT_FILL = 1;

    private final Context mContext;
    private final List<IScanCallback> mCallbacks = new ArrayList<>();
    private final Map<Integer, Integer> mIoCtrl = new HashMap<>();
    private INLSInputConnectionWrapper mCurInputConnection;
    private String mModel;
    private int mType = -1;
    private boolean mOpened;
    private boolean mScanning;
    private long[] mLastScan;
    private Bitmap mImage;

    public BCRService(Context context) {
        mContext = context;
    }

    public void systemReady() {
        Log.i(TAG, "systemReady");
    }

    /** The scan engine the device reports; none attached means open fails. */
    public synchronized void setScanner(String model, int type) {
        mModel = model;
        mType = type;
    }

    @Override
    public synchronized boolean open() {
        mOpened = mModel != null;
        return mOpened;
    }

    @Override
    public synchronized boolean startScan(int type, int mode, long timeout) {
        if (!mOpened) return false;
        mLastScan = new long[] {type, mode, timeout};
        mScanning = true;
        return true;
    }

    @Override
    public synchronized boolean stopScan() {
        mScanning = false;
        return mOpened;
    }

    /** The decoder's trigger line: pressed starts a scan on the open engine, released ends it. */
    public synchronized boolean trigger(boolean pressed) {
        if (!mOpened) return false;
        mScanning = pressed;
        return true;
    }

    public synchronized boolean isScanning() {
        return mScanning;
    }

    /** type, mode and timeout of the last startScan, or null. */
    public synchronized long[] getLastScan() {
        return mLastScan;
    }

    @Override
    public synchronized String getScannerModel() {
        return mModel;
    }

    @Override
    public synchronized int getScannerType() {
        return mType;
    }

    @Override
    public synchronized Bitmap getImage() {
        return mImage;
    }

    /** The engine decoded a barcode: the scan ends, the frame is kept and the clients get the result. */
    public void onDecoded(String barcode, Bitmap image) throws RemoteException {
        synchronized (this) {
            mScanning = false;
            mImage = image;
        }
        KeyEvent[] keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(barcode.toCharArray());
        if (SystemProperties.getBoolean("persist.sys.br.support", false)) {
            mContext.sendBroadcast(new Intent(ACTION_SEND_FILL_DATA).putExtra("EXTRA_FILL_DATA_1", barcode));
            mContext.sendBroadcast(new Intent(ACTION_SEND_EMULATE_KEY).putExtra("EXTRA_KEY_EVENT", keys));
            return;
        }
        for (IScanCallback callback : getScanCallbacks()) {
            if (!callback.isClientAvail()) continue;
            if (callback.getClientType() == CLIENT_FILL) {
                callback.onScanResultAutoFill(barcode, null);
            } else {
                callback.onScanResultEmulateKey(keys);
            }
        }
    }

    public List<IScanCallback> getScanCallbacks() {
        synchronized (mCallbacks) {
            return new ArrayList<>(mCallbacks);
        }
    }

    @Override
    public void registerScanCallback(IScanCallback callback) {
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
        }
    }

    @Override
    public void unregisterScanCallback(IScanCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    @Override
    public synchronized void setCurInputConnection(INLSInputConnectionWrapper wrapper) {
        mCurInputConnection = wrapper;
    }

    @Override
    public synchronized INLSInputConnectionWrapper getCurInputConnection() {
        return mCurInputConnection;
    }

    @Override
    public boolean isNLSBroadcast(String action) {
        return ACTION_SEND_FILL_DATA.equals(action) || ACTION_SEND_EMULATE_KEY.equals(action);
    }

    /** Sets an engine control command's value (kept for getIOCtrl): 0 when done. */
    @Override
    public synchronized int scanIOCtrl(int cmd, int value) {
        mIoCtrl.put(cmd, value);
        return 0;
    }

    public synchronized Integer getIOCtrl(int cmd) {
        return mIoCtrl.get(cmd);
    }
}
