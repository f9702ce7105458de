/*
 * One shared watcher for the "statusbar_switch_state" system setting, which passes the enabled
 * state (value 1 or unset) to a single callback. init registers with the content resolver at most
 * once until deInit. setCallback installs the callback and pushes the current state at once if a
 * context is known, and onChange pushes it again on each matching change. The Handler is bound to
 * the main looper, so change callbacks arrive on the main thread.
 */
package com.newland.nlscan.systemui;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.newland.nlscan.common.MyLog;

class StatusBarExpandObserver extends ContentObserver {
    private static final String TAG = "StatusBarExpandObserver";
    private Context mContext;
    private StatusBarExpandCallback mCallback ;
    private boolean mRegistered = false;

    public interface StatusBarExpandCallback {
        void setEnabled(boolean enabled);
    }

    private StatusBarExpandObserver() {
        super(new Handler(Looper.getMainLooper()));
    }

    public static StatusBarExpandObserver getInstance() {
        return InstanceHandle.INSTANCE;
    }

    public StatusBarExpandObserver init(Context context) {
        MyLog.d(TAG, "init");
        // A second init while registered keeps the first context and ignores the new one.
        if (!mRegistered) {
            MyLog.d(TAG, "init,register observer");
            mContext = context;
            mContext.getContentResolver().registerContentObserver(
                    Settings.System.getUriFor("statusbar_switch_state"),false, this);
            mRegistered = true;
        }
        return this;
    }


    public void deInit() {
        // mContext is kept after unregistering, so a later setCallback still reads the setting and
        // init can register again.
        if (mContext != null && mRegistered) {
            mContext.getContentResolver().unregisterContentObserver(this);
            mRegistered = false;
        }
    }

    public void setCallback(final StatusBarExpandCallback callback) {
        mCallback = callback;
        if (mContext != null) {
            mCallback.setEnabled(Settings.System.getInt(mContext.getContentResolver(),
                    "statusbar_switch_state", 1) == 1);
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (mContext != null) {
            MyLog.d(TAG, "onChange,value = " + Settings.System.getInt(mContext.getContentResolver(),
                    "statusbar_switch_state", 1));
        }
        if (mCallback != null && mContext != null &&
                Settings.System.getUriFor("statusbar_switch_state").equals(uri)) {
            MyLog.d(TAG, "setEnabled");
            mCallback.setEnabled(Settings.System.getInt(mContext.getContentResolver(),
                        "statusbar_switch_state", 1) == 1);
        }
    }

    /**
     * Holder class: the JVM creates INSTANCE once, on the first getInstance call.
     */
    private static final class InstanceHandle {
        private static final StatusBarExpandObserver INSTANCE
                = new StatusBarExpandObserver();
    }
}
