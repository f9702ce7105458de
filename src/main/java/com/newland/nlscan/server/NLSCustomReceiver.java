/*
 * Receives control broadcasts and applies each one to the device: system UI and key switches,
 * properties and Settings keys, the clock, LEDs, the camera node, boot animation, wallpaper and
 * boot logo files, device admin grants, memory cleaning and silent APK installation. onReceive
 * first runs a chain of independent action checks, then passes every action except the
 * serial-number request on to the processCustomBroadcast switch. File copies go through the bound
 * IFileManager service. Installs go through PackageInstaller sessions on API 28 and up, and
 * through a reflective installPackageAsUser call below that. Both service bindings complete
 * asynchronously, so callers that find a null binder bind and retry one second later. Session ids
 * are mapped to caller uids and launch targets, and InstallSessionCallback reads those maps to
 * broadcast progress and results and to start the installed app.
 */
package com.newland.nlscan.server;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.NLSCustomManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.newland.nlscan.NLScanKeyBoardManager;
import com.newland.nlscan.common.DataSource;
import com.newland.nlscan.common.FileUtil;
import com.newland.nlscan.common.MyLog;
import com.newland.nlscan.common.UnrecoverableDataSource;
import com.newland.nlscan.powersave.FlashlightManager;
import com.newland.nlscan.systemui.SysUiManager;
import com.newland.nlscan.usb.NLScanUsbManager;
import com.nlscan.bootsettool.IFileManager;
import com.nlscan.newlandinstaller.IPackageInstallInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NLSCustomReceiver extends BroadcastReceiver {

    private static final String TAG = "FS_NLSCustomReceiver";

    private Context mContext;

    /**
     * Runs the delayed retries posted while a service binding is pending, and the deferred
     * screen-off memory clean.
     */
    private Handler mHandler;

    /**
     * Kept as one instance so removeCallbacks can cancel a clean that is already pending before a
     * new one is posted.
     */
    private CleanRomRunnable cleanRomRunnable;

    /**
     * Packages that killUsage never stops: input methods, the launcher, system UI and management
     * packages, filled by initWhiteList.
     */
    List<String> processWhiteList;

    /**
     * Static, so it blocks a second boot-time install pass in any instance while one is running;
     * only the pre-P observer clears it, once its whole list has been processed.
     */
    private static volatile boolean isInstalling = false;

    /**
     * Static cursor into the pre-P boot install list, shared by all instances; observer callbacks
     * advance it one step per finished install.
     */
    private static int index = 0;

    /**
     * One entry is appended per pre-P boot install callback: true on INSTALL_SUCCEEDED, false
     * otherwise.
     */
    private ArrayList<Boolean> results = new ArrayList<>();

    private final String WAIT_INSTALL_DIR = "/unrecoverable/WaitInstall/";

    //持久化数据保存工具类
    public UnrecoverableDataSource mDataSource;
    /**
     * Second persistence helper, exposed through getDataSource.
     */
    private DataSource dataSource;

    /**
     * Sysfs node that enableCamera overwrites with "0" or "1".
     */
    private static final String CAMERA_ENABLE = "/sys/bus/platform/devices/newland-platform/CameraEnable";
    private int mRetryCount = 3;
    /**
     * Binder to the COPY_SDFILE_SERVICE file service. It is null until onServiceConnected runs and
     * again after a disconnect; copyToUnrecoverableDir and convertToJpg dereference it directly.
     */
    private IFileManager fileManager;
    private ServiceConnection mFileManagerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            fileManager = IFileManager.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            fileManager = null;
        }
    };
    /**
     * Session id mapped to the package to launch once that session finishes. installApkOnP adds
     * entries only when run-after-finish was requested; onFinished consumes and removes them.
     */
    private HashMap<Integer, String> mRunAfterFinishPkgs;
    private PackageManager mPackageManager;
    private PackageInstaller mInstaller;
    private String mCurrInstallPackage = "";
    /**
     * Binder to the INSTALL_SERVICE service. installApkOnP uses it for APK paths this process
     * cannot read, and it stays null until the asynchronous bind completes.
     */
    private IPackageInstallInterface mInstallInterface;
    private ServiceConnection mInstallConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mInstallInterface = IPackageInstallInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mInstallInterface = null;
        }
    };
    /**
     * Session id mapped to the caller's uid string, so progress and result broadcasts can be
     * tagged for the requester. Entries are removed in onFinished.
     */
    private HashMap<Integer, String> mUidMap = new HashMap<>();

    /**
     * Caller uid mapped to the temporary /cache APK copy to delete once that caller's result is
     * sent. Every access synchronizes on the map, because handler retries and install callbacks
     * touch it from different threads; a second request with the same uid replaces the earlier
     * path.
     */
    private final HashMap<String, String> mWaitDeleteFiles = new HashMap<>();

    /**
     * Read once from persist.sys.nls.biresponse when the receiver is built; while false,
     * sendResultViaBroadcast sends nothing.
     */
    private boolean mSendBroadcastBack = false;


    /**
     * Builds all shared state before the receiver is used. The session callback is registered once
     * here, so every session this receiver creates later already has a listener for progress and
     * completion.
     */
    public NLSCustomReceiver(Context context, Handler handler) {
      this.mContext = context;
      this.mHandler = handler;
      this.cleanRomRunnable = new CleanRomRunnable();
      // The whitelist must be filled before any clean runs, because both killUsage variants read
      // it directly.
      this.initWhiteList();
      this.mDataSource = new UnrecoverableDataSource(context);
      this.dataSource = new DataSource(context);
      mRunAfterFinishPkgs = new HashMap<>();
      mPackageManager = mContext.getPackageManager();
      mInstaller = mPackageManager.getPackageInstaller();
      InstallSessionCallback installSessionCallback = new InstallSessionCallback();
      // Registered before any install can start, so no onProgressChanged or onFinished event for
      // sessions created here can be missed.
      mInstaller.registerSessionCallback(installSessionCallback);
      mSendBroadcastBack = SystemProperties.getBoolean("persist.sys.nls.biresponse", false);
    }

    /**
     * Returns null until the binding that initFileManager or a setter requested has connected.
     */
    public IFileManager getFileManager() {
        return fileManager;
    }

    /**
     * Returns true when the binder is already present or a bind was just requested; because the
     * bind completes later, getFileManager can still return null right after a true result.
     * Returns false when no service answers the action in that package.
     */
    @SuppressLint("WrongConstant")
    public boolean initFileManager() {
        if (fileManager != null) {
            return true;
        }
        if (intentExists("nlscan.intent.action.COPY_SDFILE_SERVICE", "com.nlscan.bootsettool")) {
            Intent intent = new Intent("nlscan.intent.action.COPY_SDFILE_SERVICE");
            intent.setPackage("com.nlscan.bootsettool");
            mContext.bindService(intent, mFileManagerConnection, Context.BIND_AUTO_CREATE);
            return true;
        }
        return false;
    }

    public UnrecoverableDataSource getUnrDataSource() {
        return mDataSource;
    }
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Appends to the list rather than replacing it, so a second call adds duplicate entries;
     * contains() still behaves the same.
     */
    private void initWhiteList() {
        if (null == processWhiteList) {
            processWhiteList = new ArrayList<String>();
        }
        processWhiteList.add("com.android.systemui");
        //搜狗输入法
        processWhiteList.add("com.sohu.inputmethod.sogou");
        //科大讯飞
        processWhiteList.add("com.iflytek.inputmethod");
        //百度输入法
        processWhiteList.add("com.baidu.input");
        //谷歌默认输入法
        processWhiteList.add("com.google.android.inputmethod.pinyin");
        //腾讯QQ输入法
        processWhiteList.add("com.tencent.qqpinyin");
        //系统桌面
        processWhiteList.add("com.android.launcher3");
        //EMM 平台
        processWhiteList.add("com.uusafe.emm.android");
        //EMM 守护进程
        processWhiteList.add("com.uusafe.frame.nut");
    }

    /**
     * Each if-block tests its own action, and any exception from a handler, including a
     * NullPointerException when a branch reads extras from an intent that has none, is caught at
     * the end and logged, so no response broadcast follows a failed handler.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        if (null == action) {
            return;
        }

        MyLog.d(TAG, "action:" + action);

        // The caller's command id, echoed back in response broadcasts so the sender can match a
        // reply to its request.
        String cmdId = intent.getStringExtra(NLSCustomBroadcastActions.extraCmdID);

        try {
            if (action.equals(NLSCustomBroadcastActions.statusbar_action)) {
                MyLog.d(TAG, "Bundle:" + bundle);
                boolean value = bundle.getBoolean(NLSCustomBroadcastActions.statusbar_extraEnable);
                MyLog.d(TAG, "value:" + value);
                NLSCustomServiceUtil.setStatusBarSwitch(mContext, value);
                // A response is sent only when mSendBroadcastBack is set, and it always reports
                // true once the switch call has returned.
                sendResultViaBroadcast(mContext, NLSCustomBroadcastActions.response_statusbar_action, cmdId, true);
            }

            if (action.equals(NLSCustomBroadcastActions.homekey_action)) {
                MyLog.d(TAG, "Bundle:" + bundle);
                boolean value = bundle.getBoolean(NLSCustomBroadcastActions.homekey_extraEnable);
                String packageName = bundle.getString("PACKAGENAME");
                String className = bundle.getString("CLASSNAME");
                MyLog.d(TAG, "value:" + value);
                NLSCustomServiceUtil.setHomeKeySwitch(mContext, value, packageName, className);
                sendResultViaBroadcast(mContext, NLSCustomBroadcastActions.response_homekey_action, cmdId, true);
            }

            if (action.equals(NLSCustomBroadcastActions.setting_action)) {
                MyLog.d(TAG, "Bundle:" + bundle);
                boolean value = bundle.getBoolean(NLSCustomBroadcastActions.setting_extraEnable);
                MyLog.d(TAG, "value:" + value);
                NLSCustomServiceUtil.setSettingBtnSwitch(mContext, value);
            }

            if (action.equals(NLSCustomBroadcastActions.setprop_action)) {
                MyLog.d(TAG, "Bundle:" + bundle);
                String key = bundle.getString("key");
                String value = bundle.getString("value");
                NLSCustomServiceUtil.setProp(key, value);
            }
            // Cleaning runs under the receiver's monitor, so two cleanram broadcasts handled in
            // parallel cannot interleave their force-stops. The toast is shown unless IS_NOTOAST
            // is true; the quiet path first waits 500 ms while holding the lock, on the receiving
            // thread.
            if (action.equals(NLSCustomBroadcastActions.cleanram_action)) {
                MyLog.d(TAG, "Bundle:" + bundle);
                boolean is_notoast = intent.getBooleanExtra("IS_NOTOAST", false);
                Log.d(TAG, "is_notoast:" + is_notoast);
                if (!is_notoast) {
                    synchronized (this) {
                        killUsage(true);
                    }
                } else {
                    synchronized (this) {
                        Thread.sleep(500);
                        killUsage(false);
                    }
                }

            }

            if (action.equals(NLSCustomBroadcastActions.sd_action)) {
                MyLog.d(TAG, "Bundle:" + bundle);
                boolean value = bundle.getBoolean(NLSCustomBroadcastActions.sd_extraEnable);
                MyLog.d(TAG, "value:" + value);
                NLSCustomServiceUtil.setSDState(mContext, value);
            }
            // The milliseconds value comes from the string extra when that extra is non-empty,
            // otherwise from the long extra cmd_value. Zero means nothing was given, so the clock
            // is left unchanged and false is reported. For example "5000" parses to 5000 and is
            // passed to setDateTime, while "abc" throws inside the try and leaves ret false, but a
            // response is still sent.
            if (action.equals(NLSCustomBroadcastActions.time_action)) {
                MyLog.d(TAG, "Bundle:" + bundle);
                String value = bundle.getString(NLSCustomBroadcastActions.time_extraMs);
                Long timeL = 0L;
                MyLog.d(TAG, "value:" + value);
                boolean ret = false;
                try {
                    if (TextUtils.isEmpty(value)) {
                        timeL = bundle.getLong("cmd_value", 0L);
                    } else {
                        timeL = Long.parseLong(value);
                    }
                    MyLog.d(TAG, "timeL:" + timeL);
                    if (timeL != 0)
                        ret = NLSCustomServiceUtil.setDateTime(timeL);
                } catch (Exception e) {
                    MyLog.e(TAG, e.getMessage());
                }
                sendResultViaBroadcast(mContext, NLSCustomBroadcastActions.response_time_action, cmdId, ret);
            }

            if (action.equals(NLSCustomBroadcastActions.usb_mode_action)) {
                MyLog.d(TAG, "Bundle:" + bundle);
                int value = bundle.getInt(NLSCustomBroadcastActions.usb_mode_extraMode);
                MyLog.d(TAG, "value:" + value);
                NLSCustomServiceUtil.setUsbMode(mContext, value);
            }

            if (action.equals(NLSCustomBroadcastActions.recents_action)) {
                MyLog.d(TAG, "Bundle:" + bundle);
                boolean value = bundle.getBoolean(NLSCustomBroadcastActions.recents_extraEnable);
                MyLog.d(TAG, "value:" + value);
                NLSCustomServiceUtil.setRecentsSwitch(mContext, value);
            }

            if (action.equals(NLSCustomBroadcastActions.ledon_action)) {
                NLSCustomServiceUtil.setLEDState(true);
            }

            if (action.equals(NLSCustomBroadcastActions.ledoff_action)) {
                NLSCustomServiceUtil.setLEDState(false);
            }

            if (action.equals(NLSCustomBroadcastActions.keyboard_led_action)) {
                MyLog.d(TAG, "Bundle:" + bundle);
                NLSCustomServiceUtil.setKeyboardLEDState(mContext);
            }

            // Screen-on is matched only so that the screen-off and Wi-Fi band tests stay in one
            // else-if chain. On screen-off with persist.sys.nlsautoclean set, a pending clean is
            // cancelled and a new one posted 30 000 ms later, so repeated screen-offs restart the
            // delay instead of stacking runs.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {

            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if (SystemProperties.getBoolean("persist.sys.nlsautoclean", false)) {
                    // 关闭屏幕后清理内存，延迟执行
                    mHandler.removeCallbacks(cleanRomRunnable);
                    mHandler.postDelayed(cleanRomRunnable, 30 * 1000);
                }
            } else if ("nlscan.action.WIFI_BAND".equals(action)) {
                String value = intent.getStringExtra ("wifi_band_value");
                MyLog.d(TAG, "nlscan.action.WIFI_BAND value: "+value);
                NLSCustomServiceUtil.saveWifiBand(value);
            }

            // Answers with the slot-0 IMEI as the serial and returns before the switch, so this
            // action never reaches processCustomBroadcast.
            if (NLSCustomBroadcastActions.request_sn_action.equals(action)) {
                String sn = getImei();
                Intent intentResult = new Intent(NLSCustomBroadcastActions.response_sn_action);
                intentResult.putExtra(NLSCustomBroadcastActions.extraCmdID, cmdId);
                intentResult.putExtra(NLSCustomBroadcastActions.sn_extra, sn);
                mContext.sendBroadcastAsUser(intentResult, UserHandle.ALL);
                return;
            }

            // Every action that was not returned above goes through the switch as well. Actions
            // already handled above have no case there and fall to default.
            processCustomBroadcast(context, intent);
        } catch (Exception e) {
            MyLog.e(TAG, "err=" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Returns an empty string below API 26, when the telephony service is missing, or when the
     * phone count is zero; otherwise it returns the slot-0 IMEI.
     */
    private String getImei(){
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String imei1 = "";
        int phoneCount = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            phoneCount = manager.getPhoneCount();
            if (phoneCount>0)  imei1 = manager.getImei(0);
        }
        return imei1;
    }

    /**
     * Appends one block per broadcast to the relative path data/broadcast_record.txt, creating the
     * file if needed. It resets mode 0777 on every call where the file already exists or was just
     * created. Extras are written as "(key,value)" pairs, or the intent's toString() when there
     * are none.
     */
    private void recordActions(Context context, Intent intent) {
        File file = new File("data", "broadcast_record.txt");
        try {
            if (!file.exists() && !file.createNewFile()) {
                MyLog.e(TAG, "create file " + file.getAbsolutePath() + " error");
                return;
            } else {
                FileUtils.setPermissions(file.getAbsolutePath(), 0777, -1, -1);
            }
            FileWriter fileWriter = new FileWriter(file, true);
            StringBuilder intentStr = new StringBuilder();
            if (intent.getExtras() != null) {
                Set<String> set = intent.getExtras().keySet();
                for (String key : set) {
                    intentStr.append("(").append(key).append(",").append(intent.getExtras().get(key)).append(") ");
                }
            } else {
                intentStr = new StringBuilder(intent.toString());
            }
            String content = "Broadcast detail*************************** \n" +
                    "date:" + SimpleDateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())) + "\n" +
                    "action:" + intent.getAction() + "\n" +
                    "context:" + context.getPackageName() + "\n" +
                    "extras:" + intentStr + "\n" +
                    "********************************* \n";
            fileWriter.write(content);
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The action was checked for null in onReceive, so the string switch cannot throw on a null
     * selector here. Several cases read the bundle without a null check; that exception reaches
     * onReceive's catch.
     */
    private void processCustomBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        switch (action) {
            case "nlscan.action.KEYPAD_ACTION":
                if (null != bundle) {
                    /**
                     * 广播发送格式
                     * status:是否启用
                     * keycodes:以逗号分隔的键值
                     */
                    boolean enable = bundle.getBoolean("status");
                    String codeString = bundle.getString("keycodes");
                    // Each code in the comma-separated list gets its own Settings.System key
                    // "key_<code>". Enabling writes null to clear the value and disabling writes
                    // "no". For example keycodes "24,25" with status false sets key_24 and key_25
                    // to "no"; an empty or missing list writes nothing.
                    if (null != codeString && !"".equals(codeString)) {
                        String[] keyCodes = codeString.split(",");
                        for (int i = 0; i < keyCodes.length; i++) {
                            String key = keyCodes[i];
                            Settings.System.putString(context.getContentResolver(), "key_" + key, enable ? null : "no");
                        }
                    }
                }
                break;
            case "nlscan.action.TOUCH_SCREEN_ACTION":
                if (null != bundle) {
                    boolean enable = bundle.getBoolean("status");
                    Settings.System.putString(context.getContentResolver(), "screen_switch_state", enable ? null : "no");
                    SystemProperties.set("persist.sys.nls.touchscreen", enable ? null : "no");
                }
                break;
            case "nlscan.action.AWAKE_KEY_ACTION":
                if (null != bundle) {
                    /***
                     * menu_key_extra:0 关闭
                     *                1 开启
                     */
                    int awakeKey = bundle.getInt("menu_key_extra");
                    // Only the value 1 clears the setting and the property; any other value,
                    // including a missing extra read as 0, stores "0" in Settings and "no" in the
                    // property.
                    Settings.System.putString(context.getContentResolver(), "awake_keycode", awakeKey == 1 ? null : "0");
                    SystemProperties.set("persist.sys.nls.awakekey", awakeKey == 1 ? null : "no");
                }
                break;
            case "nlscan.action.INSTALL_APK_ACTION":
                if (null != bundle) {
                    /***
                     * pkg_path:null 无效
                     * run_after_finish:0 安装结束后不运行
                     *                  1 安装结束后运行
                     * keep_forever:0 不保留
                     *              1 永久保留
                     * reset:0 无操作
                     *       1 清空之前的安装配置
                     */
                    String path = bundle.getString("pkg_path");
                    boolean runAfterFinish = bundle.getBoolean("run_after_finish");
                    boolean keepForever = bundle.getBoolean("keep_forever");
                    boolean resetList = bundle.getBoolean("reset");
                    String uid = bundle.getString("uid", "");
                    // saveAppConfig runs before the path check, so a broadcast with reset=true and
                    // no pkg_path still clears the keep-on-reset list without starting an install.
                    saveAppConfig(path, keepForever, resetList);
                    if (null != path && !"".equals(path)) {
                        installApkWithSilence(path, runAfterFinish, context, uid);
                    }
                }
                break;
            case "nlscan.action.MENU_KEY_ACTION":
                if (null != bundle) {
                    /***
                     * menu_key_extra:true  开启菜单键
                     *                false 关闭菜单键
                     */
                    boolean enable = bundle.getBoolean("menu_key_extra");
                    Settings.System.putString(context.getContentResolver(), "menukey_switch_state", enable ? null : "no");
                    SystemProperties.set("persist.sys.nls.menukeystate", enable ? null : "no");
                }
                break;
            case "nlscan.action.CONFIG_LOCK_ACTION":
                if (null != bundle) {
                    boolean enable = bundle.getBoolean("status");
                    Settings.System.putString(context.getContentResolver(), "touchlock_switch_state", enable ? null : "no");
                    SystemProperties.set("persist.sys.nls.lockconfig", enable ? null : "no");
                }
                break;
            case "android.intent.action.BOOT_COMPLETED":
                // On boot, createFinish runs its telephony-identity check first, and then the
                // one-time preset APK installation starts.
                createFinish();
                installExtraApks(context);
                break;
            case "nlscan.action.SET_BOOTANIMATION":
                if (null != bundle) {
                    String fileName = bundle.getString("FULL_FILENAME");
                    setBootAnimation(fileName);
                }
                break;
            case "nlscan.action.SET_WALLPAPER":
                if (null != bundle) {
                    String fileName = bundle.getString("FULL_FILENAME");
                    setWallPaper(fileName);
                }
                break;
            case "nlscan.action.SET_BOOTLOGO":
                if (null != bundle) {
                    String fileName = bundle.getString("FULL_FILENAME");
                    // Only names ending in logo.bin or logo-verified.bin are copied raw onto the
                    // logo partition. The two keywords select a bundled image, trying the
                    // unrecoverable media copy before the system copy; when neither exists,
                    // nothing is written.
                    if (!TextUtils.isEmpty(fileName) && (fileName.endsWith("logo.bin") || fileName.endsWith("logo-verified.bin"))) {
                        MyLog.d(TAG, "start set boot logo");
                        setBootLogo(fileName, "/dev/block/bootdevice/by-name/logo");
                    } else if ("NEWLAND_LOGO".equals(fileName)) {
                        MyLog.d(TAG, "set boot logo to newland");
                        File newlandLogo = new File(FileUtil.getUnrecoverableDirPath() + "media/logo/newland_logo.bin");
                        if (!newlandLogo.exists() || !newlandLogo.isFile()) {
                            newlandLogo = new File("/system/usr/media/logo/newland_logo.bin");
                        }
                        if (newlandLogo.exists() && newlandLogo.isFile()) {
                            setBootLogo(newlandLogo.getAbsolutePath(), "/dev/block/bootdevice/by-name/logo");
                        }
                    } else if ("GOOGLE_LOGO".equals(fileName)) {
                        MyLog.d(TAG, "set boot logo to google");
                        File googleLogo = new File(FileUtil.getUnrecoverableDirPath() + "media/logo/google_logo.bin");
                        if (!googleLogo.exists() || !googleLogo.isFile()) {
                            googleLogo = new File("/system/usr/media/logo/google_logo.bin");
                        }
                        if (googleLogo.exists() && googleLogo.isFile()) {
                            setBootLogo(googleLogo.getAbsolutePath(), "/dev/block/bootdevice/by-name/logo");
                        }

                    }
                }
                break;

            // setModule writes PROP.xml only when NAME is non-empty; the return value is dropped.
            case "nlscan.action.SET_MODULE":
                if (null != bundle) {
                    String value = bundle.getString("NAME");
                    String attrNameStr = bundle.getString("ATTR_NAME");
                    String attrValStr = bundle.getString("ATTR_VALUE");
                    String prop_key = bundle.getString("PROP_NAME");
                    setModule(value, attrNameStr, attrValStr, prop_key);
                }
                break;
            case "nlscan.action.GrantRuntimePermission":
                 // The permission grant is loaded by reflection; a missing class or method is
                 // caught and logged, so this case never throws out of the switch.
                 String packageName = intent.getStringExtra("Package");
                 if(packageName != null){
                     try{
                         Log.e(TAG, "Boradcast runtimepermission package "+packageName);
                         Class<?> cls = Class.forName("com.nlscan.android.config.NLSPermissionGrantPolicy");
                         Method method = cls.getMethod("grantPackageAllPermission", Context.class, String.class);
                         Object result = method.invoke(cls, mContext, packageName);
                         Log.e(TAG, "invole grantPackageAllPermission "+packageName+", return "+result);
                     }catch (Exception e){
                         MyLog.e(TAG, "grant runtime permission failed! \n"+e);
                     }
                 }
                 break;
            case "nlscan.action.NO_CLEAN_APP":
                // Stores the comma-separated package list that both killUsage variants skip; a
                // missing extra stores null, which they treat as empty.
                String apps = intent.getStringExtra("packages");
                Settings.System.putString(context.getContentResolver(), "nocleanapp", apps);
                break;
            case "nlscan.action.DISABLE_CAMERA":
                boolean disable = intent.getBooleanExtra("disable", false);
                // A true "disable" extra writes 0 to the camera node; a false or missing one
                // writes 1.
                enableCamera(disable);
                break;
            case "nlscan.action.ACTIVITIES_DISABLE_CAMERA":
                String activities = intent.getStringExtra("activities");
                Settings.System.putString(context.getContentResolver(), "nocameraactv", activities);
                break;
            case "nlscan.action.HISTORY_TASK_MOTION":
                boolean enable = intent.getBooleanExtra("ENABLE", false);
                Settings.System.putInt(context.getContentResolver(), "nlsmultiscreen", enable ? 1 : 0);
                break;
            case "nlscan.action.DEVICE_PERMISSION_ACTION":
                String pkg = intent.getStringExtra("package");
                String cls = intent.getStringExtra("class");
                String permission = intent.getStringExtra("permission");
                String owner = intent.getStringExtra("owner");
                // All three extras must be non-empty. "device_admin" and "device_owner" are tested
                // separately, and any other permission value does nothing.
                if (!TextUtils.isEmpty(permission) && !TextUtils.isEmpty(cls) && !TextUtils.isEmpty(pkg)) {
                    if ("device_admin".equals(permission)) {
                        grantDeviceAdminPermission(pkg, cls);
                    }
                    if ("device_owner".equals(permission)) {
                        grantDeviceOwnerPermission(pkg, cls, owner);
                    }
                }
                break;
            // Sent by the pre-P install observer in installApkWithSilence. The launch runs on a
            // new thread because it first sleeps for Settings.System nls_duration, 2000 ms by
            // default, and a receiver must not block that long.
            case "nlscan.action.INSTALL_RESULT_INTERNAL":
                final int status = intent.getIntExtra("status", 0);
                final String name = intent.getStringExtra("install.result.extra.package");
                final boolean run = intent.getBooleanExtra("run", false);
                MyLog.d(TAG, "on INSTALL_RESULT_ACTION_INTERNAL status " + status + ",name:" + name);
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        // The app is launched only when the install succeeded, the caller asked
                        // for run-after-finish, and the package has a launch intent.
                        if (status == PackageManager.INSTALL_SUCCEEDED&&run) {
                            Intent launchIntent = mPackageManager.getLaunchIntentForPackage(name);
                            int duration = Settings.System.getInt(mContext.getContentResolver(), "nls_duration", 2000);
                            try {
                                Thread.sleep(duration);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (launchIntent != null) {
                                mContext.startActivity(launchIntent);
                            }
                        }
                    }
                }.start();
                break;
            case "nlscan.action.ADD_RECENT_CAMERA_ACTIVITY":
                // Copies any Settings.Global key and value given by the caller; nothing is written
                // when either extra is missing.
                String key = bundle.getString("settings_key");
                String value = bundle.getString("settings_value");
                if (key != null && value != null) {
                    Settings.Global.putString(mContext.getContentResolver(), key, value);
                }
                break;
            case "nlscan.action.ENABLE_LOCATION":
                updateLocationEnabled(true);
                break;
            case "nlscan.action.ENABLE_NETWORK":
                // Turns on mobile data for SIM slots 0 and 1; a slot without an active
                // subscription throws inside setDataEnabled, where the exception is logged.
                setDataEnabled(0, true);
                setDataEnabled(1, true);
                break;
            case "nlscan.action.ENABLE_WIFI":
                setWifiEnabled(true);
                break;
            case "nlscan.action.PHYSICAL_KEYS_ENABLE":
                // Missing extras read as false here, so the key, USB, ADB and bar switches below
                // are turned off when ENABLE is absent.
                boolean bPhykeys = bundle.getBoolean("ENABLE");
                MyLog.d(TAG, "bPhykeys value:" + bPhykeys);
                NLScanKeyBoardManager.setPhysicalKeys(mContext, bPhykeys);
                break;
            case "nlscan.action.USB_CONNECT_ENABLE":
                boolean bConnect = bundle.getBoolean("ENABLE");
                MyLog.d(TAG, "bConnect value:" + bConnect);
                NLScanUsbManager.setUsbConnectEnable(mContext, bConnect);
                break;
            case "nlscan.action.NLS_ADB_ENABLE":
                boolean bAdb = bundle.getBoolean("ENABLE");
                MyLog.d(TAG, "bAdb value:" + bAdb);
                NLScanUsbManager.setNlsAdbEnable(mContext, bAdb);
                break;
            case "nlscan.action.SHOW_NAV_BAR":
                boolean bShowNav = bundle.getBoolean("ENABLE");
                MyLog.d(TAG, "bShowNav value:" + bShowNav);
                SysUiManager.setShowNavBar(mContext, bShowNav);
                break;
            case "nlscan.action.SHOW_STATUS_BAR":
                boolean bShowStatus = bundle.getBoolean("ENABLE");
                MyLog.d(TAG, "bShowStatus value:" + bShowStatus);
                SysUiManager.setShowStatusBar(mContext, bShowStatus);
                break;
            case "nlscan.action.POWER_OFF":
                MyLog.d(TAG, "NLS ACTION: ACTION_NLS_POWER_OFF");
                NLSCustomManager.powerOff(context);
                break;
            case "nlscan.action.REBOOT":
                MyLog.d(TAG, "NLS ACTION: ACTION_NLS_REBOOT");
                NLSCustomManager.reboot(context);
                break;
            case "nlscan.action.HIDE_APPS":
                String pkgs = intent.getStringExtra("pkgs");
                Settings.System.putString(mContext.getContentResolver(), "nls_hide_pkgs", pkgs);
                break;
            default:
                break;
        }
    }

    /**
     * Switches the boot animation among three states recorded in persist.sys.bootanimstate:
     * newland, google and custom. The marker file set_bootanimation_android signals google.
     * Copying needs the file service; while its binder is null the method binds and re-posts
     * itself after 1000 ms, and it keeps doing so each second while the service resolves but has
     * not connected.
     */
    private void setBootAnimation(final String fileName) {
        File animationDir = new File("/unrecoverable/ui");
        // The target directory is created with mode 0777 before anything is written to it; if
        // creation fails this is only logged and the method goes on.
        if (!animationDir.isDirectory() || !animationDir.exists()) {
            boolean ret = animationDir.mkdirs();
            if (ret) {
                FileUtils.setPermissions(animationDir.getAbsolutePath(), 0777, -1, -1);
            } else {
                MyLog.e(TAG, "create fir " + animationDir.getAbsolutePath());
            }
        }
        if (fileManager == null) {
            if (intentExists("nlscan.intent.action.COPY_SDFILE_SERVICE", "com.nlscan.bootsettool")) {
                Intent intent = new Intent("nlscan.intent.action.COPY_SDFILE_SERVICE");
                intent.setPackage("com.nlscan.bootsettool");
                mContext.bindService(intent, mFileManagerConnection, Context.BIND_AUTO_CREATE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBootAnimation(fileName);
                    }
                }, 1000);
            } else {
                MyLog.e(TAG, "COPY_SDFILE_SERVICE not exists");
            }
            return;
        }
        // Removes both the custom zip and the google marker, so neither overrides the newland
        // animation.
        if ("NEWLAND_BOOTANIMATION".equals(fileName)) {
            File file = new File("/unrecoverable/ui/bootanimation.zip");
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            File flagFile = new File("/unrecoverable/ui/set_bootanimation_android");
            if (flagFile.exists()) {
                flagFile.delete();
            }
            SystemProperties.set("persist.sys.bootanimstate", "newland");
        } else if ("GOOGLE_BOOTANIMATION".equals(fileName)) {
            File flagFile = new File("/unrecoverable/ui/", "set_bootanimation_android");
            if (!flagFile.exists()) {
                try {
                    flagFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            SystemProperties.set("persist.sys.bootanimstate", "google");
        } else if (fileName != null && fileName.endsWith(".zip")) {
            boolean result = copyToUnrecoverableDir(fileName, "/unrecoverable/ui/bootanimation.zip");
            if (!result) {
                return;
            }
            //删除标记文件
            File flagFile = new File("/unrecoverable/ui/set_bootanimation_android");
            if (flagFile.exists()) {
                flagFile.delete();
            }
            SystemProperties.set("persist.sys.bootanimstate", "custom");
        }
    }

    /**
     * Same bind-and-retry pattern as setBootAnimation, with persist.sys.wallpaperstate holding
     * newland, google or custom. Custom and google images are staged as
     * /unrecoverable/default_wallpaper.jpg and then decoded into the wallpaper.
     */
    private void setWallPaper(final String fileName) {
        if (fileManager == null) {
            if (intentExists("nlscan.intent.action.COPY_SDFILE_SERVICE", "com.nlscan.bootsettool")) {
                Intent intent = new Intent("nlscan.intent.action.COPY_SDFILE_SERVICE");
                intent.setPackage("com.nlscan.bootsettool");
                mContext.bindService(intent, mFileManagerConnection, Context.BIND_AUTO_CREATE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setWallPaper(fileName);
                    }
                }, 1000);
            } else {
                MyLog.e(TAG, "COPY_SDFILE_SERVICE not exists");
            }
            return;
        }
        // The bundled newland image is applied directly from the unrecoverable or system copy. The
        // staged custom JPEG is then deleted, so it is not applied again.
        if ("NEWLAND_WALLPAPER".equals(fileName)) {
            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
                File file = new File("/unrecoverable/media/wallpaper/default_wallpaper-newland.jpg");
                if (!file.exists() || !file.isFile()) {
                    file = new File("/system/usr/media/wallpaper/default_wallpaper-newland.jpg");
                }
                if (!file.exists() || !file.isFile()) {
                    MyLog.e(TAG, "file " + file.getAbsolutePath() + " not exists");
                    return;
                }
                wallpaperManager.setBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            File file = new File("/unrecoverable/default_wallpaper.jpg");
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            SystemProperties.set("persist.sys.wallpaperstate", "newland");
        } else if ("GOOGLE_WALLPAPER".equals(fileName)) {
            //检查文件是否存在，如果不存在就去系统目录下寻找
            File file = new File("/unrecoverable/media/wallpaper/default_wallpaper-google.png");
            if (!file.exists() || !file.isFile()) {
                file = new File("/system/usr/media/wallpaper/default_wallpaper-google.png");
            }
            if (!file.exists() || !file.isFile()) {
                MyLog.e(TAG, "file " + file.getAbsolutePath() + " not exists");
                return;
            }
            boolean result = convertToJpg(file.getAbsolutePath(), "/unrecoverable/default_wallpaper.jpg");
            MyLog.d(TAG, "set GOOGLE wallpaper result :" + result);
            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
                wallpaperManager.setBitmap(BitmapFactory.decodeFile("/unrecoverable/default_wallpaper.jpg"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            SystemProperties.set("persist.sys.wallpaperstate", "google");
        } else if (fileName != null && (fileName.endsWith(".jpg") || fileName.endsWith(".png"))) {
            boolean result = false;
            if(fileName.endsWith(".jpg")) {
                //jpg直接复制到指定文件
                result = copyToUnrecoverableDir(fileName, "/unrecoverable/default_wallpaper.jpg");
            } else if(fileName.endsWith(".png")) {
                //png格式需要转换为jpg
                result = convertToJpg(fileName, "/unrecoverable/default_wallpaper.jpg");
            }
            MyLog.d(TAG, "set custom wallpaper result :" + result);
            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
                wallpaperManager.setBitmap(BitmapFactory.decodeFile("/unrecoverable/default_wallpaper.jpg"));
            } catch (Exception e) {
                 e.printStackTrace();
            }
            SystemProperties.set("persist.sys.wallpaperstate", "custom");
        }
    }

    /**
     * A missing Wi-Fi service is skipped silently.
     */
    private void setWifiEnabled(boolean enable) {
        WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null) wifiMgr.setWifiEnabled(enable);
    }

    /**
     * 开启定位
     */
    private void updateLocationEnabled(boolean enabled) {
        // The secure LOCATION_MODE setting is written first. The hidden setLocationEnabledForUser
        // is then called by reflection for the current user; if that fails, the exception is
        // logged and the setting write stays.
        Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE,
                enabled ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY :
                        Settings.Secure.LOCATION_MODE_OFF);

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                Method method = LocationManager.class.getMethod("setLocationEnabledForUser",
                        boolean.class, UserHandle.class);
                method.invoke(locationManager, enabled, UserHandle.CURRENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the SIM slot to its active subscription id and calls the hidden per-subscription
     * setDataEnabled by reflection. An empty slot gives a null subscription info, and the
     * resulting exception is logged.
     */
    private void setDataEnabled(int slotIdx, boolean enable) {
        try {
            int subid = SubscriptionManager.from(mContext).getActiveSubscriptionInfoForSimSlotIndex(slotIdx).getSubscriptionId();
            TelephonyManager telephonyService = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            Method setDataEnabled = telephonyService.getClass()
                    .getDeclaredMethod("setDataEnabled", int.class, boolean.class);
            setDataEnabled.invoke(telephonyService, subid, enable);
        } catch (Exception e) {
            MyLog.e(TAG, "setDataEnabled failed");
            e.printStackTrace();
        }
    }

    /**
     * Returns false without touching PROP.xml when the module value is empty; otherwise returns
     * whatever generatedPROPXml returns.
     */
    boolean setModule(final String value,  String attrNameStr, String attrValStr, String prop_key) {

        if (!TextUtils.isEmpty(value)) {
            return generatedPROPXml(prop_key,value,attrNameStr,attrValStr);
        }
        return false;
    }

    /**
     * On API 26 and up, calls FlashlightManager.createFinish only when both slot IMEIs and the
     * MEID are empty. The MEID is read by reflection through TelephonyManager.getDefault(); if
     * that fails, meid stays empty and counts as empty.
     */
    @SuppressLint("WrongConstant")
    private void createFinish() {
        if (null == mContext) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            Log.d(TAG, "manager.getImei :" + manager.getImei(0) + "," + manager.getImei(1));
            String meid = "";
            try {
                Class telephonyManager = Class.forName("android.telephony.TelephonyManager");
                Method getMeid = telephonyManager.getMethod("getMeid");
                Method getDefault = telephonyManager.getMethod("getDefault");
                meid = (String) getMeid.invoke(getDefault.invoke(null));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(manager.getImei(0)) && TextUtils.isEmpty(manager.getImei(1)) && TextUtils.isEmpty(meid)) {
                Log.d(TAG, "now start to create finish");
                FlashlightManager.createFinish();
            }
        }
    }

    /**
     * 保存恢复出厂时需要保留的apk路径
     * 文件名：apps_keep_on_reset.txt
     * <p>
     * 文件内容格式：每一行对应一个apk的存储路径
     */
    private void saveAppConfig(String path, boolean keepForever, boolean resetList) {
        Log.d(TAG, "saveAppConfig  path " + path + " , keepForever  " + keepForever);
        String dirName = "/unrecoverable/customdata/";
        File configFile = new File(dirName, "apps_keep_on_reset.txt");
        if (resetList) {
            configFile.delete();
            return;
        }

        if (TextUtils.isEmpty(path)) {
            return;
        }

        //父文件目录创建
        if (!configFile.getParentFile().exists()) {
            if (!configFile.getParentFile().mkdirs()) {
                Log.e(TAG, "create dir " + dirName + " failed");
                return;
            }
        }

        //配置文件创建
        try {
            if (!configFile.exists()) {
                if (!configFile.createNewFile()) {
                    Log.e(TAG, "create file apps_keep_on_reset.txt failed");
                    return;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "create file apps_keep_on_reset.txt failed");
            e.printStackTrace();
            return;
        }

        List<String> list = FileUtil.readFileInLine(configFile);
        if (list == null) {
            list = new ArrayList<>();
        }
        if (!keepForever && list.contains(path)) {
            list.remove(path);
        }
        if (keepForever && !list.contains(path)) {
            list.add(path);
        }

        StringBuilder content = new StringBuilder();
        for (String apkPath : list) {
            content.append(apkPath).append("\n");
        }
        Log.d(TAG, "now ready to write to file");
        Log.d(TAG, "content " + content.toString());
        // The whole list is rewritten in one go rather than appended, so removals take effect.
        FileUtil.writeTextToFile(configFile, content.toString(), false);
    }

    /**
     * Does nothing when the sysfs node is absent. It overwrites the node with "0" to disable the
     * camera or "1" to enable it.
     */
    private void enableCamera(boolean disable) {
        File file = new File(CAMERA_ENABLE);
        if (!file.exists() || !file.isFile()) {
            return;
        }

        try {
            FileOutputStream fout = new FileOutputStream(file);
            fout.write(String.valueOf(disable ? 0 : 1).getBytes());
            fout.close();
        } catch (Exception e) {
            MyLog.e(TAG, "write sys file " + CAMERA_ENABLE + " failed");
            e.printStackTrace();
        }


    }

    /**
     * 更新PROP.xml中对应的PROP节点，不存在时创建
     */
    public boolean generatedPROPXml (String prop_key, String module,String attrNameStr,String attrValStr) {
        MyLog.e(TAG, "generatedPROPXml: " + module);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean keyExists = false;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            fis = new FileInputStream("/unrecoverable/xml/PROP.xml");
            Document document = builder.parse(fis);
            Element root = document.getDocumentElement();
            NodeList prop = root.getElementsByTagName("PROP");
            if (prop != null) {
                for (int i = 0; i < prop.getLength(); i++) {
                    Node propNode = prop.item(i);
                    Element propEle = (Element) propNode;
                    String propName = propEle.getAttribute("name");
                    // Suffix matching means an element with an empty name matches any non-empty
                    // key, and several elements can be updated in one call.
                    if (!TextUtils.isEmpty(prop_key) && prop_key.endsWith(propName)) {
                        keyExists = true;

                        if (!TextUtils.isEmpty(attrNameStr)) {
                            String[] attrNameList = attrNameStr.split(",");
                            for (int j = 0; j < attrNameList.length; j++) {
                                if(TextUtils.isEmpty(attrNameList[j]))continue;
                                if (!TextUtils.isEmpty(attrValStr) ) {
                                   // Attribute names and values are paired by position after
                                   // splitting on commas; names without a value get "". For
                                   // example ATTR_NAME "a,b,c" with ATTR_VALUE "1,2" sets a=1, b=2
                                   // and c="". Empty names are skipped.
                                   propEle.setAttribute(attrNameList[j],(j<attrValStr.split(",").length)?attrValStr.split(",")[j] : "");
                                } else{
                                   propEle.setAttribute(attrNameList[j],"");
                                }
                           }
                        }
                        propNode.setTextContent(module);
                    }
                }
                // An empty prop_key matches nothing and creates nothing, but the document is still
                // written back unchanged.
                if (!TextUtils.isEmpty(prop_key) && !keyExists) {
                    MyLog.d(TAG, "node not exists,create");
                    Element propElement = document.createElement("PROP");
                    propElement.setAttribute("name", prop_key);
                    propElement.setTextContent(module);
                    if (!TextUtils.isEmpty(attrNameStr)) {
                        String[] attrNameList = attrNameStr.split(",");
                        for (int j = 0; j < attrNameList.length; j++) {
                             if(TextUtils.isEmpty(attrNameList[j]))continue;
                             if (!TextUtils.isEmpty(attrValStr) ) {
                                   propElement.setAttribute(attrNameList[j],(j<attrValStr.split(",").length)?attrValStr.split(",")[j] : "");
                             } else{
                                   propElement.setAttribute(attrNameList[j],"");
                             }
                        }
                    }
                    root.appendChild(propElement);
                }
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer tf = transformerFactory.newTransformer();
            tf.setOutputProperty(OutputKeys.INDENT, "yes");
            // The output stream reopens the same path only after parsing has finished, so
            // truncating the file cannot cut off input that is still being read.
            fos = new FileOutputStream("/unrecoverable/xml/PROP.xml");
            tf.transform(new DOMSource(document), new StreamResult(fos));
            MyLog.e(TAG, "generatedPROPXml  finish! ");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }}
            if (fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }}
        }
    }


    /**
     * setBootLogo
     *
     * @param srcFile，源文件路径
     * @param dstFile，目标路径
     */
    private void setBootLogo(String srcFile,String dstFile) {
        Intent intent = new Intent("nlscan.intent.action.COPY_SDFILE_SERVICE");
        intent.setPackage("com.nlscan.bootsettool");
        intent.putExtra("src_file", srcFile);
        intent.putExtra("dst_file", dstFile);
        mContext.startService(intent);
    }

    /**
     * 拷贝外部存在的文件到内部目录
     * source :原始文件的路径
     * target :目标文件路径
     */
    private boolean copyToUnrecoverableDir(String source, String target) {
        MyLog.d(TAG, "copyToUnrecoverableDir: " + source + " to: " + target);


        //首选文件复制工具
        try {
            MyLog.d(TAG, "copyToUnrecoverableDir case 2 start");
            boolean reslt = fileManager.copyFile(source, target, false);
            if (target.startsWith("/unrecoverable")) {
                //修改权限 0664
                FileUtils.setPermissions(target, 0664, -1, -1);
            }
            MyLog.d(TAG, "copyToUnrecoverableDir case 2 end " + reslt);
            return reslt;
        } catch (Exception e) {
            e.printStackTrace();
        }

        MyLog.d(TAG, "copyToUnrecoverableDir case 3");
        return false;
    }

    /**
     * Differs from copyToUnrecoverableDir only in passing true as the third copyFile argument and
     * always applying mode 0664; a null binder likewise yields false.
     */
    private boolean convertToJpg(String pngFilePath, String jpgFilePath) {
        MyLog.d(TAG, "convertToJpg: " + pngFilePath + " to: " + jpgFilePath);
        try {
            boolean result = fileManager.copyFile(pngFilePath, jpgFilePath, true);
            //修改权限 0664
            FileUtils.setPermissions(jpgFilePath, 0664, -1, -1);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Installs the preset APKs listed under apks.install in the custom XML config, once per
     * device: Settings.Global install_app is set to 1 afterwards, and both that flag and
     * isInstalling stop later runs. A single string value raises ClassCastException on the list
     * cast and is wrapped in a one-element list.
     */
    private void installExtraApks(Context context) {
        Log.d(TAG, "installExtraApks");
        String cachePath = "/cache/install_result.txt";
        File cacheFile = new File(cachePath);
        int installed = Settings.Global.getInt(context.getContentResolver(),"install_app", 0);
        if (isInstalling || installed != 0) {
            return;
        }
        isInstalling = true;
        Map<String, Object> resMap = FileUtil.getCustomXmlConfig();
        List<String> configApks = null;
        if (resMap != null && resMap.get("apks.install") != null) {
            try {
                configApks = (List<String>) resMap.get("apks.install");
            } catch (ClassCastException e) {
                configApks = new ArrayList<>();
                configApks.add((String) resMap.get("apks.install"));
            }
        }

        if (configApks == null) {
            configApks = new ArrayList<>();
        }
        List<String> pkgs = configApks;
        Log.d(TAG, "pkgs :" + pkgs);

        if (pkgs.isEmpty()) {
            return;
        }
        Log.d(TAG, "start install apk");
        // On API 28 and up, every APK is submitted through installApkOnP in turn. Sessions commit
        // asynchronously, so install_app is set once all of them have been submitted, not once
        // they have completed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (String pkg : pkgs) {
                installApkOnP(pkg, false, mContext, "");
            }
            Log.d(TAG, "all app install finish");
            if (installed == 0) {
                Settings.Global.putInt(context.getContentResolver(),"install_app", 1);
            }

        } else {
            //预置应用安装
            IPackageManager packageManager = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
            // Pre-P installs are chained: each completion callback starts the next path, so only
            // one install is ever in flight.
            IPackageInstallObserver2 observer2 = new IPackageInstallObserver2.Stub() {
                @Override
                public void onUserActionRequired(Intent intent) throws RemoteException {

                }

                @Override
                public void onPackageInstalled(String packageName, int returnCode, String msg, Bundle extras) throws RemoteException {
                    // The cursor is advanced before the next path is chosen. With three paths, the
                    // first callback moves index to 1 and installs pkgs[1], and the third moves it
                    // to 3, which skips the install and enters the finish block.
                    index++;

                    if (index < pkgs.size()) {
                        String path = pkgs.get(index);
                        installPackageAsUser(packageManager, path, this, context);
                    }

                    // After a successful install, every receiver declaring a permission that
                    // contains BIND_DEVICE_ADMIN is made an active device admin.
                    if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
                        Log.d(TAG, packageName + " install succeed");
                        results.add(true);
                        //赋予设备管理器权限
                        try {
                            PackageInfo info = mPackageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
                            ActivityInfo[] receivers = info.receivers;
                            if (receivers != null) {
                                for (ActivityInfo receiver : receivers) {
                                    if (!TextUtils.isEmpty(receiver.permission) && receiver.permission.contains("android.permission.BIND_DEVICE_ADMIN")) {
                                        grantDeviceAdminPermission(packageName, receiver.name);
                                    }
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(TAG, packageName + " install failed");
                        results.add(false);
                    }

                    if (index >= pkgs.size()) {
                        Log.d(TAG, "install finish ");
                        if (allInstalled()) {
                            Log.d(TAG, "all app install successful");
                            if (installed == 0) {
                                Settings.Global.putInt(context.getContentResolver(),"install_app", 1);
                            }
                        }
                        isInstalling = false;
                    }
                }

            };
            // The first install starts on a new thread, so the boot broadcast returns at once; the
            // observer drives the rest.
            if (index < pkgs.size()) {
                final String path = pkgs.get(index);
                Log.d(TAG, "path :" + path);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        installPackageAsUser(packageManager, path, observer2, context);
                    }
                }.start();
            }
        }
    }

    /**
     * 检查所有应用是否都安装成功
     *
     * @return 当前总是返回true
     */
    private boolean allInstalled() {
        return true;
    }

    /**
     * Reads nls_wait_install.xml and gathers the text of every appname element under each applist
     * element. Returns null when the file is absent or parsing fails; an empty appname element has
     * no first child, which throws and makes the whole result null.
     */
    private ArrayList<String> getPkgs() {
        String filePath = "/unrecoverable/WaitInstall/nls_wait_install.xml";
        File configFile = new File(filePath);
        if (!configFile.exists() || !configFile.isFile()) {
            return null;
        }
        InputStream inputStream = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            inputStream = new FileInputStream(configFile);
            Document document = builder.parse(inputStream);
            Element root = document.getDocumentElement();
            NodeList listNodes = root.getElementsByTagName("applist");
            ArrayList<String> list = new ArrayList<>();
            if (listNodes == null) {
                return null;
            }
            for (int i = 0; i < listNodes.getLength(); i++) {
                Element element = (Element) listNodes.item(i);
                NodeList appNodes = element.getElementsByTagName("appname");
                if (appNodes != null) {
                    for (int j = 0; j < appNodes.getLength(); j++) {
                        Node appInfo = appNodes.item(j);
                        String value = appInfo.getFirstChild().getNodeValue();
                        MyLog.d(TAG, "parse xml,name :" + value);
                        list.add(value);
                    }
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * 静默安装普通apk
     */
    void installApkWithSilence(String apkPath, boolean runAfterFinish, Context context, String uid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            installApkOnP(apkPath, runAfterFinish, context, uid);
            return;
        }
        final IPackageManager packageManager =
                IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        IPackageInstallObserver2.Stub observer2 = new IPackageInstallObserver2.Stub() {
            @Override
            public void onUserActionRequired(Intent intent) throws RemoteException {

            }

            @Override
            public void onPackageInstalled(String packageName, int returnCode,
                                           String msg, Bundle extras) throws RemoteException {
                Intent resultIntent = new Intent("nlscan.action.INSTALL_RESULT_INTERNAL");
                resultIntent.putExtra("install.result.extra.package", packageName);
                resultIntent.putExtra("status", returnCode);
                resultIntent.putExtra("run", runAfterFinish);
                mContext.sendBroadcastAsUser(resultIntent, UserHandle.SYSTEM);
                sendInstallResult(uid, packageName, returnCode);
            }
        };
        installPackageAsUser(packageManager, apkPath, observer2, context);
    }

    /**
     * Broadcasts the outcome to all users with the caller's uid. Status is the raw return code on
     * the pre-P path, 1 or 0 from onFinished, or 0 when a session could not be created or filled.
     * The temporary /cache copy registered for that uid is then deleted.
     */
    private void sendInstallResult(String uid, String packageName, int status) {
        //发送安装应用的结果广播，包含包名
        Intent hintIntent = new Intent("nlscan.action.INSTALL_RESULT");
        hintIntent.putExtra("install.result.extra.package", packageName);
        hintIntent.putExtra("install.result.extra.status", status);
        hintIntent.putExtra("uid", uid);
        mContext.sendBroadcastAsUser(hintIntent, UserHandle.ALL);
        //判断是否需要删除文件
        synchronized (mWaitDeleteFiles) {
            if (mWaitDeleteFiles.containsKey(uid)) {
                try {
                    File file = new File(mWaitDeleteFiles.get(uid));
                    file.delete();
                    mWaitDeleteFiles.remove(uid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * setActiveAdmin is called with refreshing set to true, so re-granting an admin that is
     * already active is also passed through.
     */
    private void grantDeviceAdminPermission(String pkg, String name) {
        if (mContext == null) {
            return;
        }
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(pkg, name);
        devicePolicyManager.setActiveAdmin(componentName, true);
        Log.d(TAG, "grantDeviceAdminPermission ,pkg :" + pkg + ",name :" + name);
    }

    /**
     * Exceptions thrown by setDeviceOwner are caught and logged, and the log line after the try is
     * written either way.
     */
    private void grantDeviceOwnerPermission(String pkg, String name, String owner) {
        if (mContext == null) {
            return;
        }
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(pkg, name);
        try {
            if (TextUtils.isEmpty(owner)) {
                devicePolicyManager.setDeviceOwner(componentName, mContext.getUserId());
            } else {
                devicePolicyManager.setDeviceOwner(componentName, mContext.getUserId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "grantDeviceOwnerPermission ,pkg :" + pkg + ",name :" + name);
    }

    /**
     * Android P及以上使用PackageInstaller进行安装
     */
    private void installApkOnP(String apkPath, boolean runAfterFinish, Context context, String uid) {
        File curFile = new File(apkPath);
        if ((!curFile.exists() || !curFile.canRead()) && !apkPath.startsWith("/cache")) {
            MyLog.d(TAG, apkPath + " not exists,try copy");
            if (intentExists("nlscan.intent.action.INSTALL_SERVICE", "com.nlscan.bootsettool")) {
                Log.d(TAG, "newlandinstaller exists,use newlandinstaller");
                // While the install-service binder is still null, the method binds and re-posts
                // itself after 1000 ms instead of continuing; the recursion resumes once the
                // binder is set.
                if (mInstallInterface == null) {
                    Intent intent = new Intent("nlscan.intent.action.INSTALL_SERVICE");
                    intent.setPackage("com.nlscan.bootsettool");
                    mContext.bindService(intent, mInstallConnection, Context.BIND_AUTO_CREATE);
                    final String path = apkPath;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            installApkOnP(path, runAfterFinish, context, uid);
                        }
                    }, 1000);
                    return;
                }
                try {
                    mInstallInterface.install(apkPath, uid, runAfterFinish);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                try {
                    // Keeps only the file name after the last slash, so "/sdcard/app/x.apk"
                    // becomes "/cache/x.apk".
                    String tmpPath = "/cache/" + apkPath.substring(apkPath.lastIndexOf("/") + 1);
                    MyLog.d(TAG, "tmpPath: " + tmpPath);
                    synchronized (mWaitDeleteFiles) {
                        mWaitDeleteFiles.put(uid, tmpPath);
                    }
                    installApkOnP(tmpPath, runAfterFinish, context, uid);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // When the file is still absent, for example a /cache copy not yet written, the pending
        // deletion is dropped and the checks below return without sending a result.
        if (!curFile.exists()) {
            synchronized (mWaitDeleteFiles) {
                mWaitDeleteFiles.remove(uid);
            }
        }
        File apkFile = new File(apkPath);
        if (!apkFile.exists() || !apkFile.isFile()) {
            MyLog.e(TAG, "file " + apkPath + " not exits");
            if (!apkPath.startsWith("/sdcard/") && !apkPath.startsWith("/storage/emulated/0/")) {
                return;
            }
            // External-storage paths are retried under /data/media/0/. For example
            // "/storage/emulated/0/a.apk" becomes "/data/media/0/a.apk"; any other missing path
            // returns at once.
            apkPath = apkPath.replace("/sdcard/", "/data/media/0/");
            apkPath = apkPath.replace("/storage/emulated/0/", "/data/media/0/");
            apkFile = new File(apkPath);
            if (!apkFile.exists() || !apkFile.isFile()) {
                MyLog.d(TAG, "retry,file " + apkPath + " not exits");
                return;
            }
        }
        // .nlscan 文件带有头部，写入安装会话时需要跳过
        int headerLength = 0;
        // The header is the 7-byte "nlscan\n" marker, so a 10 007-byte .nlscan file declares a 10
        // 000-byte session and the first 7 bytes are skipped while copying.
        if (apkPath.endsWith(".nlscan")) {
            byte[] header = "nlscan\n".getBytes();
            headerLength = header.length;
        }
        MyLog.d(TAG, "headerLength = " + headerLength);
        PackageInstaller.SessionParams sessionParams =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sessionParams.setSize(apkFile.length() - headerLength);

        int sessionID = createSession(mInstaller, sessionParams);
        if (sessionID != -1) {
            boolean copySuccess = copyApkFile(mInstaller, sessionID, apkFile, headerLength);
            if (copySuccess) {
                // The package name is read from the archive only to fill mCurrInstallPackage and
                // the launch map; a file that does not parse is still committed.
                PackageInfo packageInfo = mPackageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    String pkgName = packageInfo.packageName;
                    mCurrInstallPackage = pkgName;
                    if (runAfterFinish && mRunAfterFinishPkgs != null) mRunAfterFinishPkgs.put(sessionID, pkgName);
                }
                commitSession(mInstaller, sessionID);
                // The uid mapping is stored right after the commit call; progress and finish
                // events for this session are only broadcast once it is in place.
                mUidMap.put(sessionID, uid);
            } else {
                sendInstallResult(uid, "", 0);
            }
        } else {
            sendInstallResult(uid, "", 0);
        }

    }

    /**
     * True when at least one service in that package answers the action. MATCH_ALL widens the
     * query past the default matching filters.
     */
    private boolean intentExists(String intentName, String packageName) {
        Intent intent = new Intent(intentName);
        intent.setPackage(packageName);
        List<ResolveInfo> list = mPackageManager.queryIntentServices(intent, PackageManager.MATCH_ALL);
        MyLog.d(TAG, "intentExists ? " + (list.size() > 0));
        return list.size() > 0;
    }

    /**
     * The status PendingIntent targets this receiver class with no action, and onReceive returns
     * at once on a null action; outcomes are therefore handled through InstallSessionCallback.
     * Request code 1 with FLAG_UPDATE_CURRENT means every commit reuses the same PendingIntent.
     * The local session handle is closed in finally.
     */
    private void commitSession(PackageInstaller packageInstaller, int sessionId) {
        PackageInstaller.Session session = null;
        try {
            MyLog.d(TAG, "install commitSession :");
            session = packageInstaller.openSession(sessionId);
            Intent intent = new Intent(mContext, NLSCustomReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(pendingIntent.getIntentSender());
            MyLog.d(TAG, "install commitSession finished");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (session != null) {
                    session.close();
                }
            } catch (Exception ignore) {
            }
        }

    }

    /**
     * Streams the APK into a session entry sized to the file length minus off, dropping the first
     * off bytes from the first read. For off 7 and a full first read of 1024 bytes, 1017 bytes are
     * written from position 7; a first read shorter than off writes nothing from it. fsync makes
     * the data durable before commit.
     */
    private boolean copyApkFile(PackageInstaller packageInstaller, int sessionId, File apkFile, int off) {
        String sessionName = "uu_slient_install";
        PackageInstaller.Session session = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            session = packageInstaller.openSession(sessionId);
            in = new FileInputStream(apkFile);
            out = session.openWrite(sessionName, 0, apkFile.length() - off);
            byte[] buffer = new byte[1024];
            int length;
            if (off > 0) {
                length = in.read(buffer);
                if (length >= off) {
                    out.write(buffer, off, length - off);
                }
            }
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            session.fsync(out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (session != null) {
                    session.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns -1 when createSession throws IOException, which installApkOnP treats as a failure.
     */
    private int createSession(PackageInstaller packageInstaller, PackageInstaller.SessionParams sessionParams) {
        int sessionId = -1;
        try {
            sessionId = packageInstaller.createSession(sessionParams);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sessionId;
    }

    /**
     * Calls the hidden installPackageAsUser by reflection with the file path, the observer, a
     * fixed flags value, the file name and the caller's user id. Any failure is only logged, the
     * observer is never called, and a pre-P chain stops there.
     */
    private void installPackageAsUser(IPackageManager packageManager, String apkPath, IPackageInstallObserver2 observer2, Context context) {
        if (packageManager != null) {
            try {
                Method method = packageManager.getClass().getDeclaredMethod("installPackageAsUser",
                        String.class, IPackageInstallObserver2.class, int.class,
                        String.class, int.class);
                method.setAccessible(true);
                File apkFile = new File(apkPath);
                method.invoke(packageManager,
                        Uri.fromFile(apkFile).getPath(), observer2, 66, apkFile.getName(),
                        context.getUserId());
            } catch (Exception e) {
                MyLog.e(TAG, "install apk " + apkPath + " failed..." + e);
            }
        }
    }


    /**
     * Calls the single-argument hidden setDataEnabled by reflection; the listed reflection
     * exceptions are caught and logged.
     */
    private void setMobileDataState(Context context, boolean enable) {
        TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method setDataEnabled = telephonyService.getClass()
                    .getDeclaredMethod("setDataEnabled",boolean.class);
            if (null != setDataEnabled) {
                setDataEnabled.invoke(telephonyService, enable);
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the WhiteListManager singleton by reflection and sets its check mode; a missing class
     * or method is logged and otherwise ignored.
     */
    private void setWhiteListMode(int mode) {
        try{
            Class<?> cls = Class.forName("com.nlscan.android.whitelist.WhiteListManager");
            Method instMethod = cls.getMethod("getInstance");
            Object whiteListMgr = instMethod.invoke(cls);
            Method setCheckModeMethod = whiteListMgr.getClass().getMethod("setCheckMode", int.class);
            setCheckModeMethod.invoke(whiteListMgr,mode);
        }catch (Exception e){
            MyLog.e(TAG, "set whitelistmode failed..."+e.getMessage());
        }
    }

    /**
     * Mounts or unmounts the secondary storage volume through the storage binder stub, trying
     * IStorageManager before IMountService. It returns early when no secondary path exists. Below
     * API 28 the volume is addressed by path; from API 28 by volume id, which stays "" when no
     * volume path matches.
     */
    private void setUsbMassStorageEnabled(boolean enable) {
        MyLog.i(TAG, "setUsbMassStorageEnabled");
        Class<?> clz = null;
        try {
            clz = Class.forName("android.os.storage.IStorageManager$Stub");
        } catch (ClassNotFoundException e1) {
            MyLog.d(TAG, "can't find IStorageManager,try IMountService");
            try {
                clz = Class.forName("android.os.storage.IMountService$Stub");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        MyLog.d(TAG, "SecondaryStoragePath   :" + NLSCustomServiceUtil.getSecondaryStoragePath(mContext));
        if (NLSCustomServiceUtil.getSecondaryStoragePath(mContext) == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                Method asInterface = clz.getDeclaredMethod("asInterface", IBinder.class);
                Object mountService = asInterface.invoke(null, ServiceManager.getService("mount"));
                if (enable) {
                    if (mountService != null)
                        try {
                            Method mountVolume = mountService.getClass().getMethod("mountVolume", String.class);
                            mountVolume.invoke(mountService, NLSCustomServiceUtil.getSecondaryStoragePath(mContext));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                } else {
                    if (mountService != null)
                        try {
                            Method mountVolume = mountService.getClass().getMethod("unmountVolume", String.class, boolean.class, boolean.class);
                            mountVolume.invoke(mountService, NLSCustomServiceUtil.getSecondaryStoragePath(mContext), true, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String volumeId = "";
            try {
                try {
                    // Picks the last volume whose path contains the secondary storage path; a null
                    // volume array throws and is caught here, leaving the id empty.
                    for (VolumeInfo vol : getVolumes(0)) {
                        if (vol.path != null &&
                                contains(vol.path, getSecondaryStoragePath())) {
                            try {
                                volumeId = vol.getId();
                            } catch (IllegalArgumentException ie) {
                                // Ignore volumes without IDs
                            }
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Method asInterface = clz.getDeclaredMethod("asInterface", IBinder.class);
                Object mountService = asInterface.invoke(null, ServiceManager.getService("mount"));
                if (enable) {
                    if (mountService != null)
                        try {
                            Method mount = mountService.getClass().getMethod("mount", String.class);
                            mount.invoke(mountService, volumeId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                } else {
                    if (mountService != null)
                        try {
                            Method mount = mountService.getClass().getMethod("unmount", String.class);
                            mount.invoke(mountService, volumeId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * True when path equals prefix or lies inside it as a directory. The trailing slash keeps
     * "/storage/ABCDE" from matching prefix "/storage/ABCD", while "/storage/ABCD/x" matches.
     */
    private boolean contains(String prefix, String path) {
        if (path.equals(prefix)) {
            return true;
        }
        if (!prefix.endsWith("/")) {
            prefix += "/";
        }
        return path.startsWith(prefix);
    }

    /**
     * Returns null when the reflective getVolumes lookup fails; callers must handle that.
     */
    private VolumeInfo[] getVolumes(int flags) {
        VolumeInfo[] result = null;
        try {
            Class<?> clz = Class.forName("android.os.storage.IStorageManager$Stub");
            Method asInterface = clz.getDeclaredMethod("asInterface", IBinder.class);
            Object mountService = asInterface.invoke(null, ServiceManager.getService("mount"));
            Method methodGetVolumes = mountService.getClass()
                    .getDeclaredMethod("getVolumes", int.class);
            result = (VolumeInfo[]) methodGetVolumes.invoke(mountService, flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * getVolumePaths lists internal storage first, so the second entry is the secondary volume;
     * returns null when there is only one entry or the reflection fails.
     */
    private String getSecondaryStoragePath() {
        try {
            StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
            String[] paths = (String[]) getVolumePathsMethod.invoke(sm);
            // paths[0] is the internal storage path
            return paths.length <= 1 ? null : paths[1];
        } catch (Exception e) {
            Log.e("", "getSecondaryStoragePath() failed", e);
        }
        return null;
    }


    /**
     * Posted after screen-off. When it runs it cleans only if the screen is still off and
     * Settings.System cleanram equals 1, and then it calls the outer killUsage without a toast.
     */
    class CleanRomRunnable implements Runnable {

        @Override
        public void run() {
            if (!isScreenOn()) {
                int cleanRam = Settings.System.getInt(mContext.getContentResolver(), "cleanram", 0);
                MyLog.d(TAG, "cleanRam  " + cleanRam);
                if (cleanRam == 1) {
                    MyLog.d(TAG, "清理内存");
                    NLSCustomReceiver.this.killUsage(false);
                }
            }
        }

        /**
         * Uses isInteractive from API 20 on and isScreenOn before that.
         */
        private boolean isScreenOn(){
            PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (powerManager.isInteractive()) return true;
            } else {
                if (powerManager.isScreenOn()) return true;
            }
            return false;
        }
        /**
         * 清理内存
         */
        @SuppressLint("NewApi")
        private void killUsage() {
            List<UsageStats> list = getUsageStatsList();
            long beforeMem = getAvailMemory();
            int count = 0;
            String enableString = Settings.System.getString(mContext.getContentResolver(), "nocleanapp");
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (null == enableString) enableString = "";
            for (int i = 0; i < list.size(); i++) {
                UsageStats us = list.get(i);
                System.out.println("PackageName=" + us.getPackageName());
                if (null != processWhiteList && processWhiteList.contains(us.getPackageName())) {
                    continue;
                }
                if (Arrays.asList(enableString.split(",")).contains(us.getPackageName())) continue;
                try {
                    am.forceStopPackage(us.getPackageName());
                } catch (Exception e) {
                    MyLog.e(TAG, "stop process failed!" + e.getMessage());
                }
                count++;
            }

            long afterMem = getAvailMemory();
            long cleanNum = afterMem - beforeMem;
            if (cleanNum <= 0) cleanNum = 0;
            MyLog.d(TAG, "清理" + count + "个应用, 释放" + cleanNum + "M内存");

        }
    }

    /**
     * Force-stops running processes. It skips names in the whitelist or the comma-separated
     * nocleanapp setting, and skips names that PackageManager does not resolve. Apps without
     * FLAG_SYSTEM that do not share the system uid are stopped; system apps are stopped only when
     * getConfigPackages lists them. The count is zeroed when no memory was freed, and the toast is
     * built from the system "clear" and "application" strings.
     */
    public void killUsage(boolean showToast) {
        List<RunningAppProcessInfo> list = getRunningApps();
        long beforeMem = getAvailMemory();
        int count = 0;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<String> enablePackages = getConfigPackages();
        String enableString = Settings.System.getString(mContext.getContentResolver(), "nocleanapp");
        if (null == enableString) enableString = "";
        for (int i = 0; i < list.size(); i++) {
            RunningAppProcessInfo rap = list.get(i);
            String pkgName = rap.processName;
            System.out.println("PackageName = " + pkgName);
            if (processWhiteList == null || !processWhiteList.contains(pkgName)) {
                if (!Arrays.asList(enableString.split(",")).contains(pkgName)) {
                    try {
                        // Process names are looked up as package names, so a process with a
                        // suffixed name is not found and is skipped by the catch below.
                        ApplicationInfo info = mPackageManager.getApplicationInfo(pkgName, 0);
                        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM && !hasSystemSharedUid(pkgName)) {
                            MyLog.d(TAG, "package " + pkgName + "is user app");
                        } else {
                            MyLog.d(TAG, "package " + pkgName + " is system app");
                            if (enablePackages == null || !enablePackages.contains(pkgName)) {
                                continue;
                            } else {
                                MyLog.d(TAG, "package " + pkgName + " exits in config file,kill it");
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }

                    try {
                        MyLog.d(TAG, "clean pkg : " + pkgName);
                        am.forceStopPackage(pkgName);
                    } catch (Exception e) {
                        MyLog.e(TAG, "stop process failed!" + e.getMessage());
                    }
                    count++;
                }
            } else {
                MyLog.d(TAG, "package " + pkgName + " do not clean");
            }
        }
        long afterMem = getAvailMemory();
        long cleanNum = afterMem - beforeMem;
        if (cleanNum < 0) cleanNum = 0;
        // 如果清理的内存为0, 则清理的应用个数也置为0
        if (cleanNum == 0) count = 0;
        Log.d(TAG, "清理" + count + "个应用, 释放" + cleanNum + "M内存");
        if (showToast)
            Toast.makeText(mContext, mContext.getResources().getString(getResourceId("clear", "string", "android")) + count
                            + mContext.getResources().getString(getResourceId("application", "string", "android")) + cleanNum + "M",
                    Toast.LENGTH_LONG).show();
    }

    /**
     * True when the package is one of those sharing the android.uid.system user id; a lookup
     * failure returns false.
     */
    private boolean hasSystemSharedUid(String packageName) {
        try {
            int uid = mPackageManager.getUidForSharedUser("android.uid.system");
            String[] pkgs = mPackageManager.getPackagesForUid(uid);
            if (pkgs != null && Arrays.asList(pkgs).contains(packageName)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * Takes app.clean.enable from the custom XML config when it is present, a single string
     * becoming a one-element fixed-size list. Otherwise it reads one package per line from the
     * system text file, or the unrecoverable one when the system file is missing. Returns an empty
     * list when neither source exists.
     */
    private List<String> getConfigPackages() {
        List<String> packages = new ArrayList<>();
        Map<String, Object> resMap = FileUtil.getCustomXmlConfig();
        if (resMap != null && resMap.get("app.clean.enable") != null) {
            try {
                Object value = resMap.get("app.clean.enable");
                packages = value instanceof String ? Arrays.asList((String) value) : (List<String>) value;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return packages;
        }
        File configFile = new File("/system/usr/xml/app_enable_clean.txt");
        if (!configFile.exists() || !configFile.isFile()) {
            configFile = new File("/unrecoverable/xml/app_enable_clean.txt");
        }
        if (configFile.exists() && configFile.isFile()) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));
                String line = null;
                while ((line = br.readLine()) != null) {
                    packages.add(line);
                }
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return packages;
    }

    private int getResourceId(String resName, String type, String packageName) {
        return Resources.getSystem().getIdentifier(resName, type,
                packageName);
    }

    /**
     * Divides the available bytes by 1 048 576 with truncation, so 1 610 612 736 bytes become 1536
     * MB.
     */
    private long getAvailMemory() {// 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // 将获取的内存大小规格化为MB
        return mi.availMem / (1024 * 1024);
    }

    /**
     * Queries daily usage buckets from one year before now up to now.
     */
    @SuppressLint("NewApi")
    private List<UsageStats> getUsageStatsList() {
        UsageStatsManager usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        // 获取当前时间的毫秒值
        Calendar calendar = Calendar.getInstance();
        long endTime = calendar.getTimeInMillis();
        // 修改为当前时间的前一年
        calendar.add(Calendar.YEAR, -1);
        long startTime = calendar.getTimeInMillis();
        // 查询当前时间到一年前这段时间内的程序使用情况集合
        return usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
    }

    /**
     * Logs each process and returns the live list; returns null when the service or its process
     * list is null.
     */
    private List<RunningAppProcessInfo> getRunningApps() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (!(manager == null)) {
            List<RunningAppProcessInfo> appProcessInfos = manager.getRunningAppProcesses();
            if (!(appProcessInfos == null)) {
                for (RunningAppProcessInfo info : appProcessInfos) {
                    Log.d(TAG, "info : " + info.pid + " ,name : " + info.processName);
                }
                return appProcessInfos;
            }
        }
        return null;
    }

    /**
     * Sends nothing while mSendBroadcastBack is false or the action is empty; otherwise it
     * broadcasts the command id and the boolean result to all users.
     */
    private void sendResultViaBroadcast(Context context, String action, String uid, boolean result) {
        if (!mSendBroadcastBack || TextUtils.isEmpty(action)) {
            return;
        }
        Intent intent = new Intent(action);
        intent.putExtra(NLSCustomBroadcastActions.extra_cmd_id, uid);
        intent.putExtra(NLSCustomBroadcastActions.extra_op_result, result);
        context.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /**
     * Receives events for installer sessions, and only those found in mUidMap or
     * mRunAfterFinishPkgs are acted on.
     */
    class InstallSessionCallback extends PackageInstaller.SessionCallback {

        @Override
        public void onCreated(int sessionId) {

        }

        @Override
        public void onBadgingChanged(int sessionId) {

        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {

        }

        /**
         * Relays session progress, which PackageInstaller reports as a fraction from 0 to 1, to
         * the requester tagged with its uid.
         */
        @Override
        public void onProgressChanged(int sessionId, float progress) {
            MyLog.d(TAG, "onProgressChanged : sessionId:" + sessionId + ",progress:" + progress);
            if (mUidMap.containsKey(sessionId)) {
                Intent intent = new Intent("nlscan.action.INSTALL_RESULT_PROGRESS");
                intent.putExtra("uid", mUidMap.get(sessionId));
                intent.putExtra("progress", progress);
                mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
            }
        }

        /**
         * A successful session with a launch entry starts the app with FLAG_ACTIVITY_NEW_TASK,
         * which starting from a non-activity context requires. Both map entries are removed, so
         * each session is reported once and the maps do not grow. The result carries status 1 or 0
         * and an empty package name.
         */
        @Override
        public void onFinished(int sessionId, boolean success) {
            if (mRunAfterFinishPkgs.containsKey(sessionId)) {
                if (success) {
                    String pkgName = mRunAfterFinishPkgs.get(sessionId);
                    Log.d(TAG, "pkg " + pkgName + " install successful");
                    Intent intent = mPackageManager.getLaunchIntentForPackage(pkgName);
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
                mRunAfterFinishPkgs.remove(sessionId);
            }
            if (mUidMap.containsKey(sessionId)) {
                sendInstallResult(mUidMap.get(sessionId), "", success ? 1 : 0);
                mUidMap.remove(sessionId);
            }
        }
    }
}
