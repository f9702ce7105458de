// Stand-in for SystemUI's flashlight controller, which FlashlightManager/FlashLightOperation drive.
package com.android.systemui.statusbar.policy;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the torch state in mFlashlightEnabled and tells its listeners of every dispatch
 * (message, argument); setFlashlight dispatches the mode change.
 */
public class FlashlightControllerImpl {
    public static final int DISPATCH_CHANGED = 1;

    public interface FlashlightListener {
        void onDispatch(int message, boolean argument);
    }

    private final List<FlashlightListener> mListeners = new ArrayList<>();
    private boolean mFlashlightEnabled;

    public void addCallback(FlashlightListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public synchronized boolean isEnabled() {
        return mFlashlightEnabled;
    }

    /**
     * This only stores the state and notifies listeners; no camera torch is switched, unlike
     * SystemUI, which sets the torch mode through CameraManager.
     */
    public void setFlashlight(boolean enabled) {
        synchronized (this) {
            if (mFlashlightEnabled == enabled) {
                return;
            }
            mFlashlightEnabled = enabled;
        }
        dispatchModeChanged(enabled);
    }

    private void dispatchModeChanged(boolean enabled) {
        dispatchListeners(DISPATCH_CHANGED, enabled);
    }

    private void dispatchListeners(int message, boolean argument) {
        synchronized (mListeners) {
            for (FlashlightListener listener : mListeners) {
                listener.onDispatch(message, argument);
            }
        }
    }
}
