/*
 * Drives two views, a status bar window and a status bar view, from the "show_status_bar" system
 * setting. updateBarVisibility reads the setting for each view, stores the result in that view's
 * own runnable and posts both runnables to the handler. The constructor, onChange and hideKeyguard
 * all go through it. showKeyguard is the exception: it forces only the window visible and leaves
 * the view as it was, until the next hideKeyguard or setting change restores both from the
 * setting.
 */
package com.newland.nlscan.systemui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

public class ShowStatusBarObserver extends ContentObserver {
    private static final String TAG = "ShowStatusBarObserver";
    private Context mContext;
    Handler mHandler;
    private String URI_STR = "show_status_bar";
    private SetVisibleRunnable runStatusBarWindow;
    private SetVisibleRunnable runStatusBarView;

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on.
     */
    public ShowStatusBarObserver(Handler handler, Context context, View statusBarWindow, View statusBarView) {
        super(handler);
        mHandler = handler;
        mContext = context;
        runStatusBarWindow = new SetVisibleRunnable(statusBarWindow);
        runStatusBarView = new SetVisibleRunnable(statusBarView);

        // This runs before registering, so the views match the setting even if it never changes.
        updateBarVisibility();

        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(URI_STR), false, this);
    }

    private void updateBarVisibility() {
        runStatusBarWindow.setShow(SysUiManager.getShowStatusBar(mContext));
        mHandler.post(runStatusBarWindow);

        runStatusBarView.setShow(SysUiManager.getShowStatusBar(mContext));
        mHandler.post(runStatusBarView);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        Log.d(TAG, "show_status_bar " + selfChange);

        updateBarVisibility();
    }

    public void showKeyguard() {
        // Shows the window even when the setting is 0; the status bar view is not touched.
        runStatusBarWindow.setShow(true);
        mHandler.post(runStatusBarWindow);
    }

    public void hideKeyguard() {
        updateBarVisibility();
    }

    public class SetVisibleRunnable implements Runnable {
        private boolean show;
        private View mMyView;

        SetVisibleRunnable(View view){
            mMyView = view;
        }

        void setShow(boolean show) {
            this.show = show;
        }

        @Override
        public void run() {
            // A null view is skipped, so either view may be absent.
            if (mMyView != null) {
                Log.d(TAG, "setVisibility  " + show);
                mMyView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }
}
