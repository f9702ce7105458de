/*
 * Keeps a flashlight controller object in step with the battery level and drives it by reflection.
 * init stores the controller, context and handler, reads the limit from persist.sys.flashlight,
 * seeds mLevel, resets Flashlight_State, registers MyReceiver and writes the create_finish nodes,
 * so it must run before checkBattery or restoreStatus. MyReceiver then keeps mLevel current and
 * switches the light off through dispatchOff and setFlashlight on shutdown or when the level falls
 * below the limit, and toggles it on a control broadcast. checkBattery vetoes a turn-on with a
 * dialog and an exception when the level is at or under the limit.
 */
package com.newland.nlscan.powersave;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.newland.nlscan.common.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

class FlashLightOperation {
    private static final String TAG="FlashLightOperation";
    /**
     * Battery percentage; stays 0 until a BatteryManager reading or the first battery broadcast
     * supplies a value.
     */
    private int mLevel;
    /**
     * Re-read from the property in init, checkBattery and every battery broadcast, so a limit set
     * by ACTION_NLSCAN_FLASHLIGHT lasts only until the next of these.
     */
    private int mLevelLimit=5;
    private Context mContext=null;
    private MyReceiver myReceiver;
    private AlertDialog mAlert=null;
    /**
     * Every access goes through reflection against the runtime class, and
     * getDeclaredMethod/getDeclaredField only find members declared on that exact class, not
     * inherited ones.
     */
    private Object controller=null;
    private static final int DISPATCH_ON=3;
    private Handler mHandler=null;
    private static final int DEFAULT_FLASHLIGHT_LIMIT = 5;
    private static final String CAMERA_FINISH1="/sys/class/sensordrv/kd_camera_hw/create_finish";
    private static final String CAMERA_FINISH2="/sys/bus/platform/devices/newland-platform/create_finish";

    private static final String ACTION_SHUTDOWN_IPO="android.intent.action.ACTION_SHUTDOWN_IPO";
    private static final String ACTION_NLSCAN_FLASHLIGHT="android.intent.action.ACTION_NLSCAN_FLASHLIGHT";
    private static final String ACTION_FLASHLIGHT_CONTROL="android.intent.action.ACTION_FLASHLIGHT_CONTROL";

    /**
     * Writes the enabled field directly, so no listener is told; any reflection failure is only
     * printed.
     */
    private void setFieldFlashlight(boolean bEnabled)
    {
        try {
            Field field = controller.getClass().getDeclaredField("mFlashlightEnabled");
            field.setAccessible(true);
            field.set(controller,bEnabled);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    void init(Object flashlightController, Context context, Handler handler)
    {
        mContext=context;
        controller=flashlightController;
        mHandler = handler;

        mLevelLimit = SystemProperties.getInt("persist.sys.flashlight",DEFAULT_FLASHLIGHT_LIMIT);

        BatteryManager batteryManager = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
        if (batteryManager!=null)
        {
           mLevel=batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY); //value in [0,100]
        }
        Log.d(TAG,"the primary value of mLevel is  "+mLevel+",mLevelLimit is "+mLevelLimit);
        // Starts the persisted state at off, so only a later restoreStatus(true) records on.
        Settings.System.putInt(mContext.getContentResolver(),"Flashlight_State",0);
        // ACTION_BATTERY_CHANGED is sticky, so the current battery state reaches onReceive soon
        // after registration and refreshes mLevel.
        initReceiver(mContext);
        createFinish();
    }

    /**
     * Only a turn-on can throw: with limit 5, level 5 shows the dialog and throws, level 6 passes.
     * Callers must treat the exception as a refusal; init must come first because the dialog needs
     * mContext.
     */
    void checkBattery(boolean bEnable)throws Exception{
        mLevelLimit = SystemProperties.getInt("persist.sys.flashlight",DEFAULT_FLASHLIGHT_LIMIT);
        if ((mLevelLimit>=mLevel) && bEnable)
        {
            showLowPowerDialog();
            throw new Exception("exception in open flashlight");
        }
    }

    /**
     * Does nothing before init has set the context.
     */
    void restoreStatus(boolean bEnable)
    {
        if (mContext!=null) {
            Settings.System.putInt(mContext.getContentResolver(), "Flashlight_State", bEnable?1:0);
        }
    }

    private void initReceiver(Context context) {

        myReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(ACTION_FLASHLIGHT_CONTROL);
        filter.addAction(ACTION_NLSCAN_FLASHLIGHT);
        filter.addAction(ACTION_SHUTDOWN_IPO);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(myReceiver, filter);
    }
    /**
     * Every turn-off path calls dispatchOff before setFlashlight(false).
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action==null)
                return;

            switch (action)
            {

                case ACTION_SHUTDOWN_IPO:
                case Intent.ACTION_SHUTDOWN:
                    dispatchOff();
                    setFlashlight(false);
                break;
                case ACTION_NLSCAN_FLASHLIGHT:
                    // A missing extra gives 0, and since mLevel is never negative no turn-off
                    // follows. The test is strict here, so a level equal to the limit keeps the
                    // light on, unlike checkBattery.
                    mLevelLimit = intent.getIntExtra("level",0);
                    Log.i(TAG,"mLevelLimit="+mLevelLimit);
                    if (mLevelLimit>mLevel)
                    {
                        dispatchOff();
                        setFlashlight(false);
                    }
                    break;
                case ACTION_FLASHLIGHT_CONTROL:
                    // isEnabled reports false when reflection fails, so in that case the broadcast
                    // always tries to turn the light on.
                    if (!isEnabled()) {
                        dispatchOn();
                        setFlashlight(true);
                    } else {
                        dispatchOff();
                        setFlashlight(false);
                    }
                break;
                case Intent.ACTION_BATTERY_CHANGED:
                    int level=intent.getIntExtra(BatteryManager.EXTRA_LEVEL,0);
                    int scale=intent.getIntExtra(BatteryManager.EXTRA_SCALE,100);
                    // Converts to a percentage: level 45 with scale 200 gives 22; a missing scale
                    // defaults to 100, so level is read as a percentage already.
                    mLevel = (int)(100f * level / scale);
                    mLevelLimit = SystemProperties.getInt("persist.sys.flashlight", DEFAULT_FLASHLIGHT_LIMIT);
                    if (mLevelLimit>mLevel)
                    {
                        Log.d(TAG,"The power of battery is too low,turn off the flashlight now");
                        dispatchOff();
                        setFlashlight(false);
                    }
                break;
                default:
                break;
            }
        }
    }
    /**
     * Writes "1" into each node that exists and skips missing ones silently; the two try blocks
     * are separate so a failure on the first node does not stop the second.
     */
    void createFinish(){
        File file = new File(CAMERA_FINISH1);
        String str = String.valueOf(1);
        MyLog.e(TAG,"start createFinish 1 " + file.exists());
        try
        {
            if (file.exists()) {
                MyLog.e(TAG, "create node CAMERA_FINISH1 ");
                try (FileOutputStream outStream = new FileOutputStream(file)) {
                    outStream.write(str.getBytes());
                }
            }
        } catch (IOException ioexception) {
            MyLog.e(TAG, "create CAMERA_FINISH1 failed");
            ioexception.printStackTrace();
        }


        file = new File(CAMERA_FINISH2);
        str = String.valueOf(1);
        MyLog.e(TAG,"start createFinish 2 " + file.exists());
        try
        {
            if (file.exists()) {
                MyLog.e(TAG, "create node CAMERA_FINISH2 ");
                try (FileOutputStream outStream = new FileOutputStream(file)) {
                    outStream.write(str.getBytes());
                }
            }
        } catch (IOException ioexception) {
            MyLog.e(TAG, "create node CAMERA_FINISH2 failed");
            ioexception.printStackTrace();
        }
    }

    /**
     * Dismisses any earlier dialog first so only one is ever shown; it is not cancelable, so only
     * the button closes it.
     */
    private void showLowPowerDialog() {
        Log.i(TAG,"LowPowerDialog ========================");
        if (mAlert!=null)
        {
            mAlert.dismiss();
            mAlert=null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Message and button text are looked up by name in the com.android.systemui package.
        builder.setMessage(mContext.getString(getResourceId("low_power","string","com.android.systemui")))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(getResourceId("ok","string","com.android.systemui")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mAlert.dismiss();
                        mAlert=null;
                    }
                });
        mAlert = builder.create();
        if (mAlert.getWindow()!=null)
            mAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mAlert.show();
    }

