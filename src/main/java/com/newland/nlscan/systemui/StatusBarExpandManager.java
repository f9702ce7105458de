/*
 * Static helpers around the "statusbar_switch_state" system setting, plus entry points that attach
 * a callback to, or detach, the shared StatusBarExpandObserver.
 */
package com.newland.nlscan.systemui;

import android.content.Context;
import android.provider.Settings;

public class StatusBarExpandManager {
    private static Context mContext;

    public static void setContext(Context context) { mContext = context; }

    /**
     * Needs setContext first. Returns true only for 1 or unset, while expandDisabled is true only
     * for 0, so a stored 2 makes both false.
     */
    public static boolean getExpandState() {
        return Settings.System.getInt(mContext.getContentResolver(),
                "statusbar_switch_state", 1) == 1;
    }

    public static boolean expandDisabled(Context context) {
        if(context != null) {
            return Settings.System.getInt(context.getContentResolver(),
                    "statusbar_switch_state", 1) == 0;
        }
        return false;
    }

    public static void registerManager(Context context, StatusBarExpandObserver.StatusBarExpandCallback callback) {
        StatusBarExpandObserver.getInstance().init(context).setCallback(callback);
    }
    public static void unregisterManager(Context context) {
        StatusBarExpandObserver.getInstance().deInit();
    }
}
