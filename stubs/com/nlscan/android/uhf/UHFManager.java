// Stand-in for the device's UHF reader manager com.nlscan.android.uhf.UHFManager.
package com.nlscan.android.uhf;

import java.util.HashSet;
import java.util.Set;

public class UHFManager {
    private static UHFManager sInstance;
    private final Set<String> mTriggersOn = new HashSet<>();
    private boolean mPowerOn;
    private boolean mInventory;

    public static synchronized UHFManager getInstance() {
        if (sInstance == null) sInstance = new UHFManager();
        return sInstance;
    }

    public synchronized void setTrigger(String trigger, boolean on) {
        if (on) mTriggersOn.add(trigger); else mTriggersOn.remove(trigger);
    }

    public synchronized boolean isTriggerOn(String trigger) {
        return mTriggersOn.contains(trigger);
    }

    public synchronized void powerOn(boolean on) {
        mPowerOn = on;
        if (!on) mInventory = false;
    }

    public synchronized boolean isPowerOn() {
        return mPowerOn;
    }

    /** Tag inventory runs only on a powered module. */
    public synchronized boolean startTagInventory() {
        mInventory = mPowerOn;
        return mInventory;
    }

    public synchronized boolean stopTagInventory() {
        boolean wasRunning = mInventory;
        mInventory = false;
        return wasRunning;
    }

    public synchronized boolean isInventoryRunning() {
        return mInventory;
    }
}
