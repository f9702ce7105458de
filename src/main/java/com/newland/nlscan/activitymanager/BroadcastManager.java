/*
 * Lazily creates one shared BroadcastManager that turns the bcr_service binder into an interface
 * object through the reflected IBCRService.Stub.asInterface. It then answers isNLSBroadcast by
 * calling the same-named method on that object reflectively.
 */
package com.newland.nlscan.activitymanager;

import android.os.IBinder;
import android.os.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BroadcastManager {
    private Object mBcrService;

    private BroadcastManager() {
        if (mBcrService == null) {
            IBinder b = ServiceManager.getService("bcr_service");
            Method asInterfaceMethod = null;
            try {
                Class<?> stub = Class.forName("com.android.server.bcr.IBCRService$Stub");
                asInterfaceMethod = stub.getDeclaredMethod("asInterface", IBinder.class);
                // asInterface is static, so the stub Class passed as receiver is ignored. If any
                // reflective step fails, mBcrService stays null and isNLSBroadcast returns false.
                mBcrService = asInterfaceMethod.invoke(stub, b);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isNLSBroadcast(String action) {
        if (mBcrService != null) {
            Method isNLSBroadcast = null;
            try {
                // The method is looked up again on each call. Lookup or invocation failures are
                // logged and fall through to false.
                isNLSBroadcast = mBcrService.getClass().getDeclaredMethod("isNLSBroadcast", String.class);
                return (boolean) isNLSBroadcast.invoke(mBcrService, action);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Holder class: INSTANCE is built on the first getInstance call, and JVM class initialization
     * runs the constructor once.
     */
    private static final class InstanceHandle {
        private static final BroadcastManager INSTANCE = new BroadcastManager();
    }

    public static BroadcastManager getInstance() {
        return BroadcastManager.InstanceHandle.INSTANCE;
    }
}
