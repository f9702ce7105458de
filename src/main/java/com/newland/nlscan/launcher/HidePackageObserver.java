/*
 * Watches the system setting "nls_hide_pkgs" and, on each change, marks HidePackageManager for a
 * reload and then calls the registered Callback. One singleton instance holds the registration:
 * register attaches the observer once, unregister detaches it and drops the callback, and the
 * inner ContentObserver reaches the singleton through a weak reference.
 */
package com.newland.nlscan.launcher;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.lang.ref.WeakReference;

public class HidePackageObserver {

    private boolean mRegistered = false;
    private Context mContext;
    private Observer mObserver;
    private Callback mCallback;

    private HidePackageObserver() {
        mObserver = new Observer(this);
    }

    public static HidePackageObserver getInstance() {
        return Handle.INSTANCE;
    }

    /**
     * The callback is replaced on every call, even when already registered, but only the first
     * non-null context is kept and used for the observer; a null context just stores the callback.
     */
    public HidePackageObserver register(Context context, Callback callback) {
        mCallback = callback;
        if (mRegistered || context == null) {
            return this;
        }
        mContext = context;
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor("nls_hide_pkgs"),
                false, mObserver);
        mRegistered = true;
        return this;
    }

    public void unregister() {
        if (mRegistered && mContext != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mContext = null;
            mCallback = null;
            mRegistered = false;
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Setting the refresh flag before the callback runs lets a callback that calls
     * HidePackageManager.init read the new value.
     */
    private void refreshLauncher() {
        HidePackageManager.getInstance().setRefresh(true);
        if (mCallback != null) {
            mCallback.refresh();
        }
    }

    private static final class Handle {
        private static final HidePackageObserver INSTANCE = new HidePackageObserver();
    }

    public static class Observer extends ContentObserver {

        private WeakReference<HidePackageObserver> mReference;

        public Observer(HidePackageObserver observer) {
            // Uses the main looper, so onChange and the callback run on the UI thread.
            super(new Handler(Looper.getMainLooper()));
            mReference = new WeakReference<>(observer);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mReference == null || mReference.get() == null) {
                return;
            }
            mReference.get().refreshLauncher();
        }
    }

    public interface Callback {
        void refresh();
    }
}
