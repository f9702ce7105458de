/*
 * Couples an input-method service object, reached only through reflection, to the global setting
 * "show_soft_input". When the setting turns to 0, the keyboard is hidden and an ongoing
 * notification is posted. When it returns to 1, the notification is cancelled and the keyboard is
 * shown again, but only if the last focus broadcast said a window had an input connection. A
 * broadcast receiver keeps that flag and reposts the notification on locale change. Callers
 * construct the object first, then call addNlScanActions and registerNlScanBoadcast. Both paths
 * share mShow and inputconnection.
 */
package com.newland.nlscan.imputmothod;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.UserHandle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.android.internal.inputmethod.IInputMethod;
import com.newland.nlscan.common.MyLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class InputMethodToolImpl implements IInputMethodTool{
    private static final String TAG = "InputMethodToolImpl";

    /**
     * Used for the content resolver, the receiver registration and the notification service. Only
     * registerNlScanBoadcast checks it for null.
     */
    private Context mContext=null;

    private ShowInputObserver mShowInputObserver = null;

    /**
     * Target of the reflective show/hide calls and of the mCurFocusedWindow field read. When it is
     * null, show and hide do nothing.
     */
    private Object instance =null;

    /**
     * Passed to the ContentObserver, so onChange runs on this handler's thread.
     */
    private Handler mHandler=null;
    private NotificationManager mNotificationManager;
    /**
     * True while the notification is posted. sendNotification only acts when this flag changes, so
     * repeated calls with the same value do nothing.
     */
    private boolean mShow=false;
    /**
     * Set by the focus broadcast and read in onChange to decide whether to re-show the keyboard.
     */
    public boolean inputconnection = false;

    public boolean isInputconnection() {
        return inputconnection;
    }

    @Override
    public void showSoftInput(Object im, int flags, ResultReceiver resultReceiver) {

        // The default of 1 means the keyboard is allowed when the setting is absent. When the
        // setting is 0, the request is dropped and resultReceiver is never called.
        if((Settings.Global.getInt(mContext.getContentResolver(), "show_soft_input", 1) == 1))
        {
            MyLog.d(TAG,"showSoftInput,im "+im+" flags "+flags +" receiver "+resultReceiver);
            // A RemoteException is only printed, and the caller gets no signal of the failure.
            try {
                ((IInputMethod)im).showSoftInput(null, null, flags, resultReceiver);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only stores references. Nothing is observed or received until addNlScanActions or
     * registerNlScanBoadcast is called.
     */
    public InputMethodToolImpl(Object instance,Context context,Handler mHandler) {
        this.mContext=context;
        this.instance=instance;
        this.mHandler=mHandler;
    }

    @Override
    public void addNlScanActions(int userId) {
        // The observer is created once and reused, so a later call for another user can unregister
        // the earlier registration.
        if (mShowInputObserver == null)
            mShowInputObserver=new ShowInputObserver(mHandler);
        mShowInputObserver.registerContentObserver(userId);
    }

    @Override
    public void registerNlScanBoadcast() {
        if(mContext!=null)
        {
            IntentFilter inputSettingFilter = new IntentFilter();
            inputSettingFilter.addAction("com.nlscan.inputconnection");
            inputSettingFilter.addAction("android.intent.action.LOCALE_CHANGED");
            // Each call registers a new receiver instance. Every registered receiver writes the
            // same inputconnection field.
            mContext.registerReceiver(new NLScanBroadcastReceiver(),inputSettingFilter);
        }
    }

    class NLScanBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.nlscan.inputconnection".equals(action))
            {
                String value = intent.getStringExtra("value");
                MyLog.d(TAG, "onReceive com.nlscan.inputconnection,value=" + value);
                // Any other value, including a missing extra, clears the flag.
                // notifyWindowFocusChange only sends "1" or "0".
                if("1".equals(value))
                {
                    inputconnection = true;
                }
                else
                {
                    inputconnection = false;
                }
            }
            if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
                onLocaleChanged();
            }

        }
    }

    private void onLocaleChanged() {
        if (mShow) {
            // Re-post the "keyboard disabled" notification so it uses the new locale.
            sendNotification(false);
            // The false call is needed first: while mShow is true, a bare true call would do
            // nothing and the notification would not be rebuilt.
            sendNotification(true);
        }
    }

    class ShowInputObserver extends ContentObserver {
        /**
         * Together with mUserId, records which user the observer is currently registered for.
         */
        boolean mRegistered=false;
        private int mUserId;

        public ShowInputObserver(Handler handler) {
            super(handler);
        }

        void registerContentObserver(int userId) {
            // If the observer is already registered for the same user, nothing happens. Otherwise
            // any old registration is removed before registering for the new user.
            if (mRegistered) {
                if(mUserId==userId)
                    return;
            }

            final ContentResolver resolver = mContext.getContentResolver();

            if (mRegistered) {
                mContext.getContentResolver().unregisterContentObserver(this);
                mRegistered = false;
            }
            if (mUserId != userId) {
                mUserId = userId;
            }
            // Watches only the show_soft_input URI, without descendants, for mUserId.
            resolver.registerContentObserver(
                    Settings.Global.getUriFor("show_soft_input"), false,
                    this, mUserId);
            // Brings the notification in line with a setting that is already 0 at registration
            // time. The keyboard itself is hidden only later, in onChange. The API check matches
            // the O requirement on sendNotification.
            if((Settings.Global.getInt(mContext.getContentResolver(), "show_soft_input", 1) == 0)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sendNotification(true);
                }
            }

            mRegistered = true;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            // The setting is re-read rather than taken from the URI. A value of 0 hides the
            // keyboard and posts the notification. Any other value cancels the notification. A
            // value of 1 then also re-shows the keyboard with flag 1 when inputconnection is true.
            // Any exception is logged and swallowed.
            Uri defaultImeUri = Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD);
            Uri enableImeUri = Settings.Secure.getUriFor(Settings.Secure.ENABLED_INPUT_METHODS);
            Uri imeSubtypeUri = Settings.Secure.getUriFor(Settings.Secure.SELECTED_INPUT_METHOD_SUBTYPE);
            try {

                MyLog.d(TAG, "SHOW_SOFT_INPUT="+Settings.Global.getInt(mContext.getContentResolver(), "show_soft_input", 1));
                // Input method selection changes are ignored here
                if(!defaultImeUri.equals(uri) && !enableImeUri.equals(uri) && !imeSubtypeUri.equals(uri))
                {
                    if((Settings.Global.getInt(mContext.getContentResolver(), "show_soft_input", 1) == 0)) {
                        hideCurrentInputLocked(0);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            sendNotification(true);
                        }
                    }
                    else
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            sendNotification(false);
                        }
                    }

                    if (Settings.Global.getInt(mContext.getContentResolver(), "show_soft_input", 1) == 1) {
                        MyLog.d(TAG,"onChange showCurrentInputLocked() Uri = "+uri.toString()+" inputconnection "+inputconnection);
                        if(inputconnection)
                            showCurrentInputLocked(1);
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
                MyLog.e(TAG,"SHOW_SOFT_INPUT error",e);
            }
        }
        /**
         * getDeclaredMethod only finds methods declared on the runtime class itself. Above API Q,
         * the focused-window token is read from mCurFocusedWindow and passed with 0 as the last
         * argument. Any reflection failure is printed and the call has no effect.
         */
        private void showCurrentInputLocked(int flags) {
            if(instance != null) {
                try {
                    // Above API 29 the method also takes the focused window token
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        Method mtd = instance.getClass().getDeclaredMethod("showCurrentInputLocked",IBinder.class,int.class,ResultReceiver.class,int.class);
                        Field field = instance.getClass().getDeclaredField("mCurFocusedWindow");
                        field.setAccessible(true);
                        mtd.setAccessible(true);
                        mtd.invoke(instance, field.get(instance), flags, null, 0);
                    } else {
                        Method mtd = instance.getClass().getDeclaredMethod("showCurrentInputLocked",int.class,ResultReceiver.class);
                        mtd.setAccessible(true);
                        mtd.invoke(instance, flags, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        /**
         * Mirrors showCurrentInputLocked, except that above API Q it passes 3 where show passes 0.
         */
        private void hideCurrentInputLocked(int flags) {
            if(instance != null) {
                try {
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        Method mtd = instance.getClass().getDeclaredMethod("hideCurrentInputLocked",IBinder.class,int.class,ResultReceiver.class,int.class);
                        Field field = instance.getClass().getDeclaredField("mCurFocusedWindow");
                        field.setAccessible(true);
                        mtd.setAccessible(true);
                        mtd.invoke(instance, field.get(instance), flags, null, 3);
                    } else {
                        Method mtd = instance.getClass().getDeclaredMethod("hideCurrentInputLocked",int.class,ResultReceiver.class);
                        mtd.setAccessible(true);
                        mtd.invoke(instance, flags, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * The same id 6633 is used for posting and cancelling, for all users, so the two must stay
     * equal. FLAG_NO_CLEAR keeps the notification from being cleared with the others. If building
     * or posting throws, for example when the builder is null, mShow stays unchanged and the next
     * call tries again.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void sendNotification(boolean enabled) {
        Log.d(TAG,"start to sendNotification");

        try {
            if (enabled && !mShow) {
                Notification notification = getNotificationBuilder().build();

                notification.flags |= Notification.FLAG_NO_CLEAR;
                getNotificationManager().notifyAsUser(null,6633,notification, UserHandle.ALL);
                mShow=true;
            } else if (!enabled && mShow) {
                getNotificationManager().cancelAsUser(null, 6633, UserHandle.ALL);
                mShow=false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"sendNotification complete");
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification.Builder getNotificationBuilder() {
        // Fallback English text, used when the framework has no string resource with this name,
        // that is, when the lookup returns 0.
        String title="The virtual keyboard is disabled";
        String detail="The virtual keyboard is not allowed to use";
        int title_id=getResourceId("virtual_keyboard_disabled_title","string","android");

        Notification.Builder builder = getBuilder();
        if (builder == null) {
            return null;
        }

        // Prefers the custom icon and falls back to the default input-method icon when the lookup
        // returns 0.
        int resId = getResourceId("nls_ic_notification_keyboard_disabled","drawable","android");
        int defResId =  getResourceId("ic_notification_ime_default","drawable","android");
        MyLog.d(TAG,"nlsIconId = "+resId+",sysIconId = "+defResId);

        builder.setContentTitle(title_id == 0 ? title : mContext.getString(getResourceId("virtual_keyboard_disabled_title", "string", "android")))
                .setTicker(title_id == 0 ? title : mContext.getString(getResourceId("virtual_keyboard_disabled_title", "string", "android")))
                .setDefaults(0)
                .setOngoing(true)
                .setContentText(title_id == 0 ? detail : mContext.getString(getResourceId("virtual_keyboard_disabled_detail", "string", "android")))
                .setWhen(0)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(resId == 0 ? defResId : resId );
        return builder;
    }

    /**
     * Reflectively reads the static ALERTS channel id. On failure it returns null, and the builder
     * is then created with a null channel.
     */
    private String getChannelField()
    {
        String result = null;
        try {
            Class notificationChannelClass = Class.forName("com.android.internal.notification.SystemNotificationChannels");
            Field field = notificationChannelClass.getField("ALERTS");
            result = (String) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }
    /**
     * Calls the (Context, String) constructor through reflection. It returns null on failure, and
     * getNotificationBuilder passes that null on.
     */
    private Notification.Builder getBuilder()
    {
        Notification.Builder builder = null;
        try {
            Class builderClass = Class.forName("android.app.Notification$Builder");
            Constructor constructor = builderClass.getConstructor(Context.class,String.class);
            builder = (Notification.Builder) constructor.newInstance(mContext, getChannelField());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder;
    }
    /**
     * Resources.getSystem() resolves only framework resources, and getIdentifier returns 0 when no
     * resource has that name.
     */
    private int getResourceId(String name,String type, String defPackage)
    {
        return Resources.getSystem().getIdentifier(name, type, defPackage);
    }

    /**
     * Looks up the service lazily on first use and caches it.
     */
    private NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }
}
