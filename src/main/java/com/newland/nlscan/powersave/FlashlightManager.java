/*
 * Static entry point that forwards flashlight calls to one FlashLightOperation created at class
 * load, so all callers share its level, limit, dialog and receiver; init must be called before the
 * other methods.
 */
package com.newland.nlscan.powersave;

import android.content.Context;
import android.os.Handler;

public class FlashlightManager {
    private static FlashLightOperation controller=new FlashLightOperation();
    public static void init(Object flashlightController, Context context,Handler handler)
    {
        controller.init(flashlightController,context,handler);
    }

    public static void checkBattery(boolean bEnable)throws Exception
    {
        controller.checkBattery(bEnable);
    }

    public static void restoreStatus(boolean bEnable)
    {
        controller.restoreStatus(bEnable);
    }

    public static void createFinish()
    {
      controller.createFinish();
    }
}
