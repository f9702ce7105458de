/*
 * Test-support hooks. One sets a persistent camera property when a particular package is
 * installed. The other asks the scanner service, reached only through reflection, to run one ioctl
 * command.
 */
package com.newland.nlscan.gms;

import android.content.pm.PackageParser;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import java.lang.reflect.Method;

public class GmsTool {

    private static final String TAG = GmsTool.class.getSimpleName();

    /**
     * Sets persist.sys.lateinitcamera to "1" only for the named package and only while the
     * property still reads 0. Any nonzero value is left untouched, so repeated installs never
     * change it again.
     */
    public static void lateInitCamera(PackageParser.Package pkg){
        String packageName=pkg.packageName;
        int initCamera= SystemProperties.getInt("persist.sys.lateinitcamera",0);
        Log.d(TAG,"Txl installNewPackageLI: "+ pkg+" InitCamera: "+initCamera);
        if ("com.android.preconditions.cts".equals(packageName) && 0 == initCamera) {
            SystemProperties.set("persist.sys.lateinitcamera", "1");
        }
    }

    /**
     *
     * @return the result of the scanner ioctl, or -1 on failure
     */
    public static int setGmsTest()
    {
        final int SCANNER_IOCTRL_SET_GMSTEST=296;
        Log.d(TAG,"setGmsTest cmd is :"+SCANNER_IOCTRL_SET_GMSTEST);
        try
        {
            // The service interface is resolved through its Stub class by name at runtime. Any
            // exception along the way, including a missing service class, a missing method or a
            // non-Integer result, falls into the catch below.
            IBinder bcr = ServiceManager.getService("bcr_service");
            {
                Class<?> clz = Class.forName("com.android.server.bcr.IBCRService$Stub");
                Method method = clz.getMethod("asInterface", IBinder.class);
                Object iBcr = method.invoke(null, bcr);
                Method scanIOCtrl = iBcr.getClass().getMethod("scanIOCtrl",new Class[]{int.class,int.class});
                // The command is sent with argument 1, and the boxed Integer the service returns
                // is unboxed as the result.
                return (Integer)(scanIOCtrl.invoke(iBcr,new Object[]{SCANNER_IOCTRL_SET_GMSTEST,1}));
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "setGmsTest failed !");
            e.printStackTrace();
            return -1;
        }
    }

}
