/*
 * Keeps a navigation bar view's visibility in step with the "show_nav_bar" system setting. The
 * constructor applies the current value at once and then registers for changes. On each change it
 * reads the setting through SysUiManager, stores it in one reused runnable and posts that runnable
 * to the handler, which sets the view to VISIBLE or GONE.
 */
package com.newland.nlscan.systemui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

public class ShowNavBarObserver extends ContentObserver {
    private static final String TAG = "ShowNavBarObserver";
    private Context mContext;
    Handler mHandler;
    private String URI_STR = "show_nav_bar";
    private SetVisibleRunnable runNavBarWindow;

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on.
     */
    public ShowNavBarObserver(Handler handler, Context context, View navigationBarView) {
        super(handler);
        mHandler = handler;
        mContext = context;
        runNavBarWindow = new SetVisibleRunnable(navigationBarView);

        // An unset setting reads as 1, so the bar starts shown until the value is explicitly 0.
        runNavBarWindow.setShow(SysUiManager.getShowNavBar(mContext));
        mHandler.post(runNavBarWindow);

        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(URI_STR), false, this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Log.d(TAG, "show_nav_bar " + selfChange);

        // The same runnable is reused, so a post still pending when a newer change arrives applies
        // the newer value when it runs.
        runNavBarWindow.setShow(SysUiManager.getShowNavBar(mContext));
        mHandler.post(runNavBarWindow);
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
            // A null view makes every post a no-op.
            if (mMyView != null) {
                Log.d(TAG, "setVisibility  " + show);
                mMyView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }
}
