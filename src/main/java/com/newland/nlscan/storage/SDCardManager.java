/*
 * Static storage helpers: a volume counts as disabled only when it is not primary and the system
 * setting sd_enable reads 0, and saveVolumnId persists a value to a system property.
 */
package com.newland.nlscan.storage;

import android.content.Context;
import android.os.SystemProperties;
import android.os.storage.VolumeInfo;
import android.provider.Settings;
import android.util.Log;

public class SDCardManager {
    private static String TAG = SDCardManager.class.getSimpleName();


    public static boolean isSDCardDisabled(Context context, VolumeInfo vol) {
        boolean isSDCard = !vol.isPrimary();
        // An unset setting reads as 1, so secondary cards are enabled by default.
        int sdcardEnable = isSDCard ? Settings.System.getInt(context.getContentResolver(),
                "sd_enable", 1) : 1;
        if (isSDCard && sdcardEnable==0){
            Log.d(TAG, "sdcard is disabled");
            return true;
        }

        return false;
    }

    public static void saveVolumnId(String path) {
        SystemProperties.set("persist.sys.nls.sdcardid", path);
    }
}
