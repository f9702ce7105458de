/*
 * Static entry point for system UI policy. It reads and writes the "show_status_bar",
 * "show_nav_bar" and "setting_button_enabled" system settings, reads a lock-screen property,
 * passes multi-screen checks to one MultiScreenManager, and hides status bar tiles for radios that
 * DeviceManager reports as disabled. A settings-button controller is built on the first button
 * call and then shared by every later call.
 */
package com.newland.nlscan.systemui;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.newland.nlscan.device.DeviceManager;

public class SysUiManager {
    private static final String TAG = "SysUiManager";
    private static MultiScreenManager manager = new MultiScreenManager();
    private static BarSettingIconController iconController;

    public static void settingButtonControl(View settingsButton, Context context) {

        Log.d(TAG, "settingButtonControl has been called, " + settingsButton + "---" + context);
        if (settingsButton == null || context == null) {
            return;
        }
        // Only the first call builds the controller; later calls with another button or context
        // change nothing here.
        if (iconController == null) {
            iconController = new BarSettingIconController(context, settingsButton);
            iconController.addIconManager();
        }
    }

    public static void setButtonVisibility(View view, Context context) {
        if (view == null) {
            return;
        }
        // This overload builds the controller from whatever view arrives first, then applies
        // visibility to the given view on every call.
        if (iconController == null) {
            iconController = new BarSettingIconController(context, view);
            iconController.addIconManager();
        }
        iconController.setButtonVisibility(view);
    }

    public static void settingButtonControl(FrameLayout layout, View settingsButton, Context context) {

        Log.d(TAG, "settingButtonControl has been called, " + settingsButton + "---" + context);
        if (settingsButton == null || context == null) {
            return;
        }
        if (iconController == null) {
            iconController = new BarSettingIconController(context, settingsButton, layout);
            iconController.addIconManager();
        }
    }

    public static boolean isSettingButtonEnabled(Context context) {
        int settingButtonEnabled = Settings.System.getInt(context.getContentResolver(),
                "setting_button_enabled", 1);
        return settingButtonEnabled == 1;
    }

    public static boolean isLockScreenDisabled() {
        // Any non-empty value of the property counts as disabled, whatever it contains.
        return !TextUtils.isEmpty(SystemProperties.get("persist.sys.nls.lockconfig", ""));
    }

    public static boolean isMultiScreenDisabled(Context context) {
        Log.d(TAG, "isMultiScreenDisabled has been called");
        // Disabled if either the device-wide check or the package check says so.
        return manager.isMultiScreenDisabled(context)
                || manager.isMultiDisabledInPkg(context);
    }

    public static void setShowStatusBar(Context context, boolean show) {
        Settings.System.putInt(context.getContentResolver(),
                "show_status_bar",show ? 1:0);
    }

    public static void setShowNavBar(Context context, boolean show) {
        Settings.System.putInt(context.getContentResolver(),
                "show_nav_bar",show ? 1:0);
    }

    public static boolean getShowStatusBar(Context context) {
        // Unset reads as 1, so both bars default to shown.
        return Settings.System.getInt(context.getContentResolver(),
                "show_status_bar", 1) == 1;
    }

    public static boolean getShowNavBar(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                "show_nav_bar", 1) == 1;
    }

    public static boolean ignoreTitle(String name) {
        // A null name throws NullPointerException from the string switch; names not listed are
        // never ignored.
        switch (name) {
            case "wifi":
                return DeviceManager.isWifiDisabled();
            case "bt":
                return DeviceManager.isBluetoothDisabled();
            case "cell":
            case "dataconnection":
            case "simdataconnection":
                // Cell and data tiles are hidden when mobile data is off or the device is Wi-Fi
                // only.
                return DeviceManager.isMobileDataDisabled() || DeviceManager.isWifiOnly();
            default:
                return false;
        }
    }
}