    /**
     * getIdentifier returns 0 when the name is not found, and this method also returns 0 when
     * there is no context.
     */
    private int getResourceId(String name,String type,String  defPackage)
    {
        if (mContext!=null) {
            return mContext.getResources().getIdentifier(name, type, defPackage);
        }
        return 0;
    }

    /**
     * Uses getMethod, so a public inherited isEnabled is found too; a null controller or any
     * failure yields false.
     */
    private boolean isEnabled() {
        if (controller != null) {
            try {
                Method isEnabledMethod = controller.getClass().getMethod("isEnabled");
                return (boolean)isEnabledMethod.invoke(controller);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Invokes the private dispatchListeners with DISPATCH_ON and false.
     */
    private void dispatchOn() {
        if (controller != null) {
            try {
                Method dispatchListenersMethod = controller.getClass().getDeclaredMethod("dispatchListeners",
                        int.class ,boolean.class);
                dispatchListenersMethod.setAccessible(true);
                dispatchListenersMethod.invoke(controller,DISPATCH_ON, false);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removing a pending copy before posting keeps at most one queued; nothing is posted unless
     * the light is currently on.
     */
    private void killFlashlight() {
        if (controller!=null && mHandler!= null && isEnabled()) {
            mHandler.removeCallbacks(mKillFlashlightRunnable);
            mHandler.post(mKillFlashlightRunnable);
        }
    }
    /**
     * Clears the field under the controller's monitor, then notifies through dispatchOff outside
     * the lock.
     */
    private final Runnable mKillFlashlightRunnable = new Runnable() {
        public void run() {
            if (controller != null) {
                synchronized(controller) {
                    setFieldFlashlight(false);
                }
                dispatchOff();
            }
        }
    };

    /**
     * No null check: a null controller throws inside the try and the failure is only printed.
     */
    private void setFlashlight(boolean bEnable)
    {
        try {
            Method setFlashlightMethod = controller.getClass().getDeclaredMethod("setFlashlight", boolean.class);
            setFlashlightMethod.invoke(controller,bEnable);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Invokes the private dispatchModeChanged with false to notify listeners of the off state.
     */
    private void dispatchOff() {
        if (controller!=null){
            try{
                Method dispatchModeChangedMethod = controller.getClass().getDeclaredMethod("dispatchModeChanged",boolean.class);
                dispatchModeChangedMethod.setAccessible(true);
                dispatchModeChangedMethod.invoke(controller,false);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
