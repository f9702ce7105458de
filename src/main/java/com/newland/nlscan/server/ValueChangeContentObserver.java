/*
 * Keeps hardware and system state in step with several settings keys. At construction it applies
 * the stored status bar, log, SD card and `input_mode` values once. It also registers a receiver
 * for screen on and off, shutdown and reboot. Afterwards `onChange` picks the action by comparing
 * the changed URI with five settings URIs. The screen receiver and `setFnLED` share
 * `mIsScreenOff`, so the Fn key LED stays dark while the screen is off whatever `input_mode` says.
 */
package com.newland.nlscan.server;

import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.newland.nlscan.common.MyLog;
import com.newland.nlscan.usb.NLScanUsbManager;

import java.io.FileWriter;
import java.util.Objects;

public class ValueChangeContentObserver extends ContentObserver {

    private static final String TAG = "FS_ValueChangeObserver";
    private Context mContext;
    private StatusBarManager statusBarManager;
    /**
     * Set by the screen receiver. While true, every `setFnLED` call writes 0.
     */
    private boolean mIsScreenOff = false;

    ValueChangeContentObserver(Context context) {
        // The Handler binds change callbacks to the looper of the constructing thread, so that
        // thread needs a looper.
        super(new Handler());
        mContext = context;
        statusBarManager = (StatusBarManager)mContext.getSystemService(Context.STATUS_BAR_SERVICE);
        ScreenOffBroadcastReceiver screenOffReceiver = new ScreenOffBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        intentFilter.addAction(Intent.ACTION_REBOOT);
        // The receiver is registered for the lifetime of `mContext`, and no reference to it is
        // kept.
        mContext.registerReceiver(screenOffReceiver,intentFilter);
        // A missing key counts as 1, so the status bar is expandable by default. Values other than
        // 0 or 1 change nothing.
        if(Settings.System.getInt(mContext.getContentResolver(),"statusbar_switch_state", 1) == 1)
        {
            statusBarManager.disable(StatusBarManager.DISABLE_NONE);
        }
        if(Settings.System.getInt(mContext.getContentResolver(),"statusbar_switch_state", 1) == 0)
        {
            statusBarManager.disable(StatusBarManager.DISABLE_EXPAND);
        }
        // At startup, only the exact string "true" turns debug logging on, and nothing here turns
        // it off. In `onChange`, any value other than empty or "false" enables it.
        if("true".equals(android.provider.Settings.System.getString(mContext.getContentResolver(), "bootjar_log_state"))) {
            MyLog.DEBUG_TAG = true;
        }
        // The SD card state is pushed again at construction, with a missing key meaning enabled.
        if(Settings.System.getInt(mContext.getContentResolver(),"sd_enable", 1) == 1)
        {
            NLSCustomServiceUtil.setUsbMassStorageEnabled(mContext, true);
        }
        if(Settings.System.getInt(mContext.getContentResolver(),"sd_enable", 1) == 0)
        {
            NLSCustomServiceUtil.setUsbMassStorageEnabled(mContext, false);
        }
        // The Fn LED is lit only for `input_mode` 3, with a missing key read as 0, that is, off.
        if(3 == Settings.Global.getInt(mContext.getContentResolver(), "input_mode", 0)){
            setFnLED(255);
        }
        else {
            setFnLED(0);
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // A null URI cannot be matched to a key, so such notifications are ignored.
        if(uri==null)
            return;
        MyLog.d(TAG,"onChange uri:" + uri);

        if(uri.equals(Settings.Global.getUriFor("input_mode"))){
            MyLog.d(TAG,"onChange input_mode");
            if(3 == Settings.Global.getInt(mContext.getContentResolver(), "input_mode", 0)){
                setFnLED(255);
            }
            else {
                setFnLED(0);
            }
        }
        else if (uri.equals(Settings.System.getUriFor("statusbar_switch_state"))) {
            MyLog.d(TAG,"onChange statusbar_switch_state");
            if (Settings.System.getInt(mContext.getContentResolver(), "statusbar_switch_state", 1) == 1) {
                statusBarManager.disable(StatusBarManager.DISABLE_NONE);
            }
            if (Settings.System.getInt(mContext.getContentResolver(), "statusbar_switch_state", 1) == 0) {
                statusBarManager.disable(StatusBarManager.DISABLE_EXPAND);
            }

        } else if (uri.equals(Settings.System.getUriFor("bootjar_log_state"))) {
            MyLog.d(TAG,"onChange bootjar_log_state");
            // Null or empty and "false" both disable debug logging. For example, "yes" enables it
            // here.
            if(TextUtils.isEmpty(android.provider.Settings.System.getString(mContext.getContentResolver(), "bootjar_log_state"))) {
                MyLog.DEBUG_TAG = false;
            } else if("false".equals(android.provider.Settings.System.getString(mContext.getContentResolver(), "bootjar_log_state"))) {
                MyLog.DEBUG_TAG = false;
            } else {
                Log.d(TAG,"bootjar_log_state changed to true");
                MyLog.DEBUG_TAG = true;
            }
        } else if(uri.equals(Settings.System.getUriFor("sd_enable"))) {
            MyLog.d(TAG,"onChange SD_ENABLE");
            if (Settings.System.getInt(mContext.getContentResolver(), "sd_enable", 1) == 1) {
                NLSCustomServiceUtil.setUsbMassStorageEnabled(mContext, true);
            }
            if (Settings.System.getInt(mContext.getContentResolver(), "sd_enable", 1) == 0) {
                NLSCustomServiceUtil.setUsbMassStorageEnabled(mContext, false);
            }
        } else if (uri.equals(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED))){
            MyLog.d(TAG,"onChange Global ADB_ENABLED");
            // Turning ADB on is undone whenever `NLScanUsbManager` reports it as not allowed.
            if (!NLScanUsbManager.getNlsAdbEnable(mContext)) {
                Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            }
        }
    }

    /**
     * Writes the brightness to the Fn key LED file. Write errors are printed only.
     */
    public void setFnLED(int brightness){
        Log.d(TAG,"setFnLED: ");
        if(mIsScreenOff) {
            brightness = 0;
        }
        try {
            FileWriter fw = new FileWriter("/sys/class/leds/button-fn/brightness");
            fw.write(String.valueOf(brightness));
            fw.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public class ScreenOffBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action throws here instead of being ignored.
            switch (Objects.requireNonNull(intent.getAction())){
                case Intent.ACTION_SHUTDOWN:
                case Intent.ACTION_REBOOT:
                    // Resetting `input_mode` to 0 before power-off means the next construction
                    // starts with the Fn LED off.
                    Settings.Global.putInt(mContext.getContentResolver(), "input_mode", 0);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    mIsScreenOff = true;
                    setFnLED(0);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    mIsScreenOff = false;
                    if( 3 == Settings.Global.getInt(mContext.getContentResolver(), "input_mode", 0)) {
                        setFnLED(255);
                    } else {
                        setFnLED(0);
                    }
                    break;
            }
        }
    }

}
