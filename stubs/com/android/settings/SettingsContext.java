// Stand-in for the Settings app's context: the string and array resources it holds under com.android.settings.
package com.android.settings;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsContext extends ContextWrapper {
    private static final int FIRST_ID = 0x7f990000;
    private final List<String> mNames = new ArrayList<>();
    private final List<Object> mValues = new ArrayList<>();
    private final Resources mResources;

    /** values: "type/name" (e.g. "array/wifi_band_values") to a String or a String[]. */
    public SettingsContext(Context base, Map<String, Object> values) {
        super(base);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            mNames.add(entry.getKey());
            mValues.add(entry.getValue());
        }
        Resources res = base.getResources();
        mResources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                int index = mNames.indexOf(defType + "/" + name);
                if ("com.android.settings".equals(defPackage) && index >= 0) {
                    return FIRST_ID + index;
                }
                return super.getIdentifier(name, defType, defPackage);
            }

            @Override
            public String[] getStringArray(int id) {
                Object value = value(id);
                return value instanceof String[] ? (String[]) value : super.getStringArray(id);
            }

            @Override
            public String getString(int id) {
                Object value = value(id);
                return value instanceof String ? (String) value : super.getString(id);
            }
        };
    }

    private Object value(int id) {
        int index = id - FIRST_ID;
        return index >= 0 && index < mValues.size() ? mValues.get(index) : null;
    }

    @Override
    public Resources getResources() {
        return mResources;
    }
}
