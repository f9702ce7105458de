/*
 * Holds static helpers that turn device settings into system calls: USB mode, SD card mount state,
 * status bar, home key, settings button and recents switches, system properties, clock, LEDs,
 * mobile data, Wi-Fi, whitelist mode, ADB and Wi-Fi band. Most Android calls go through reflection
 * on hidden framework methods. When a method is missing, the code falls back to an older signature
 * or class, and errors are logged rather than thrown. The switch methods only write
 * `Settings.System` keys. `ValueChangeContentObserver` reads `statusbar_switch_state` and
 * `sd_enable` back, and for `sd_enable` it calls `setUsbMassStorageEnabled` again.
 */
package com.newland.nlscan.server;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.newland.nlscan.common.MyLog;
import com.newland.nlscan.util.ButtonLightUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

/*
 * Function List:
 * setUsbMode():Set USB work mode,eg: Charging,File Transfer Mode,PTP Mode,MIDI Mode...
 * getSecondaryStoragePath():Get SECONDARY Storage Path.
 * setStatusBarSwitch():enable or disable the status bar.
 * setHomeKeySwitch():enable or disable the home key, optionally setting the preferred launcher
 * setSettingBtnSwitch():enable or disable the setting button
 * setProp():set props
 * setSDState():enable or disable the SDCARD
 * setDateTime():set system date and time
 * setRecentsSwitch():enable or disable the recents button.
 * setLEDState()(LED on/off):set the enable and disable of light led
 * changeNetworkState():open or Close the network,eg: Mobile,WiFi.
 * setWhiteListMode():set whitelist mode
 * setADBMode():enable and disable of adb mode
 */
public class NLSCustomServiceUtil{
    private static final String TAG = "NLSCustomServiceUtil";
    /**
     * Read once at class load from the system property, with the listed function set as fallback.
     * `setUsbMode` sends it unchanged for any mode that matches no case, including 5.
     */
    private static final String USB_FUNCTION_DEFAULT = SystemProperties.get("ro.sys.usb.default.config", "diag,serial_smd,serial_tty,rmnet_bam,mass_storage");
    private static final String USB_FUNCTION_CHARGING = "charging";
    /**
     * Created lazily by the first call to `setKeyboardLEDState` and then reused for the life of
     * the process, bound to that first caller's context.
     */
    private static ButtonLightUtil mLightUtil;

    /**
     * Maps a numeric mode to a USB function string and applies it through `setCurrentFunction`. A
     * null context makes this a no-op.
     */
    static void setUsbMode(Context mContext, int mode) {
        if (mContext == null) return;
        UsbManager mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);

        String current_function = USB_FUNCTION_DEFAULT;
        switch ( mode ) {
            case 1:
                //Charging mode
                current_function = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P? "none" : null;
                break;
            case 2:
                //File transfer mode
                current_function = "mtp";
                break;
            case 3:
                //USB PTP mode
                current_function = "ptp";
                break;
            case 4:
                //USB Mass Storage mode
                current_function = "mass_storage";
                break;
            case 6:
                //USB MIDI mode
                current_function = "midi";
                break;
            case 7:
                //RNDIS mode
                current_function = "rndis";
                break;
            case 8:
                //Accessory mode
                current_function = "accessory";
                break;
        }
        // Only a real data function is requested as persistent default. Null, "charging" and
        // "none" all give false, so mode 1 never becomes the default.
        boolean makeDefault = true;
        if (current_function != null && !USB_FUNCTION_CHARGING.equals(current_function) && !"none".equals(current_function)) {
            makeDefault = true;
        } else {
            makeDefault = false;
        }

