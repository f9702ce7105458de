/*
 * Static facade that forwards key, user-activity, brightness and timeout events to a single
 * BrightnessOperation created when the class loads. Each method checks the instance for null
 * before delegating and falls back to a neutral result instead.
 */
package com.newland.nlscan.powersave;

import android.content.Context;
import android.os.Handler;

public class NLSBrightnessManager {
    private static BrightnessOperation operation = new BrightnessOperation();

    public static void processAction(int userActivityNoChangeLights) {
        if (operation!=null)
        {
            operation.processUserAction(userActivityNoChangeLights);
        }
    }
    public static void checkIfPowerSave(long eventTime,int mInterceptedKeyCode,int scanCodeDown) {
        {
            if (operation!=null)
                operation.checkIfPowerSave(eventTime,mInterceptedKeyCode,scanCodeDown);
        };
    }
    public static void updateBrightness(Handler mHandler, Context mContext,long now, long mLastWakeTime, long mLastUserActivityTime) {
        {
            if (operation!=null)
                operation.updateBrightness(mHandler,mContext,now,mLastWakeTime,mLastUserActivityTime);
        };
    }
    /**
     * With no operation this returns false, so the scan key is not treated as handled.
     */
    public static boolean checkScanKey(Object dpcObject, int eventType) {
        return operation != null && operation.checkScanKey(dpcObject,eventType);
    }

    public static void onUserActivityTimeout() {
        if (operation != null)
            operation.onUserActivityTimeout();
    }

    /**
     * Returns 0 instead of a timeout when there is no operation.
     */
    public static long getNextTimeout(int mScreenOffTimeout, long mLastWakeTime, long now,
                                      long mLastUserActivityTime, long screenDimDuration) {
        return operation!=null?operation.getNextTimeout(mScreenOffTimeout, mLastWakeTime,now,
                mLastUserActivityTime,screenDimDuration):0;
    }
}
