/*
 * Drives the scanner's blue LED and a model-specific door GPIO by writing integers to sysfs nodes,
 * using battery level and charging state to decide on an extra off-then-on step. setScanLedState
 * is the entry point: it probes once for a green LED node, caches the answer in static state, then
 * writes the blue brightness and, on NQ300 or NQ700 models, a matching door_set value. getfile and
 * setfile are the raw read and write helpers, and chargingNow and getBattery supply the battery
 * inputs.
 */
package com.android.server;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.newland.nlscan.common.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class LightsController
{
    private static final String TAG = "NLSLightsController";

    /**
     * Green LED probe cache: -1 not yet checked, 1 the green brightness node exists, 0 it does
     * not; set on the first setScanLedState call and never reset.
     */
    private static int haveGreen = -1;
    /**
     * Set when an on-request arrives without a green node while the battery is at least 95% and
     * charging; cleared by a later off-request once blue has been restored to 255.
     */
    private static boolean blueOn = false;

    /**
     * Reads the whole file as GBK text with a newline appended after every line, so a node holding
     * 255 comes back as "255" plus a newline; a missing path or any read error yields an empty
     * string.
     */
    public static String getfile(String file)
    {
        String encoding = "GBK";
        String returnTxT = "";
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try
        {
            File filePath = new File(file);
            if (filePath.isFile() && filePath.exists())
            {
                fileInputStream = new FileInputStream(filePath);
                inputStreamReader = new InputStreamReader(fileInputStream, encoding);
                bufferedReader = new BufferedReader(inputStreamReader);

                String lineTxT = null;
                while ((lineTxT = bufferedReader.readLine()) != null)
                    returnTxT += lineTxT + "\n";
                inputStreamReader.close();
            }
            else
            {
                MyLog.d(TAG, "找不到指定的文件" + file);
            }
        }
        catch (Exception e)
        {
            MyLog.d(TAG, "读取文件内容出错");
            e.printStackTrace();
        }
        finally
        {
            // The stream and reader are closed here even after the earlier close; errors from
            // these closes are only printed.
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (inputStreamReader != null)
            {
                try
                {
                    inputStreamReader.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return returnTxT;
    }

    /**
     * Overwrites the file with the decimal text of txt, for example 255 becomes "255"; any
     * failure, such as a missing node, is printed and otherwise ignored.
     */
    public static void setfile(String file, int txt)
    {
        try
        {
            FileWriter fw = new FileWriter(file);
            fw.write(String.valueOf(txt));
            fw.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static boolean chargingNow(Context context)
    {
        Intent intent = null;
        // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        intent = context.registerReceiver(null, ifilter);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        // Only USB and AC plugs count; a wireless plug or a missing extra (read as -1) leaves
        // plugIn false, though a charging or full status still makes the method return true.
        boolean plugIn = usbCharge || acCharge;
        MyLog.d(TAG, "status :" + status+" ,plugType :"+chargePlug);
        MyLog.d(TAG, "isCharging : " + isCharging+" ,plugIn : "+plugIn);
        
        return isCharging || plugIn;
    }

    public static boolean fileIsExists(String strFile)
    {
        try
        {
            // Any exception from the existence check is reported as false.
            File f = new File(strFile);
            if (f.exists())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void setScanLedState(Context context, boolean on)
    {
        try
        {
            MyLog.d(TAG, "setScanLedState on=" + on);
            // Probes once; later calls reuse the cached result.
            if (haveGreen == -1)
            {
                if (fileIsExists("/sys/class/leds/green/brightness"))
                    haveGreen = 1;
                else
                    haveGreen = 0;
            }
            MyLog.d(TAG, "haveGreen=" + haveGreen);

            int battery;
            // Battery and charging state are read here for logging and read again in the branch
            // below, so one call queries them more than once.
            battery = getBattery(context);

            MyLog.d(TAG, "battery=" + battery + " isCharging=  " + LightsController.chargingNow(context));
            if (haveGreen == 0)
            {
                if (on)
                {
                    // At 95% or above while charging, blue is first driven to 0 and the door node
                    // to its model's low value, then the writes below set them back; on NQ300 the
                    // door node receives 2230 then 2231.
                    if (getBattery(context) >= 95 && LightsController.chargingNow(context))
                    {
                        MyLog.d(TAG, "setLed 2");
                        blueOn = true;
                        setfile("/sys/class/leds/blue/brightness", 0);
                        if("NQ300".equals(Build.MODEL)){
                            setfile("/sys/class/misc/door_gpio/door_set", 2230);
                        }
                        if("NQ700".equals(Build.MODEL)){
                           setfile("/sys/class/misc/door_gpio/door_set", 1310);  
                        }
                    }
                    setfile("/sys/class/leds/blue/brightness", 255);
                    if("NQ300".equals(Build.MODEL)){
                        setfile("/sys/class/misc/door_gpio/door_set", 2231);
                    }
                    if("NQ700".equals(Build.MODEL)){
                       setfile("/sys/class/misc/door_gpio/door_set", 1311);  
                    }
                }
                else
                {
                    setfile("/sys/class/leds/blue/brightness", 0);
                    if("NQ300".equals(Build.MODEL)){
                        setfile("/sys/class/misc/door_gpio/door_set", 2230);
                    }
                    if("NQ700".equals(Build.MODEL)){
                           setfile("/sys/class/misc/door_gpio/door_set", 1310);
                       }
                    // Restores blue to 255 when the charging case marked it; contains("0") matches
                    // a read of "0" but also values such as "100", and an empty read skips the
                    // restore and leaves blueOn set.
                    if (blueOn)
                    {
                        MyLog.d(TAG, "setLed 3");
                        String blueBrightness = getfile("/sys/class/leds/blue/brightness");
                        if (blueBrightness.contains("0"))
                        {
                            setfile("/sys/class/leds/blue/brightness", 255);
                            blueOn = false;
                        }
                    }
                }
            }
            // With a green node the battery state is ignored: on writes 255 and off writes 0 to
            // blue, each with its model's door value.
            if (haveGreen == 1)
            {
                if (on)
                {
                    setfile("/sys/class/leds/blue/brightness", 255);
                    if("NQ300".equals(Build.MODEL)){
                        setfile("/sys/class/misc/door_gpio/door_set", 2231);
                    }
                    if("NQ700".equals(Build.MODEL)){
                       setfile("/sys/class/misc/door_gpio/door_set", 1311);  
                    }
                }
                else
                {
                    setfile("/sys/class/leds/blue/brightness", 0);
                    if("NQ300".equals(Build.MODEL)){
                        setfile("/sys/class/misc/door_gpio/door_set", 2230);
                    }
                    if("NQ700".equals(Build.MODEL)){
                           setfile("/sys/class/misc/door_gpio/door_set", 1310);
                       }
                }
            }

        }
        catch (Exception e)
        {
            // An exception, for example from chargingNow, stops the remaining writes, so the LED
            // and door nodes can be left partly updated.
            MyLog.e(TAG, "error", e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the battery capacity percentage, or 0 on failure, which keeps the 95% test in
     * setScanLedState false.
     */
    private static int getBattery(Context context)
    {
        try
        {
            BatteryManager batteryManager = null;

            batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

}
