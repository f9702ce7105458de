/*
 * Adds default system settings while the settings provider creates its tables. It filters the
 * custom config for names with the nlscan.manager.settings_system. prefix and executes the
 * provider's insert statement once for each match, binding the name with the prefix removed and
 * the value as text.
 */
package com.newland.nlscan.util;

import android.database.sqlite.SQLiteStatement;

import com.newland.nlscan.common.FileUtil;
import com.newland.nlscan.common.MyLog;

import java.util.Map;

/**
 * Called by the settings provider when it creates its tables: inserts the device's extra
 * default system settings (config.xml's nlscan.manager.settings_system.* entries).
 */
public class SettingDBUtil {
    private static final String TAG = "SettingDBUtil";
    private static final String SETTINGS_SYSTEM = "nlscan.manager.settings_system.";

    /**
     * @param stmt the provider's insert statement, binding name then value
     */
    public void loadExtraSettings(Object dbHelper, SQLiteStatement stmt) {
        Map<String, Object> resMap = FileUtil.getCustomXmlConfig();
        // With no config file, an unreadable file or no statement, nothing is inserted and the
        // provider keeps only its own defaults.
        if (resMap == null || stmt == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : resMap.entrySet()) {
            if (entry.getKey().startsWith(SETTINGS_SYSTEM)) {
                // For example, nlscan.manager.settings_system.screen_off_timeout becomes the row
                // name screen_off_timeout.
                String name = entry.getKey().substring(SETTINGS_SYSTEM.length());
                MyLog.d(TAG, "loadExtraSettings " + name + "=" + entry.getValue());
                stmt.bindString(1, name);
                // A multi-value or empty property is stored as its list text, such as "[a, b]" or
                // "[]".
                stmt.bindString(2, String.valueOf(entry.getValue()));
                stmt.execute();
            }
        }
    }
}
