/*
 * Passes address checks to the system service registered as "nlscustomservice", calling its
 * isAddrValid(String) by reflection so that no compile-time type is needed. init looks the service
 * up once through the application context. Until that lookup succeeds, or whenever the call fails,
 * every address is reported valid.
 */
package com.newland.nlscan.network;

import android.content.Context;

import com.newland.nlscan.common.MyLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetworkManagerEx {

    private static final String TAG = NetworkManagerEx.class.getSimpleName();

    private boolean mRequestedManager = false;

    private Object mNLSCustomManager;

    private NetworkManagerEx() {

    }

    public NetworkManagerEx init(Context context) {

        // mRequestedManager is set only when the lookup runs, so a call with a null context leaves
        // it false and a later init tries again; a null service result is still recorded and is
        // not retried.
        if (!mRequestedManager && context != null && context.getApplicationContext() != null) {
            mNLSCustomManager = context.getApplicationContext().getSystemService("nlscustomservice");
            mRequestedManager = true;
            MyLog.d(TAG, "on init ,mNLSCustomManager:" + mNLSCustomManager);
        } else if (!mRequestedManager) {
            MyLog.d(TAG, "init failed,context:" + context + ",context.getApplicationContext():" + (context == null ? "null" : context.getApplicationContext()));
        }
        // Returns the singleton, which is this same object because the constructor is private.
        return InnerHandle.INSTANCE;
    }

    public static NetworkManagerEx getInstance() {
        return InnerHandle.INSTANCE;
    }

    public boolean isAddrValid(String addr) {
        if (mNLSCustomManager != null) {
            return isAddrValid(mNLSCustomManager, addr);
        } else {
            MyLog.d(TAG, "mNLSCustomManager is null,do nothing");
            return true;
        }
    }

    private boolean isAddrValid(Object nlsCustomManager, String addr) {
        try {
            Method method = nlsCustomManager.getClass().getMethod("isAddrValid", String.class);
            return (Boolean) method.invoke(nlsCustomManager, addr);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            MyLog.e(TAG, "check addr failed");
            e.printStackTrace();
            return true;
        }
    }

    private static final class InnerHandle {
        static final NetworkManagerEx INSTANCE = new NetworkManagerEx();
    }
}
