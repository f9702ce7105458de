/*
 * Sets up the tool with the app's context and class loader, receives the manager, then attaches
 * preferences to a fragment.
 */
package com.newland.nlscan.wifi;

import android.content.Context;

/**
 * What the Settings app calls on its Wi-Fi preference tool.
 */
public interface IWifiPreferenceTool {
    void defRestart(boolean isRestart);

    void init(Context context, ClassLoader classLoader);

    void setManager(IWifiManager wm);

    void registerPreferences(Object prefFragment);
}
