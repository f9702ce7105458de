/*
 * Adjusts power-manager screen-dim timing and user-activity flags around scan-key presses, through
 * a lazily created singleton. setPreUserActivitySummary records whether the dim bit was set into
 * isDim, and getUserActivitySummary and both getNextTimeOut overloads read isDim together with two
 * system properties, so it must be called first. Power-manager constants are read by reflection,
 * and a failed lookup counts as 0.
 */
package com.newland.nlscan.powersave;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.newland.nlscan.common.MyLog;

import java.lang.reflect.Field;

public class FlashLightOperationEx {

    private static final String TAG = FlashLightOperationEx.class.getSimpleName();
    /**
     * Fallback when the configured ratio is out of range, and the fixed ratio used by both
     * getNextTimeOut overloads.
     */
    private final float DEFAULT_DIM_RATIO = 0.6f;
    private boolean isDim = false;
    private static FlashLightOperationEx instance = null;

    private FlashLightOperationEx() {}

    /**
     * Created on first call and shared by every later caller, so isDim is shared state.
     */
    public static FlashLightOperationEx getInstance() {
        if (instance == null) {
            instance = new FlashLightOperationEx();
        }
        return instance;
    }

    /**
     * 获取是否开启省电模式
     *
     * @return true 开启省电模式
     */
    private boolean isPowerSaveMode() {
        // True exactly when persist.sys.enablepowersave is unset or empty; any non-empty value
        // gives false.
        return TextUtils.isEmpty(SystemProperties.get("persist.sys.enablepowersave", ""));
    }

    /**
     * 获取扫描键按下时是否保持屏幕灰暗
     *
     * @return true 属性未设置(默认)
     */
    private boolean scanKeyStopSleep() {
        // True exactly when persist.sys.scankeystopdim is unset or empty.
        return TextUtils.isEmpty(SystemProperties.get("persist.sys.scankeystopdim", ""));
    }

    /**
     * Power-save example: timeout 60000 and ratio 0.6 give max(40000, 36000) = 40000; a ratio of 0
     * or at least 1 falls back to 0.6. Otherwise timeout 60000, maximum 7000 and ratio 0.2 give
     * min(7000, 12000) = 7000.
     */
    long getScreenDimDurationLocked(Context context,
                                    long screenOffTimeout,
                                    long mMaximumScreenDimDurationConfig,
                                    float mMaximumScreenDimRatioConfig) {
        if (this.isPowerSaveMode()) {
            // 省电模式下按比例计算屏幕灰暗持续时间
            float dimRatio = getConfigDimRatio(context, DEFAULT_DIM_RATIO);
            if (dimRatio > 0f && dimRatio < 1f) {
                return (long) Math.max(screenOffTimeout - 20000, screenOffTimeout * dimRatio);
            } else {
                return (long) Math.max(screenOffTimeout - 20000, screenOffTimeout * DEFAULT_DIM_RATIO);
            }
        } else {
            // 屏幕灰暗持续时间 = min(最大灰暗持续时间, 超时时长*超时时长比例)
            return Math.min(
                    mMaximumScreenDimDurationConfig,
                    (long) (screenOffTimeout * mMaximumScreenDimRatioConfig));
        }
    }

    void setPreUserActivitySummary(Object powerManagerService, int userActivitySummary) {
        // If the constant cannot be read the mask is 0, so isDim becomes false.
        isDim = ((userActivitySummary & getField(powerManagerService,"USER_ACTIVITY_SCREEN_DIM")) != 0);
    }

    int getUserActivitySummary(Object powerManagerService, int userActivitySummary) {
        int summary = userActivitySummary;
        //扫描键不保持常亮且已按下扫描键
        if (scanKeyStopSleep() && scanKeyDown() && isDim) {
            summary |= getField(powerManagerService,"USER_ACTIVITY_SCREEN_DIM");
        } else {
            //Android R 取消背光
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                summary |= getField(powerManagerService,"USER_ACTIVITY_BUTTON_BRIGHT");
            }
            summary |= getField(powerManagerService,"USER_ACTIVITY_SCREEN_BRIGHT");
        }
        return summary;
    }

    private boolean scanKeyDown() {
        // An unset property reads as "" and falls through to false.
        final String presentKeyCode = SystemProperties.get("persist.sys.presentkeycode", "");
        switch (presentKeyCode) {
            //扫描键键值
            case "240":
            case "241":
            case "242":
                return true;

            default:
                return false;
        }
    }

    /**
     * Dim case example: last time 1000 and timeout 60000 give 1000 + 60000 - 36000 = 25000;
     * otherwise the button light interval is added to the last button time.
     */
    long getNextTimeOut(long lastUserActivityButtonTime, int BUTTON_LIGHT_INTERVAL, long screenOffTimeout) {
        //扫描键不保持常亮且已按下扫描键
        if (scanKeyStopSleep() && scanKeyDown() && isDim) {
            return (long) (lastUserActivityButtonTime + screenOffTimeout - (screenOffTimeout * DEFAULT_DIM_RATIO));
        }
        return lastUserActivityButtonTime + BUTTON_LIGHT_INTERVAL;
    }

    /**
     * Same dim-case formula; outside it the caller's oldValue is returned unchanged.
     */
    long getNextTimeOut(long lastUserActivityTime, long oldValue, long screenOffTimeout) {
        //扫描键不保持常亮且已按下扫描键
        if (scanKeyStopSleep() && scanKeyDown() && isDim) {
            return (long) (lastUserActivityTime + screenOffTimeout - (screenOffTimeout * DEFAULT_DIM_RATIO));
        }
        return oldValue;
    }

    /**
     * Loads the class through the service's own class loader so the lookup resolves; a 0 result on
     * any failure makes the callers' OR or mask a no-op.
     */
    private int getField(Object powerManagerService, String constant) {
        try {
            Class<?> classType = Class.forName("com.android.server.power.PowerManagerService", true, powerManagerService.getClass().getClassLoader());
            Field field = classType.getDeclaredField(constant);
            field.setAccessible(true);
            return field.getInt(powerManagerService);
        } catch (Exception e) {
            MyLog.d(TAG, "getField error:" + e.getMessage());
            return 0;
        }
    }


    private float getConfigDimRatio(Context context, float defaultValue) {
        // Reads nls_dim_ratio from global settings, giving defaultValue when it is not set.
        return Settings.Global.getFloat(context.getContentResolver(), "nls_dim_ratio", defaultValue);
    }
}
