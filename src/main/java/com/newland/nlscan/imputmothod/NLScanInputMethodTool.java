/*
 * Static entry points that forward to a single shared IInputMethodTool. Whichever of the first
 * three methods runs first creates that tool with its own instance, context and handler.
 * notifyWindowFocusChange sends the focus broadcast the tool listens for, and isSoftInputDisabled
 * reads the setting directly without touching the tool.
 */
package com.newland.nlscan.imputmothod;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;

public class NLScanInputMethodTool {
    /**
     * Created once. After that, the instance, context and handler passed to later calls are
     * ignored.
     */
    private static IInputMethodTool tool =null;

    private static final String TAG = "NLScanInputMethodTool";
    public static void registerObserver(Object instance,Context context,Handler handler,int userid)
    {
        if (tool==null)
            tool=new InputMethodToolImpl(instance,context,handler);
        tool.addNlScanActions(userid);
    }

    public static void registerNlScanBoadcast(Object instance,Context context,Handler handler)
    {
        if (tool==null)
            tool=new InputMethodToolImpl(instance,context,handler);
        tool.registerNlScanBoadcast();
    }

    /**
     * resultReceiver must be a ResultReceiver or null; any other type fails the cast.
     */
    public static void showSoftInput(Object instance,Context context,Handler handler,Object im, int flags, Object resultReceiver) {
        if (tool==null)
            tool=new InputMethodToolImpl(instance,context,handler);
        tool.showSoftInput(im,flags,(ResultReceiver) resultReceiver);
    }

    /**
     * Returns true only for an explicit 0. A null context or an absent setting, which defaults to
     * 1, both give false.
     */
    public static boolean isSoftInputDisabled(Context context)
    {
        if(context != null)
        {
            if((Settings.Global.getInt(context.getContentResolver(), "show_soft_input", 1) == 0))
            {
                return  true;
            }
        }

        return false;
    }

    /**
     * A hasFocus of true sends "1", which sets the tool's inputconnection flag. Only
     * IllegalStateException is caught here.
     */
    public static void notifyWindowFocusChange(Context context,boolean hasFocus) {
        try
        {
            Intent intent = new Intent();
            intent.setAction("com.nlscan.inputconnection");
            intent.putExtra("value",hasFocus?"1":"0");
            context.sendBroadcast(intent);
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }
}
