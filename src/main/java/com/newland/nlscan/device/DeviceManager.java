/*
 * Reads device feature flags from Android system properties and uses them to decide whether a
 * given network type may be used. Every method reads the property again on each call, so a
 * property change takes effect on the next call without any restart or cached state.
 */
package com.newland.nlscan.device;

import android.net.ConnectivityManager;
import android.os.SystemProperties;

public class DeviceManager {
   /**
    * True when either ro.radio.noril is true or persist.sys.is_wifionly holds exactly "WIFIONLY"
    * (case-sensitive); an unset property yields the empty default and so counts as false.
    */
   public static boolean isWifiOnly()
    {
        return SystemProperties.getBoolean("ro.radio.noril",false) || SystemProperties.get("persist.sys.is_wifionly","").equals("WIFIONLY");
    }
    public static boolean isDataOnly()
    {
        return SystemProperties.getBoolean("persist.sys.nls.dataonly", false);
    }
    public static boolean isWifiDisabled()
    {
        return SystemProperties.getBoolean("persist.sys.nls.wifidisabled", false);
    }
    public static boolean isBluetoothDisabled()
    {
        return SystemProperties.getBoolean("persist.sys.nls.bledisabled", false);
    }
    public static boolean isMobileDataDisabled()
    {
        return SystemProperties.getBoolean("persist.sys.nls.mddisabled", false);
    }
    /**
     * Only the Wi-Fi-disabled, Wi-Fi-only and Bluetooth-disabled flags are consulted; every other
     * combination returns true. For example, on a Wi-Fi-only device a mobile type fails the second
     * check and returns false, while a Wi-Fi type passes unless Wi-Fi is also disabled.
     */
    public static boolean isNetworkTypeSupported(int type)
    {
        if(DeviceManager.isWifiDisabled())
        {
            if(ConnectivityManager.isNetworkTypeWifi(type))
            {
                return false;
            }
        }
        if(DeviceManager.isWifiOnly())
        {
            if(ConnectivityManager.isNetworkTypeMobile(type))
            {
                return false;
            }
        }
        if(DeviceManager.isBluetoothDisabled())
        {
            if(type == ConnectivityManager.TYPE_BLUETOOTH)
            {
                return false;
            }
        }
        return true;
    }
}
