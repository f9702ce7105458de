/*
 * Keeps a settings button's visibility in step with the system setting setting_button_enabled.
 * addIconManager applies the current value and registers this object as a content observer. Each
 * later change posts a shared runnable that shows the view for a non-zero value and hides it for
 * 0. When a layout is given, the runnable is posted through the layout instead of the view.
 */
package com.newland.nlscan.systemui;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.newland.nlscan.common.MyLog;

public class BarSettingIconController extends ContentObserver {
    private static final String TAG = "BarSIconController";
    private Context mContext;
    private View mView ;
    private SetVisibleRunnable mRunnable ;
    private FrameLayout mLayout;

    BarSettingIconController(Context context, View v) {
        // No handler is passed, so onChange may run off the UI thread; visibility changes are
        // therefore posted to a view rather than applied in place.
        super(null);
        mContext = context;
        mView = v;
        mRunnable = new SetVisibleRunnable(mView);
    }

    BarSettingIconController(Context context, View v, FrameLayout layout) {
        super(null);
        mContext = context;
        mView = v;
        mLayout = layout;
        mRunnable = new SetVisibleRunnable(mView);
    }

    void addIconManager() {
        // An unset setting reads as 1, so the button shows by default.
        int setbtn_enabled = Settings.System.getInt(mContext.getContentResolver(), "setting_button_enabled", 1);
        MyLog.e(TAG, "SETTING_BUTTON_ENABLED=" + setbtn_enabled);
        // Removing before posting leaves at most one queued run, and because the runnable is
        // shared, the value set last is the one applied.
        if(mRunnable != null && mView != null){
            mRunnable.setShow(setbtn_enabled != 0);
            if (mLayout != null) {
                mLayout.removeCallbacks(mRunnable);
                mLayout.post(mRunnable);
            } else {
                mView.removeCallbacks(mRunnable);
                mView.post(mRunnable);
            }
            // Also sets visibility at once so the view is right before the posted run; views must
            // be touched on their UI thread, so callers run this there.
            mView.setVisibility(setbtn_enabled==0 ? View.INVISIBLE : View.VISIBLE);
        }

        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor("setting_button_enabled"),
                false, this);
    }

    /**
     * Applies the current setting once to any view, without observing or posting.
     */
    void setButtonVisibility(View v) {
        int setbtn_enabled = Settings.System.getInt(mContext.getContentResolver(), "setting_button_enabled", 1);
        if(v != null){
            v.setVisibility(setbtn_enabled==0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        // Routes the one-argument callback into the two-argument form so both share one
        // implementation.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        int setbtn_enabled = Settings.System.getInt(mContext.getContentResolver(), "setting_button_enabled", 1);
        MyLog.e(TAG, "SETTING_BUTTON_ENABLED=" + setbtn_enabled);
        if(mRunnable != null && mView != null){
            mRunnable.setShow(setbtn_enabled != 0);
            if (mLayout != null) {
                mLayout.removeCallbacks(mRunnable);
                mLayout.post(mRunnable);
            } else {
                mView.removeCallbacks(mRunnable);
                mView.post(mRunnable);
            }
        }
    }

    /**
     * Holds the latest show flag; run does nothing when built with a null view.
     */
    private class SetVisibleRunnable implements Runnable {
        private View mMyView;
        private boolean show;

        SetVisibleRunnable(View myView) {
            mMyView = myView;
        }

        void setShow(boolean show) {
            this.show = show;
        }

        @Override
        public void run() {
            if (mMyView != null) {
                Log.d(TAG, "mMyView.setVisibility  " + show);
                mMyView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
