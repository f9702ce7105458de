/*
 * Static facade over the FlashLightOperationEx singleton that exposes its dim-duration,
 * user-activity summary and next-timeout calculations to the power manager. All calls share that
 * singleton's isDim state, so setPreUserActivitySummary should run before the summary and timeout
 * calls.
 */
package com.newland.nlscan.powersave;

import android.content.Context;

public class NLSBrightnessManagerEx {

    public static long getScreenDimDurationLocked(Context context, long screenOffTimeout, long mMaximumScreenDimDurationConfig, float mMaximumScreenDimRatioConfig) {
        return FlashLightOperationEx.getInstance().getScreenDimDurationLocked(context, screenOffTimeout, mMaximumScreenDimDurationConfig, mMaximumScreenDimRatioConfig);
    }

    public static int getUserActivitySummary(Object powerManagerService, int userActivitySummary) {
        return FlashLightOperationEx.getInstance().getUserActivitySummary(powerManagerService, userActivitySummary);
    }

    public static void setPreUserActivitySummary(Object powerManagerService, int userActivitySummary) {
        FlashLightOperationEx.getInstance().setPreUserActivitySummary(powerManagerService, userActivitySummary);
    }

    /**
     * The int interval selects the overload that adds the button light interval outside the
     * scan-key dim case.
     */
    public static long getNextTimeOut(long lastUserActivityButtonTime,
                                      int BUTTON_LIGHT_INTERVAL, long screenOffTimeout) {
        return FlashLightOperationEx.getInstance().getNextTimeOut(lastUserActivityButtonTime, BUTTON_LIGHT_INTERVAL, screenOffTimeout);
    }

    /**
     * The long oldValue selects the other overload, which returns oldValue unchanged unless the
     * scan-key dim case applies.
     */
    public static long getNextTimeOutEx(long lastUserActivityTime,
                                        long oldValue, long screenOffTimeout) {
        return FlashLightOperationEx.getInstance().getNextTimeOut(lastUserActivityTime, oldValue, screenOffTimeout);
    }
}
