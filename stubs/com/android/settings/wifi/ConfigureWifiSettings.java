// Stand-in for the Settings app's Wi-Fi preference fragment: findPreference over the preferences it shows.
package com.android.settings.wifi;

import java.util.Arrays;
import java.util.List;

public class ConfigureWifiSettings {
    private final List<Object> mPreferences;

    public ConfigureWifiSettings(Object... preferences) {
        mPreferences = Arrays.asList(preferences);
    }

    /** The shown preference whose key is the given one, or null. */
    public Object findPreference(CharSequence key) throws ReflectiveOperationException {
        for (Object preference : mPreferences) {
            if (key.toString().equals(preference.getClass().getMethod("getKey").invoke(preference))) {
                return preference;
            }
        }
        return null;
    }
}
