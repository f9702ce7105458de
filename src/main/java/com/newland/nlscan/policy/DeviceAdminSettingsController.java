/*
 * Loads a semicolon-separated package list from the custom XML config key nlscan.admin.hide once,
 * in a lazily created singleton, and reports whether a device admin's package is on that list and
 * should be skipped.
 */
package com.newland.nlscan.policy;

import android.app.admin.DeviceAdminInfo;

import com.newland.nlscan.common.FileUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class DeviceAdminSettingsController {
    private HashSet<String> mSet;

    private DeviceAdminSettingsController() {
        Map<String, Object> map = FileUtil.getCustomXmlConfig();
        if (map == null ||!map.containsKey("nlscan.admin.hide")) {
            return;
        }
        String listStr = (String) map.get("nlscan.admin.hide");
        if (listStr == null) {
            return;
        }
        mSet = new HashSet<>();
        String[] arr = listStr.split(";");
        mSet.addAll(Arrays.asList(arr));
    }

    public static DeviceAdminSettingsController getInstance() {
        return InnerHandle.INSTANCE;
    }

    /**
     * Returns false when the key was absent or null (mSet stays null) or adminInfo is null;
     * otherwise it is an exact match on the package name, so "a;b" matches only a or b.
     */
    public boolean needSkipScan(DeviceAdminInfo adminInfo) {
        if (mSet == null || adminInfo == null) {
            return false;
        }
        return mSet.contains(adminInfo.getPackageName());
    }

    private static final class InnerHandle {
        private static final DeviceAdminSettingsController INSTANCE = new DeviceAdminSettingsController();
    }

}
