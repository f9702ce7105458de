/*
 * Runs a two-stage screen dimming scheme beside a power manager. Callers feed input event times
 * through checkIfPowerSave; updateBrightness compares them with the current time and posts a
 * ScreenTimeoutHandle that lowers the backlight after dimScreenTimeout1 and again after
 * dimScreenTimeout2. A new wake or activity time re-arms both stages and restores the brightness
 * from settings. A non-empty persist.sys.enablepowersave disables dimming, while
 * persist.sys.scankeystopdim and persist.sys.presentkeycode decide whether scan-key input counts
 * as activity. The backlight level is read from a sysfs file each time it is needed.
 */
package com.newland.nlscan.powersave;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IPowerManager;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;

import com.newland.nlscan.common.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class BrightnessOperation {

    private static final String TAG = "BrightnessOperation";
    /**
     * Dim delays in milliseconds, read once at construction (defaults 30 s and 60 s); a
     * non-numeric property makes construction throw NumberFormatException.
     */
    private int dimScreenTimeout1 = Integer.parseInt(SystemProperties.get("persist.sys.dimScreenTimeout1", "30000"));
    private int dimScreenTimeout2 = Integer.parseInt(SystemProperties.get("persist.sys.dimScreenTimeout2", "60000"));
    /**
     * Each flag lets its stage post at most once until updateBrightness re-arms it on new
     * activity.
     */
    private boolean dimScreen1 = true;
    private boolean dimScreen2 = true;
    /**
     * Event times from checkIfPowerSave: opt 2 sets this button time, opt 1 sets
     * mLastMyUserActivityTime; a stage dims only when both are older than its delay.
     */
    private long mLastUserActivityButtonTime;
    /**
     * Last-seen copies of the wake and activity times; a difference from the passed value is how
     * updateBrightness detects new activity.
     */
    private long mpreLastWakeTime = 0;
    private long mpreLastUserActivityButtonTime = 0;
    private long mpreLastUserActivityTime = 0;
    private long mLastMyUserActivityTime;
    private static final int SCREEN_BUTTON_LIGHT_DURATION = 80000; // 80s
    private static final float MAXIMUM_SCREEN_BUTTON_RATIO = 0.3f;
    private ScreenTimeoutHandle screenTimeoutHandle = new ScreenTimeoutHandle();

    /**
     * Clears persist.sys.presentkeycode only for screen 2, so the key-code checks elsewhere stop
     * seeing the previous value.
     */
    void processUserAction(int screenId) {
        if(screenId == 2) {
            SystemProperties.set("persist.sys.presentkeycode", "");
        }
    }

    /**
     * With power saving enabled (property non-empty) the time is always recorded, though opt 1
     * also requires it to be newer than the stored one. Otherwise nothing is recorded while the
     * virtualkey switch reads 0, and with scankeystopdim empty a present key code of 240, 241 or
     * 242 blocks the update, except for opt 1 on screen 2 or with the backlight at 0. Other opt
     * values do nothing.
     */
    void checkIfPowerSave(long eventTime,int screenId,int opt) {
        String enablepowersave = SystemProperties.get("persist.sys.enablepowersave", "");
        switch (opt) {
            case 1:

                if (eventTime > mLastMyUserActivityTime) {
                    int brightness = Integer.parseInt(readTxtFile("/sys/class/leds/lcd-backlight/brightness").replace("\n",""));
                    if (enablepowersave.equals("")) {
                        if (!readTxtFile("/sys/bus/platform/devices/sys_switch.0/virtualkey").replace("\n","").equals("0")) {
                            String scankeystopdim = SystemProperties.get("persist.sys.scankeystopdim", "");
                            if (scankeystopdim.equals("")) {
                                String presentkeycode = SystemProperties.get("persist.sys.presentkeycode", "");
                                if ((screenId == 2 || (!presentkeycode.equals("240") && !presentkeycode.equals("241") && !presentkeycode.equals("242"))) || brightness == 0) {
                                    mLastMyUserActivityTime = eventTime;
                                }
                            } else {
                                mLastMyUserActivityTime = eventTime;
                            }
                        }
                    } else {
                        mLastMyUserActivityTime = eventTime;
                    }
                }
                break;
            case 2:
                if (enablepowersave.equals("")) {
                    if (!readTxtFile("/sys/bus/platform/devices/sys_switch.0/virtualkey").replace("\n","").equals("0")) {
                        String scankeystopdim = SystemProperties.get("persist.sys.scankeystopdim", "");
                        if (scankeystopdim.equals("")) {
                            String presentkeycode = SystemProperties.get("persist.sys.presentkeycode", "");
                            if (presentkeycode.equals("240") || presentkeycode.equals("241") || presentkeycode.equals("242"))
                            {

                            } else {
                                mLastUserActivityButtonTime = eventTime;
                            }
                        } else {
                            mLastUserActivityButtonTime = eventTime;
                        }
                    }
                } else {
                    mLastUserActivityButtonTime = eventTime;
                }
                break;
            default:
                break;
        }
    }
    /**
     * Re-arming runs before the dim checks, so an event seen in the same call cancels dimming that
     * would otherwise fire.
     */
    void updateBrightness(Handler handler,Context context, long now, long mLastWakeTime, long mLastUserActivityTime) {
        try {
             if("".equals(SystemProperties.get("persist.sys.enablepowersave", ""))) {
                 PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                 IWindowManager windowManager = WindowManagerGlobal.getWindowManagerService();

                 if(mpreLastWakeTime!=mLastWakeTime)
                 {
                     dimScreen1 = true;
                     dimScreen2 = true;
                     mpreLastWakeTime = mLastWakeTime;
                 }
                 if(mpreLastUserActivityButtonTime!=mLastUserActivityButtonTime)
                 {
                     dimScreen1 = true;
                     dimScreen2 = true;
                     // Restores the brightness mode from persist.sys.screen_mode; a non-numeric
                     // value makes parseInt throw and the catch ends the call. Outside mode 1
                     // (automatic) the stored SCREEN_BRIGHTNESS is applied again, undoing an
                     // earlier dim.
                     int screenMode = Integer.parseInt(SystemProperties.get("persist.sys.screen_mode", ""));
                     Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, screenMode);
                     if( Integer.parseInt(SystemProperties.get("persist.sys.screen_mode", "")) != 1)
                     {
                         int systemBrightness = getSystemBrightness(context);
                         setBacklightBrightness(context,systemBrightness);
                     }
                     mpreLastUserActivityButtonTime=mLastUserActivityButtonTime;
                 }
                 if(mpreLastUserActivityTime!=mLastUserActivityTime)
                 {
                     dimScreen1 = true;
                     dimScreen2 = true;
                     int screenMode = Integer.parseInt(SystemProperties.get("persist.sys.screen_mode", ""));
                     Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, screenMode);
                     if( Integer.parseInt(SystemProperties.get("persist.sys.screen_mode", "")) != 1)
                     {
                         int systemBrightness = getSystemBrightness(context);
                         setBacklightBrightness(context,systemBrightness);
                     }
                     mpreLastUserActivityTime=mLastUserActivityTime;
                 }

                 // Example: now 100000 with the button time 60000 and the other activity 65000
                 // gives gaps 40000 and 35000, both over 30000, so level 1 is posted.
                 if (dimScreen1 &&  ((now - mLastUserActivityButtonTime) > dimScreenTimeout1)
                         &&((now - mLastMyUserActivityTime) > dimScreenTimeout1)) {


                     screenTimeoutHandle.setmContext(context);
                     screenTimeoutHandle.setLevel(1);
                     handler.post(screenTimeoutHandle);
                     dimScreen1 = false;
                 }
                 // Both stages can be posted in one call when both delays have already passed.
                 if (dimScreen2 && ((now - mLastUserActivityButtonTime) > dimScreenTimeout2)
                         &&((now - mLastMyUserActivityTime) > dimScreenTimeout2)) {

                     screenTimeoutHandle.setmContext(context);
                     screenTimeoutHandle.setLevel(2);
                     handler.post(screenTimeoutHandle);
                     dimScreen2 = false;
                 }

             }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies brightness through a method looked up by reflection:
     * DisplayManager.setTemporaryBrightness(int) above API 27,
     * IPowerManager.setTemporaryScreenBrightnessSettingOverride(int) earlier; failures are only
     * printed.
     */
    private void setBacklightBrightness(Context context, int brightness) throws InvocationTargetException, IllegalAccessException {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            DisplayManager displayManager = context.getSystemService(DisplayManager.class);
            if (displayManager == null) {
                return;
            }
            try {
                Method method = displayManager.getClass().getMethod("setTemporaryBrightness", int.class);
                method.invoke(displayManager, brightness);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                IPowerManager power = IPowerManager.Stub.asInterface(ServiceManager.getService("power"));
                Method method = power.getClass().getDeclaredMethod("setTemporaryScreenBrightnessSettingOverride", int.class);
                method.invoke(power, brightness);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the result of the owner's updateDisplayPowerStateLocked(dirtyPhase2), or false when
     * skipped or failing. It is skipped only when scankeystopdim is empty, the present key code is
     * 240, 241 or 242 and the backlight reads exactly 10, the default level-2 value.
     */
    boolean checkScanKey(Object object,int dirtyPhase2) {
        boolean flag=false;
            try {
                int brightness = Integer.parseInt(readTxtFile("/sys/class/leds/lcd-backlight/brightness").replace("\n",""));
                String scankeystopdim = SystemProperties.get("persist.sys.scankeystopdim", "");
                if (scankeystopdim.equals("") && brightness != 0) {
                    String presentkeycode = SystemProperties.get("persist.sys.presentkeycode", "");
                    if (presentkeycode.equals("240") || presentkeycode.equals("241") || presentkeycode.equals("242")) {
                        if(brightness != 10) {
                            flag = updateDisplayPowerStateLocked(object, dirtyPhase2);
                        }
                    } else {
                        flag = updateDisplayPowerStateLocked(object, dirtyPhase2);
                    }
                } else {
                    flag = updateDisplayPowerStateLocked(object, dirtyPhase2);
                }
            }catch(Exception e)
            {
                MyLog.e(TAG,"error"+e);
            }
        return flag;
    }

    /**
     * Once the backlight sits at 10 the present key code is cleared, so later checks no longer
     * match 240, 241 or 242.
     */
    void onUserActivityTimeout() {
        int brightness;
        try {
            brightness = Integer.parseInt(readTxtFile("/sys/class/leds/lcd-backlight/brightness").replace("\n",""));
            if (brightness == 10) {
                SystemProperties.set("persist.sys.presentkeycode", "");
            }
        }catch(Exception e1)
        {
            MyLog.e(TAG,"Exception"+e1);
        }
    }

    /**
     * getDeclaredMethod finds only methods declared by object's own class, not superclasses; a
     * null object or any failure yields false.
     */
    private boolean updateDisplayPowerStateLocked(Object object, int dirtyPhase2) {
        boolean flag=false;
        if (object == null) {
            return flag;
        }
        try {
            Method method = object.getClass().getDeclaredMethod("updateDisplayPowerStateLocked", int.class);
            method.setAccessible(true);
            flag = (boolean)method.invoke(object, dirtyPhase2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
    /**
     * Returns the next timeout moment, or 0 when none is pending. A button press since the last
     * wake takes precedence while its light period lasts. Example: screenOffTimeout 60000 gives a
     * period of min(80000, 18000) = 18000, so a press at 1000 with now 5000 returns 19000.
     */
    long getNextTimeout(int screenOffTimeout,long mLastWakeTime,long now,long mLastUserActivityTime,long screenDimDuration) {
        long nextTimeout = 0;
        final int buttonOffTimeoutSetting = getButtonLightDurationLocked(screenOffTimeout);
        if (mLastUserActivityButtonTime >= mLastWakeTime && now < mLastUserActivityButtonTime + buttonOffTimeoutSetting) {
            nextTimeout = mLastUserActivityButtonTime + buttonOffTimeoutSetting;
        } else {
            // Example: activity at 10000, timeout 60000, dim duration 7000 gives 63000 while now
            // is earlier, otherwise 0.
            if (now < mLastUserActivityTime + screenOffTimeout - screenDimDuration) {
                nextTimeout = mLastUserActivityTime + screenOffTimeout - screenDimDuration;
            }
        }
        return nextTimeout;
    }
    private int getButtonLightDurationLocked(int screenOffTimeout) {
        // The float product is truncated to int; a 300000 timeout gives 90000, capped to 80000.
        return Math.min(SCREEN_BUTTON_LIGHT_DURATION, (int) (screenOffTimeout * MAXIMUM_SCREEN_BUTTON_RATIO));
    }

    private int getSystemBrightness(Context context){
        int systemBrightness = 0;
        try {
            // Returns 0 when the setting is missing or unreadable.
            systemBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return systemBrightness;
    }

    /**
     * Reads the whole file as GBK text, adding a newline after each line, so callers strip "\n"
     * before parsing; a missing file or read error returns whatever was read, often "".
     */
    private String readTxtFile(String filePathAndName) {
        String encoding = "GBK";
        String returnTxt = "";
        InputStreamReader read = null;
        BufferedReader bufferedReader = null;
        try {
            File file = new File(filePathAndName);
            if (file.isFile() && file.exists()) {
                read = new InputStreamReader(new FileInputStream(file), encoding);
                bufferedReader = new BufferedReader(read);
                String lineTxt = null;
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    returnTxt += lineTxt + "\n";
                }
                read.close();
            } else {
                MyLog.e(TAG, "找不到指定的文件" + filePathAndName);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "读取文件内容出错");
            e.printStackTrace();
        }
        if (read != null) {
            try {
                read.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnTxt;
    }
    /**
     * One reusable Runnable posted on the caller's Handler; setmContext and setLevel must run
     * before each post.
     */
    private class ScreenTimeoutHandle implements Runnable {

        private Context mContext;
        private int level;
        void setLevel(int level) {
            this.level = level;
        }
        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }

        /**
         * Level 1 lowers a backlight above 100 to persist.sys.screen_level1 (default 100); level 2
         * lowers one above 10 to persist.sys.screen_level2 (default 10). Both first switch mode 1
         * (automatic) to 0 (manual).
         */
        @Override
        public void run() {
            try {
                IWindowManager wm = WindowManagerGlobal.getWindowManagerService();
                if (level == 1) {
                    if (wm != null) {
                        if (Integer.parseInt(SystemProperties.get("persist.sys.screen_mode", "")) == 1) {
                            Settings.System.putInt(mContext.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,  0);
                        }
                        int brightness = Integer.parseInt(readTxtFile("/sys/class/leds/lcd-backlight/brightness").replace("\n",""));
                        if(brightness > 100 ) {
                            setBacklightBrightness(mContext,Integer.parseInt(SystemProperties.get("persist.sys.screen_level1", "100")));
                        }

                    }
                }else{
                    if (wm != null) {
                        if (Integer.parseInt(SystemProperties.get("persist.sys.screen_mode", "")) == 1) {
                            Settings.System.putInt(mContext.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,  0);
                        }
                        if(Integer.parseInt(readTxtFile("/sys/class/leds/lcd-backlight/brightness").replace("\n","")) > 10){
                            setBacklightBrightness(mContext,Integer.parseInt(SystemProperties.get("persist.sys.screen_level2", "10")));
                         }
                    }
                   }

            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

}
