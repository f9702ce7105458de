package android.view;

import android.view.KeyEvent;

/** The scanner service's callback into the client that shows the scan results. */
interface IScanCallback {
    void clearPreResult();
    String getClientText();
    boolean isClientAvail();
    int getClientType();
    void onScanResultAutoFill(String result_1, String result_2);
    void onScanResultEmulateKey(in KeyEvent[] results);
    void performEditorAction(int actionId);
}
