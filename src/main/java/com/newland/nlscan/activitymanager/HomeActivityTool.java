/*
 * Starts a configured activity for a given user, taking it from one of two sources. When
 * Settings.System home_prefered_launcher is set and homekey_switch_state is 0, that component
 * starts only if resolveActivityInfo finds it for the user and isUserSetup reports a provisioned,
 * set-up device. Otherwise the package and activity named in NLSCustomManager's boot apk string
 * are started. Exceptions anywhere in the flow are logged and not rethrown.
 */
package com.newland.nlscan.activitymanager;

import android.app.AppGlobals;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.NLSCustomManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.newland.nlscan.common.MyLog;

public class HomeActivityTool {
    private static final String TAG = "HomeActivityTool";
    public static void startNLSHomeActivity(Context context, int userId) {
        if(context != null){
            try {
                MyLog.d(TAG, "自定义开机自启动应用");
                String preferedLauncher = Settings.System.getString(context.getContentResolver(), "home_prefered_launcher");
                // An unset homekey_switch_state reads as 1, which sends control to the boot apk
                // branch.
                int homeKeySwitchState = Settings.System.getInt(context.getContentResolver(), "homekey_switch_state", 1);
                if(!TextUtils.isEmpty(preferedLauncher) && homeKeySwitchState == 0){
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // unflattenFromString expects "package/class" and returns null when there is
                    // no slash. The intent then has no component, so resolveActivityInfo falls
                    // back to resolveIntent on the MAIN action.
                    ComponentName comp = ComponentName.unflattenFromString(preferedLauncher);
                    intent.setComponent(comp);
                    intent.setAction("android.intent.action.MAIN");
                    ActivityInfo aPreLaunchInfo = resolveActivityInfo(context, intent, PackageManager.MATCH_ALL, userId);
                    MyLog.d(TAG, "startNLSHomeActivity,aPreLaunchInfo = " + aPreLaunchInfo +",isUserSetup:" + isUserSetup(context));
                    if (aPreLaunchInfo != null) {
                        if (isUserSetup(context)) {
                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Log.e("startup", "Launch pre-app failed.", e);
                            }
                        }
                    }
                }else {
                    NLSCustomManager customManager = (NLSCustomManager)context.getApplicationContext().getSystemService("nlscustomservice");
                    String bootApk = customManager.getBootapk();
                    MyLog.e(TAG,"bootApk="+bootApk);
                    // Returns early when no boot apk is set, when it is exactly ",", or when it
                    // has no comma. "com.a,com.a.Main" yields package com.a and activity
                    // com.a.Main. "com.a," splits to a single element, so index 1 throws, and the
                    // outer catch logs it.
                    if (bootApk == null || ",".equals(bootApk) || bootApk.indexOf(",") <= -1) {
                        return;
                    }
                    String packageName = bootApk.split(",")[0];
                    String activityName = bootApk.split(",")[1];
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ComponentName comp = new ComponentName(packageName, activityName);
                    intent.setComponent(comp);
                    intent.setAction("android.intent.action.VIEW");
                    context.startActivity(intent);
                }
            }catch (Exception e){
                Log.e(TAG, "error", e);
            }
        }
    }

    /**
     * Both settings default to 0, so a device missing either one counts as not set up and the
     * preferred launcher is not started.
     */
    private static boolean isUserSetup(Context context) {
        ContentResolver cr = context.getContentResolver();
        return Settings.Global.getInt(cr, Settings.Global.DEVICE_PROVISIONED, 0) != 0 &&
                Settings.Secure.getInt(cr, Settings.Secure.USER_SETUP_COMPLETE, 0) != 0;
    }

    /**
     * For an explicit component, returns its activity via getActivityInfo. For an implicit intent,
     * returns the best match from resolveIntent, using the intent's resolved MIME type. A
     * RemoteException or no match yields null.
     */
    private static ActivityInfo resolveActivityInfo(Context context, Intent intent, int flags, int userId) {
        ActivityInfo ai = null;
        final ComponentName comp = intent.getComponent();
        try {
            if (comp != null) {

                    ai = AppGlobals.getPackageManager().getActivityInfo(comp, flags, userId);

            } else {
                final ResolveInfo info = AppGlobals.getPackageManager().resolveIntent(
                        intent,
                        intent.resolveTypeIfNeeded(context.getContentResolver()),
                        flags,
                        userId);

                if (info != null) {
                    ai = info.activityInfo;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ai;
    }
}
