/*
 * Answers two multi-screen questions: whether the global toggle nlsmultiscreen is set to 1, and
 * whether the most recently used app appears in the custom XML config's app.multi.disable list.
 * The foreground app is estimated from daily usage stats covering the past year, sorted by last
 * use.
 */
package com.newland.nlscan.systemui;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.provider.Settings;

import com.newland.nlscan.common.FileUtil;
import com.newland.nlscan.common.MyLog;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class MultiScreenManager {
    private static final String TAG = MultiScreenManager.class.getSimpleName();

    /**
     * Loaded lazily from FileUtil's custom config; it stays null when the config is empty, lacks
     * the key, or the cast throws.
     */
    private List<String> mPackageList;
    private boolean mInited = false;

    private void initData(){
        Map<String, Object> res = FileUtil.getCustomXmlConfig();
        if (res != null && !res.isEmpty()) {
            try {
                mPackageList = (List<String>) res.get("app.multi.disable");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MyLog.d(TAG, "initData :" + mPackageList);
    }


    boolean isMultiDisabledInPkg(Context context) {
        if (mPackageList == null && !mInited) {
            initData();
        }
        if (mPackageList!=null && mPackageList.contains(getTopPackage(context))){
            return true;
        }
        return false;
    }

    /**
     * The setting defaults to 0; only exactly 1 reports disabled.
     */
    boolean isMultiScreenDisabled(Context context){
        int multi_enabled = Settings.System.getInt(context.getContentResolver(),
                "nlsmultiscreen", 0);
        if (multi_enabled == 1){
            return true;
        }
        return false;
    }

    private String getTopPackage(Context context) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        long endTime = calendar.getTimeInMillis();
        calendar.add(Calendar.YEAR, -1);
        long startTime = calendar.getTimeInMillis();
        List<UsageStats> usageStatsList =  usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
        // A null or empty result yields an empty string instead of a package name.
        if (usageStatsList==null || usageStatsList.size()==0){
            return "";
        }
        // Sorting newest-first makes index 0 the app used last; for example, last-used times 100
        // and 200 compare as 1, so the 200 entry comes first.
        Collections.sort(usageStatsList, new RecentUseComparator());
        MyLog.d(TAG , "getTopPackage :" + usageStatsList.get(0).getPackageName());
        return usageStatsList.get(0).getPackageName();
    }


    /**
     * Orders by getLastTimeUsed in descending order, and equal times compare as 0.
     */
    class RecentUseComparator implements Comparator<UsageStats> {
        @Override
        public int compare(UsageStats lhs, UsageStats rhs) {
            return (lhs.getLastTimeUsed() > rhs.getLastTimeUsed()) ? -1 : (lhs.getLastTimeUsed() == rhs.getLastTimeUsed()) ? 0 : 1;
        }
    }

}