        try {
            setCurrentFunction(mUsbManager,current_function,makeDefault);
        } catch (Exception e) {
            e.printStackTrace();
            // Only a failed charging request is retried, with the legacy "charging" string and no
            // default flag. A failure for a data mode is just printed.
            if ( (current_function == null) || ("none".equals(current_function)) ) {
                //Charging mode in failure
                current_function = USB_FUNCTION_CHARGING;
                try {
                    setCurrentFunction(mUsbManager,current_function,false);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * On releases above O_MR1 (P and later), the string is turned into a bit mask. Older releases
     * take the string API, and `make_default` is ignored there. Reflective call failures other
     * than a missing method propagate to `setUsbMode`.
     */
    private static void setCurrentFunction(UsbManager mUsbManager, String current_function, boolean make_default) throws InvocationTargetException, IllegalAccessException {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            setCurrentFunctionOnNewVersion(mUsbManager, current_function);
            return;
        }
        try {
            // The two-argument signature is tried first. If it is absent, the single-argument form
            // below is used, which has no default flag.
            Method method = mUsbManager.getClass().getMethod("setCurrentFunction", String.class, boolean.class);
            method.invoke(mUsbManager, current_function, make_default);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            try {
                Method method = mUsbManager.getClass().getMethod("setCurrentFunction", String.class);
                method.invoke(mUsbManager, current_function);
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Translates a function name into a `UsbManager` FUNCTION_* mask. Errors from applying it are
     * printed, not rethrown, so the charging retry in `setUsbMode` never runs on these releases.
     */
    private static void setCurrentFunctionOnNewVersion(UsbManager mUsbManager, String currentfunction) {
        long requestedFunctions = 0;
        switch (currentfunction) {
            case "mtp":
                //File transfer mode
                requestedFunctions = getFuncLong("FUNCTION_MTP");
                break;
            case "ptp":
                //USB PTP mode
                requestedFunctions = getFuncLong("FUNCTION_PTP");
                break;
            case "midi":
                //USB MIDI mode
                requestedFunctions = getFuncLong("FUNCTION_MIDI");
                break;
            case "rndis":
                //RNDIS mode
                requestedFunctions = getFuncLong("FUNCTION_RNDIS");
                break;
            // "mass_storage", "accessory" and the default config string also land here, so on P
            // and later they request FUNCTION_NONE, the same as charging.
            default:
                //Charging mode
                requestedFunctions = getFuncLong("FUNCTION_NONE");
                break;

        }
        try {
            setCurrentFunctions(mUsbManager,requestedFunctions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the hidden `setCurrentFunctions(long)`. If that method does not exist, the request is
     * silently dropped after the stack trace.
     */
    private static void setCurrentFunctions(UsbManager usbManager, long functions) throws InvocationTargetException, IllegalAccessException {
        try {
            Method method = usbManager.getClass().getMethod("setCurrentFunctions", Long.TYPE);
            method.invoke(usbManager, functions);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a public static long constant of `UsbManager` by name. Any failure, such as an unknown
     * name on this release, returns 0.
     */
    private static long getFuncLong(String funcName) {
        Field field;
        try {
            field = UsbManager.class.getField(funcName);
            return (Long) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Uses the hidden `StorageManager.getVolumePaths()` and treats its second entry as the
     * secondary storage. Returns null for a null context, fewer than two volumes, or any
     * reflection failure.
     */
    static String getSecondaryStoragePath(Context context) {
        if ( context == null ) {
            MyLog.e(TAG,"error,context is null");
            return null;
        }
        try {
            // Get all the mounted storage volumes on the device
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Method method = StorageManager.class.getMethod("getVolumePaths");
            String[] volumes = (String[]) method.invoke(sm);

            // With two paths returned, the second is taken. With only the primary path, the method
            // falls through to null.
            if ( volumes.length > 1 ) {
                return volumes[1];
            }
        } catch (Exception err) {
            Log.e("", "getSecondaryStoragePath() failed", err);
        }
        return null;
    }

    /**
     * Stores 0 or 1. `ValueChangeContentObserver` turns this key into a status bar disable flag.
     */
    static void setStatusBarSwitch(Context mContext, boolean state) {
        if(state == false)
        {
            Settings.System.putInt(mContext.getContentResolver(),"statusbar_switch_state",0);
        }else{
            Settings.System.putInt(mContext.getContentResolver(),"statusbar_switch_state",1);
        }
    }

    /**
     * Disabling stores 0 and, when both names are non-null, a "package/class" launcher component.
     * Enabling stores 1 and clears the launcher string to empty.
     */
    static void setHomeKeySwitch(Context mContext, boolean state, String PACKAGENAME, String CLASSNAME) {
        if(state == false)
        {
            Settings.System.putInt(mContext.getContentResolver(),"homekey_switch_state",0);
            MyLog.d(TAG,"PACKAGENAME="+PACKAGENAME);
            MyLog.d(TAG,"CLASSNAME="+CLASSNAME);
            if((PACKAGENAME!=null)&&(CLASSNAME !=null)){
                Settings.System.putString(mContext.getContentResolver(),
                        "home_prefered_launcher",PACKAGENAME+"/"+CLASSNAME);
            }
        }
        else{
            Settings.System.putInt(mContext.getContentResolver(),"homekey_switch_state",1);
            Settings.System.putString(mContext.getContentResolver(),
                    "home_prefered_launcher","");
        }
    }

    static void setSettingBtnSwitch(Context mContext, boolean state) {
        if(state == false)
        {
            Settings.System.putInt(mContext.getContentResolver(),"setting_button_enabled",0);
        }else{
            Settings.System.putInt(mContext.getContentResolver(),"setting_button_enabled",1);
        }
    }

    /**
     * For keys starting with "ro.", the property write is bracketed by setting `switch_off` before
     * and `switch_on` after.
     */
    static void setProp(String key, String value) {
        if( key.startsWith("ro.") ) {
            SystemProperties.set("switch_off", "1");
        }
        MyLog.d(TAG,"setprop: "+key +"  "+value);
        try{
            // For the serial number, the value is also written to the USB gadget's `iSerial` file.
            // A failure there is logged, and the property is still set below.
            if(key.equals("ro.serialno")){
                try (FileWriter fw = new FileWriter("/sys/class/android_usb/android0/iSerial")) {
                    fw.write(value);
                }
            }
        }catch (Exception e){
            MyLog.e(TAG,"set prop ro.serialno failed...");
            e.printStackTrace();
        }
        SystemProperties.set(key, value);
        if( key.startsWith("ro.") ) {
            SystemProperties.set("switch_on", "1");
        }
    }

    /**
     * Unlike the other switches, this also applies the change at once, then stores 0 or 1 under
     * `sd_enable`.
     */
    static void setSDState(Context mContext, boolean state) {
        if ( state == false) {
            setUsbMassStorageEnabled(mContext, false);
            Settings.System.putInt(mContext.getContentResolver(),"sd_enable",0);
        } else {
            setUsbMassStorageEnabled(mContext, true);
            Settings.System.putInt(mContext.getContentResolver(),"sd_enable",1);
        }
    }

    /**
     * enable SDCARD, open USB mass storage function
     * close SDCARD, close USB mass storage function
     *
     **/
    static void setUsbMassStorageEnabled(Context mContext, boolean enable) {
        MyLog.i(TAG,"setUsbMassStorageEnabled");
        Class clz = null;
        // Resolves the storage binder stub, trying the newer `IStorageManager` name before
        // `IMountService`.
        try {
            clz = Class.forName("android.os.storage.IStorageManager$Stub");
        } catch (ClassNotFoundException err) {
            MyLog.d(TAG,"can't find IStorageManager,try IMountService");
            try {
                clz = Class.forName("android.os.storage.IMountService$Stub");
            } catch (ClassNotFoundException err1) {
                err1.printStackTrace();
            }
        }

        // Without a secondary volume path, nothing is mounted or unmounted.
        String secStoragePath = getSecondaryStoragePath(mContext);
        if (secStoragePath == null) return;
        MyLog.d(TAG,"SecondaryStoragePath   :" + secStoragePath);

        // Before P, the mount service API takes a path. From P onward it takes a volume id, so the
        // path is first matched to a volume.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.P ) {
            try {
                Method asInterface = clz.getMethod("asInterface", IBinder.class);
                Object mountService = asInterface.invoke(null, new Object[]{ServiceManager.getService("mount")});

                if (enable) {
                    if ( mountService != null ) {
                        Method mount_volume_method = mountService.getClass().getMethod("mountVolume", String.class);
                        mount_volume_method.invoke(mountService, new Object[]{secStoragePath});
                    }
                } else {
                    if ( mountService != null ) {
                        Method mount_volume_method = mountService.getClass().getMethod("unmountVolume", String.class,boolean.class,boolean.class);
                        // Arguments are the path and then the boolean flags true and false of the
                        // three-argument `unmountVolume`.
                        mount_volume_method.invoke(mountService, new Object[]{secStoragePath,true,false});
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        } else {
            // Stays empty if no volume matches. The empty id is then passed to mount or unmount as
            // is.
            String volumeId = "";
            try{
                // Every volume whose path contains the storage path is checked, and the last match
                // wins. A null array from `getVolumes` throws into the catch below.
                for (VolumeInfo vol : getVolumes(0)) {
                    if (vol.path != null) {
                        if (NLSCustomServiceUtil.contains(vol.path, secStoragePath)) {
                            try {
                                volumeId = vol.getId();
                            } catch (IllegalArgumentException ignored) {
                                continue;
                            }
                        }
                    }
                }
            }catch (Exception exception){
                exception.printStackTrace();
            }
            // When the reported path is `/dev/null`, no volume path can match it, so the id is
            // read from a persisted property instead.
            if ( "/dev/null".equals(secStoragePath) ) {
                Log.d(TAG,"sdcard path is /dev/null");
                volumeId = SystemProperties.get("persist.sys.nls.sdcardid", "");
            }
            try {
                Method asInterface = clz.getMethod("asInterface", IBinder.class);
                Object mountService = asInterface.invoke(null, new Object[]{ServiceManager.getService("mount")});

                if (enable) {
                    if ( mountService != null ) {
                        Method mount_volume_method = mountService.getClass().getMethod("mount", String.class);
                        mount_volume_method.invoke(mountService, volumeId);
                    }
                } else {
                    if ( mountService != null ) {
                        Method mount_volume_method = mountService.getClass().getMethod("unmount", String.class);
                        mount_volume_method.invoke(mountService, volumeId);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the storage service for its `VolumeInfo` list with the given flags. Returns null if any
     * reflective step fails.
     */
    private static VolumeInfo[] getVolumes( int flags ){
        Class clz = null;
        VolumeInfo[] volume = null;
        try {
            clz = Class.forName("android.os.storage.IStorageManager$Stub");
            Method asInterface = clz.getDeclaredMethod("asInterface", IBinder.class);
            Object mountService = asInterface.invoke(null, new Object[]{ServiceManager.getService("mount")});
            MyLog.d(TAG,"mountService class :" + mountService.getClass());
            Method getVolumesMethod = mountService.getClass().getMethod("getVolumes", int.class );
            volume = (VolumeInfo[])getVolumesMethod.invoke(mountService, new Object[]{flags}) ;
        }catch (Exception e){
            e.printStackTrace();
        }
        return volume;
    }

    /**
     * True when the paths are equal or `storagePath` lies under `path`. A slash is appended first
     * to avoid partial matches: for "/storage/ab" against "/storage/abc", "/storage/ab/" is not a
     * prefix, so the result is false.
     */
    private static boolean contains(String path, String storagePath) {
        if (path.equals(storagePath)) {
            return true;
        } else {
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            return storagePath.startsWith(path);
        }
    }
    /**
     * set date time, return true if success
     */
    static boolean setDateTime(long tm) {

        // The clock is only set when the time in seconds fits a signed 32-bit int. Otherwise the
        // check below still runs and normally returns false.
        if ((tm / 1000L) < Integer.MAX_VALUE) {
            SystemClock.setCurrentTimeMillis(tm);
        }

        // Reads the clock back right after setting it. For example, tm = 1,000,000 with a
        // read-back of 1,000,400 differs by 400 ms, which counts as success.
        long last_tm = Calendar.getInstance().getTimeInMillis();
        MyLog.d(TAG,"set tm=" + tm + ", now tm=" + last_tm);
        // Failure is reported when the clock reads more than 1000 ms away from tm.
        if (Math.abs(last_tm - tm) > 1000) {
            MyLog.e(TAG, "failed to set Date.");
            return false;
        }
        return true;
    }

    /**
     * Stores 1 for enabled and 0 for disabled under `switch_recents`.
     */
    static void setRecentsSwitch(Context mContext, boolean state) {
        if (state == false) {
            Settings.System.putInt(mContext.getContentResolver(), "switch_recents", 0);
        } else {
            Settings.System.putInt(mContext.getContentResolver(), "switch_recents", 1);
        }
    }

    /**
     * Writes "1" or "0" to the red LED brightness file. Any write error is swallowed.
     */
    static void setLEDState(boolean state){
        try (FileWriter fw = new FileWriter("/sys/class/leds/red/brightness")) {
            fw.write(state?"1":"0");
        }catch (Exception e){
        }
    }

    /**
     * Runs a blocking light test of about four seconds. The button, keyboard and Fn backlights
     * light together for one second, then red, green and blue each light for one second in turn.
     */
    static void setKeyboardLEDState(Context mContext){
        if(mLightUtil==null){
            mLightUtil=new ButtonLightUtil(mContext,null,mContext.getClassLoader());
        }
        try {
            // On the two listed device types, the button backlight is driven through
            // `ButtonLightUtil`. Elsewhere it goes through the sysfs file.
            if(("MT60E_6761_90".equals(SystemProperties.get("persist.sys.type")))||("MT60E_6762_90".equals(SystemProperties.get("persist.sys.type")))) {
                mLightUtil.setBrightness(255);
            } else {
                writeLedFile("/sys/class/leds/button-backlight/brightness", 255);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        writeLedFile("/sys/class/leds/keyboard-backlight/brightness", 255);
        writeLedFile("/sys/class/leds/button-fn/brightness", 255);
        try{
            Thread.sleep(1000);
        }catch (Exception e){}
        try {
            if(("MT60E_6761_90".equals(SystemProperties.get("persist.sys.type")))||("MT60E_6762_90".equals(SystemProperties.get("persist.sys.type")))) {
                mLightUtil.setBrightness(0);
            } else {
                writeLedFile("/sys/class/leds/button-backlight/brightness", 0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        writeLedFile("/sys/class/leds/keyboard-backlight/brightness", 0);
        writeLedFile("/sys/class/leds/button-fn/brightness", 0);

        try {
            // The throwing variant is used so that a missing colour LED skips its one-second wait.
            // The off write after it still runs.
            writeLedFileUnhandleException("/sys/class/leds/red/brightness", 255);
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        writeLedFile("/sys/class/leds/red/brightness", 0);

        try {
            writeLedFileUnhandleException("/sys/class/leds/green/brightness", 255);
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        writeLedFile("/sys/class/leds/green/brightness", 0);

        try {
            writeLedFileUnhandleException("/sys/class/leds/blue/brightness", 255);
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        writeLedFile("/sys/class/leds/blue/brightness", 0);
    }

    /**
     * Writes the number as text to a sysfs file, printing any error instead of rethrowing it.
     */
    private static void writeLedFile(String path, int value) {
        try (FileWriter mfw = new FileWriter(path)) {
            mfw.write(String.valueOf(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same write as `writeLedFile`, but I/O errors reach the caller.
     */
    private static void writeLedFileUnhandleException(String path, int value) throws IOException {

        try (FileWriter mfw = new FileWriter(path)) {
            mfw.write(String.valueOf(value));
        }

    }

    /**
     * Open or Close the network ,eg: Mobile,WiFi.
     * @param mContext
     * @param setMode   "mobile":Mobile network;  "wifi":Wifi network
     * @param enable    enable true;disable false
     *
     */
    public static void changeNetworkState(Context mContext,String setMode, boolean enable) {
        // Only "mobile" and "wifi" are acted on. Null or any other mode does nothing.
        if(setMode!=null) {
            if (setMode.equals("mobile")) {
                setMobileDataState(mContext, enable);
            }
            if (setMode.equals("wifi")) {
                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(enable);
            }
        }
    }

    //Open or close mobile data
    private static void setMobileDataState(Context mContext,boolean enable) {
        // Invokes the hidden `setDataEnabled(boolean)` declared on the runtime `TelephonyManager`
        // class. Reflection errors are printed only.
        TelephonyManager telephonyService = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method setDataEnabled = telephonyService.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
            if (null != setDataEnabled) {
                setDataEnabled.invoke(telephonyService, enable);
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set whitelist mode
     * @param enable    true: white list mode
     *                  false:not white list
     */
    public static void setWhiteListMode(boolean enable) {
        // Maps enabled to check mode 2000 and disabled to 3000, passed to the `WhiteListManager`
        // singleton obtained by reflection. Failures are logged only.
        int checkmode = enable?2000:3000;
        try {
            Class<?> whiteListManagerClass = Class.forName("com.nlscan.android.whitelist.WhiteListManager");
            Method getInstanceMethod = whiteListManagerClass.getMethod("getInstance");
            Object object = getInstanceMethod.invoke(whiteListManagerClass);
            Method setCheckModeMethod = object.getClass().getMethod("setCheckMode",int.class);
            setCheckModeMethod.invoke(object,checkmode);
        }catch(Exception e){
            MyLog.e(TAG,"set whitelistmode failed..."+e.getMessage());
        }
    }

    /**
     *
     * @param enable control ADB mode,true enable ADB  false disable ADB
     */
    public static void setADBMode(boolean enable) {
        // Enabling clears `persist.sys.adb` to empty, and disabling writes "1".
        // `ValueChangeContentObserver` resets ADB_ENABLED to 0 whenever
        // `NLScanUsbManager.getNlsAdbEnable` reports false.
        if(enable){
           SystemProperties.set("persist.sys.adb","");
        }
        else {
            SystemProperties.set("persist.sys.adb","1");
        }

    }

    private static final String WIFI_BAND_VALUE_PATH = "/sys/bus/platform/devices/newland-platform/WifiBand";

    /**
     * Writes the value's default-charset bytes to the platform `WifiBand` node. It returns
     * silently when the node is absent, and closes the stream on both the success and error paths.
     */
    static void saveWifiBand(String value) {
        FileOutputStream fos = null;
        try {
            File file = new File(WIFI_BAND_VALUE_PATH);
            if(!file.exists())
                return ;
            fos = new FileOutputStream(file);
            fos.write(value.getBytes());
            fos.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            try {
                if(fos!=null)
                    fos.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
