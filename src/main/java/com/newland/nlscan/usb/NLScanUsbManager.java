/*
 * Applies the device's default USB function, taken from the "persist.sys.usbdeffunc" property, to
 * a USB manager passed as Object, calling its setCurrentFunctions by reflection. Before Android P
 * the function is passed as a string with a data-unlock flag. From P on it becomes the long
 * constant of the matching name, read from UsbManager by reflection. refreshDisk sends a
 * media-mounted broadcast when the function is anything other than none or adb. The remaining
 * methods store the USB-connect and ADB toggles in settings.
 */
package com.newland.nlscan.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.newland.nlscan.common.MyLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NLScanUsbManager {
    private static final String TAG = "NLScanUsbManager";

    public static void setDefaultFunction(Object usbMgr, boolean isAdb) {
        if (usbMgr == null) {
            return;
        }
        String defFunc = "none";
        try {
            // If reading the property throws, the "none" default stands.
            defFunc = SystemProperties.get("persist.sys.usbdeffunc", "none");
        } catch (Exception e) {
            e.printStackTrace();
        }
        setCurrentFunctions(usbMgr, defFunc);

    }

    private static void setCurrentFunctions(Object usbMgr, String defFunc) {
        if (usbMgr == null)
            return;

        MyLog.d(TAG, "setDefaultFunction defFunc :" + defFunc);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { //9.0 old
            try {
                // Null, empty, "none" and "charge" all clear the function with data locked;
                // anything else, such as "mtp", is passed as it is with data unlocked.
                if (defFunc == null || "none".equals(defFunc) || TextUtils.isEmpty(defFunc) || "charge"
                        .equals(defFunc)) {
                    setCurrentFunctions(usbMgr, null, false);
                } else {
                    setCurrentFunctions(usbMgr, defFunc, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only for "none" is a second try made with "charging" after the first call
                // throws.
                if ("none".equals(defFunc)) {
                    try {
                        setCurrentFunctions(usbMgr, "charging", false);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else {
            long function;
            // Only the four single-function names match; a list such as "mtp,adb" or an unknown
            // name falls to FUNCTION_NONE.
            switch (defFunc) {
                case UsbManager.USB_FUNCTION_MTP:
                    function = getFuncLong("FUNCTION_MTP");
                    break;
                case UsbManager.USB_FUNCTION_RNDIS:
                    function = getFuncLong("FUNCTION_RNDIS");
                    break;
                case UsbManager.USB_FUNCTION_MIDI:
                    function = getFuncLong("FUNCTION_MIDI");
                    break;
                case UsbManager.USB_FUNCTION_PTP:
                    function = getFuncLong("FUNCTION_PTP");
                    break;
                default:
                    function = getFuncLong("FUNCTION_NONE");
                    break;
            }
            try {
                setCurrentFunctions(usbMgr, function, false);//androidP
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    public static void refreshDisk(Context ctx, long defFuncLong, String defFuncStr) {
        boolean needSendBroadcast = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { //9.0 old
            if (!TextUtils.isEmpty(defFuncStr)) {
                // Example: "mtp,adb" sends the broadcast because of "mtp"; "adb" or "none,adb"
                // does not.
                String[] defFuncStrArray = defFuncStr.split(",");
                for (int i = 0; i < defFuncStrArray.length; i++) {
                    String func = defFuncStrArray[i];
                    if (!("none".equals(func)) && !("adb".equals(func))) {
                        needSendBroadcast = true;
                    }
                }
            }
        } else {
            // Any value other than FUNCTION_NONE sends the broadcast; if that field cannot be
            // read, the comparison is against 0.
            needSendBroadcast = !(defFuncLong == getFuncLong("FUNCTION_NONE"));
        }

        if (needSendBroadcast) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            intent.setData(Uri.fromFile(externalStorageDirectory));
            ctx.sendBroadcast(intent);
        }
    }

    private static void setCurrentFunctions(Object usbMgr, long function,
                                            boolean usbDataUnlocked) throws InvocationTargetException, IllegalAccessException {
        Method method = null;
        try {
            // getMethod finds only public methods. A missing method is logged and the call does
            // nothing, while an exception thrown inside the target comes back as
            // InvocationTargetException.
            method = usbMgr.getClass().getMethod("setCurrentFunctions", long.class);
            method.invoke(usbMgr, function);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private static void setCurrentFunctions(Object usbMgr, String function,
                                            boolean usbDataUnlocked) throws InvocationTargetException, IllegalAccessException {
        Method method = null;
        try {
            // Same lookup rule as the long form, using the (String, boolean) signature.
            method = usbMgr.getClass().getMethod("setCurrentFunctions", String.class, boolean.class);
            method.invoke(usbMgr, function, usbDataUnlocked);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private static void setEnabledFunctions(Object usbMgr, String function,
                                            boolean makeDefault, boolean usbDataUnlocked) throws InvocationTargetException, IllegalAccessException {
        Method method = null;
        try {
            method = usbMgr.getClass().getMethod("setEnabledFunctions", String.class, boolean.class, boolean.class);
            method.invoke(usbMgr, function, makeDefault, usbDataUnlocked);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private static long getFuncLong(String functionName) {
        try {
            // Reads a public static field by name and unboxes it; any failure yields 0.
            Field field = UsbManager.class.getField(functionName);
            return (long) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void setUsbConnectEnable(Context context, boolean enable) {
        Settings.System.putInt(context.getContentResolver(),
                "usb_connect_enable", enable ? 1 : 0);
    }

    public static boolean getUsbConnectEnable(Context context) {
        // Unset reads as 1, so USB connection counts as enabled by default.
        return Settings.System.getInt(context.getContentResolver(),
                "usb_connect_enable", 1) == 1;
    }

    public static void  setNlsAdbEnable(Context context, boolean enable) {
        Settings.System.putInt(context.getContentResolver(),
                "nls_adb_enable", enable ? 1 : 0);

        // The ADB toggle is written twice: its own flag in System and the platform ADB_ENABLED
        // value in Global.
        Settings.Global.putInt(context.getContentResolver(),
                Settings.Global.ADB_ENABLED, enable ? 1 : 0);
    }

    public static boolean getNlsAdbEnable(Context context) {
        // Reads only the System flag, so it can differ from Global ADB_ENABLED if that is changed
        // elsewhere; unset counts as enabled.
        return Settings.System.getInt(context.getContentResolver(),
                "nls_adb_enable", 1) == 1;
    }
}
