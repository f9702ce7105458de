/*
 * Returns the boolean property ro.nlscan.icon.show, defaulting to true when it is unset.
 */
package com.newland.nlscan.common;

import android.os.SystemProperties;

public class NLScanIconManager {

    public static boolean nlscanIconEnabled() {
        return SystemProperties.getBoolean("ro.nlscan.icon.show", true);
    }

}
