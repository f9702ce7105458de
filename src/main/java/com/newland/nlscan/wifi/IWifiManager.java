/*
 * Lets the preference tool read and write roaming, performance and band through the Settings app's
 * Wi-Fi implementation.
 */
package com.newland.nlscan.wifi;

/**
 * The Settings app's Wi-Fi driver settings, handed to PreferenceListenerProxy through setManager.
 */
public interface IWifiManager {
    boolean getRoamingSwitch();

    void setRoamingSwitch(boolean enable);

    int getWifiPerformance();

    void setWifiPerformance(int performance);

    int getWifiBand();

    void setWifiBand(int band);
}
