/*
 * Decides whether the floating screen lock applies, based on the global setting nlslock_screen
 * being exactly 1. Without a target, every app except the system UI and the lock app itself is
 * locked; with a target, only one whose toString begins with "com.android.systemui" is.
 */
package com.newland.nlscan.systemui;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

public class FloatScreenLock {
    private static final String TAG = FloatScreenLock.class.getSimpleName();

    public static boolean isLockOpened(Context context, View target) {
        if (context == null) {
            return false;
        }

        String pkgName = context.getApplicationInfo().packageName;
        int enable = Settings.Global.getInt(context.getContentResolver(),
                "nlslock_screen", 0);
        // Any value other than 1, like a null context, means unlocked.
        if (enable == 1) {
            if (target == null) {
                //systemui and the float screen lock app itself are not locked
                if ("com.android.systemui".equals(pkgName)
                    || "com.newland.floatscreenlock".equals(pkgName)) {
                    return false;
                }
                return true;
            } else {
                if (target.toString().startsWith("com.android.systemui")) {
                    return true;
                }
            }
        }

        return false;
    }
}
