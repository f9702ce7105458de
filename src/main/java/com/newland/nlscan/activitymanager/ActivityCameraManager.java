/*
 * Sends the nlscan.action.DISABLE_CAMERA broadcast, with the given disable flag, when the calling
 * activity's local class name appears in the comma-separated Settings.System value nocameraactv.
 */
package com.newland.nlscan.activitymanager;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

public class ActivityCameraManager {
    private static final String TAG = ActivityCameraManager.class.getSimpleName();
    public static void resetCameraState(Activity activity, boolean disable){
        String noCameraActivitys = Settings.System.getString(activity.getContentResolver(),"nocameraactv");
        if(!TextUtils.isEmpty(noCameraActivitys)){
            String[] listActv = noCameraActivitys.split(",");
            // split drops trailing empty strings, so a value of only commas such as ",," gives an
            // empty array and returns here. Entries are not trimmed, so " Main" does not match
            // "Main".
            if(listActv.length == 0){
                return;
            }
            for(String name : listActv){
                if(activity.getLocalClassName().equals(name)){
                    Intent intent = new Intent("nlscan.action.DISABLE_CAMERA");
                    intent.putExtra("disable", disable);
                    activity.sendBroadcast(intent);
                }
            }
        }
    }
}
