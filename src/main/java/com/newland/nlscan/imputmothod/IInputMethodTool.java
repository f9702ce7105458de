/*
 * Contract for the input-method hooks that the static facade forwards to.
 */
package com.newland.nlscan.imputmothod;

import android.os.ResultReceiver;

public interface IInputMethodTool {
    void addNlScanActions(int userId);

    void registerNlScanBoadcast();

    void showSoftInput(Object im, int flags, ResultReceiver resultReceiver);
}
