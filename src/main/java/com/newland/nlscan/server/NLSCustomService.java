/*
 * Implements the binder side of INLSCustomService and does the device's start-up setup when it is
 * constructed. It loads the custom XML config map into resMap, renames broadcast actions from it,
 * applies first-boot settings, registers receivers and content observers, and writes system
 * properties. The binder methods then serve install, uninstall, device-owner, USB-mode and
 * settings-backup requests, mostly by delegating to NLSCustomReceiver,
 * DeviceSettingsBackupRecoveryUtil or reflective calls into system services. InnerHandler on the
 * main looper takes deferred work: starting the file watcher once its directory exists, and
 * retrying file copies until a file manager is available.
 */
package com.newland.nlscan.server;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.INLSCustomService;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Toast;

import com.newland.nlscan.common.FileUtil;
import com.newland.nlscan.common.GmsUnrecoverableUtil;
import com.newland.nlscan.common.MyLog;
import com.newland.nlscan.server.fileobserver.UnrecoverableFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import org.xmlpull.v1.XmlSerializer;

/**
 * Registers itself as the recovery util's callback, so copy requests raised during backup or
 * restore come back through onCopyFileRequest.
 */
public class NLSCustomService extends INLSCustomService.Stub implements DeviceSettingsBackupRecoveryUtil.ICallback{
	/**
	 * Static so getNLSCustomService can hand out the context without an instance; each
	 * construction overwrites it.
	 */
	public static Context mContext = null;

	private NLSCustomReceiver mReceiver;
	private static final String TAG = "FS_NLSCustomService";

	/**
	 * Map returned by FileUtil.getCustomXmlConfig; when it is null, every config-driven step below
	 * is skipped. Values are read through toString(), except nlscan.bootapk, which is cast to a
	 * list.
	 */
	private Map<String ,Object > resMap= null;
	/**
	 * Result of the latest installApk call. It is reset to 0 when a request starts, then set to 1
	 * on success or -1 on a storage failure by the observer callback; any other outcome leaves it
	 * at 0. Callers poll it through getInstallStatus because installApk returns before the install
	 * finishes.
	 */
	private int installStatus = 0;
	/**
	 * Created either directly in the constructor or on MSG_START_OBSERVER once the watched
	 * directory exists.
	 */
	private UnrecoverableFileManager mUnrecoverableFileManager;
	private InnerHandler mHandler;
	private DeviceSettingsBackupRecoveryUtil mRecoveryUtil;

	/**
	 * Order matters here. mHandler must exist before waitDirCreate's thread posts to it.
	 * initFromXML must run before registerBroadcast because it replaces the action strings that
	 * the filter uses. registerBroadcast must come before initProps, which reads through
	 * mReceiver. firstSetConfig relies on the resMap that initFromXML loaded.
	 */
	public NLSCustomService(Context context){
		mContext = context;
		mHandler = new InnerHandler(mContext.getMainLooper());
		// File watching is turned on by this property. If the directory is missing, a background
		// thread polls for it and starts the watcher through the handler, so construction does not
		// block.
		if(SystemProperties.getBoolean("persist.sys.nls.monitoru",false)){
			final File dataDir = new File("/data/unrecoverable");
			if(!dataDir.exists())
				waitDirCreate(dataDir);
			else{
				mUnrecoverableFileManager = new UnrecoverableFileManager(mContext);
				mUnrecoverableFileManager.startWatching();
			}
		}

		mRecoveryUtil = new DeviceSettingsBackupRecoveryUtil(mContext);
		mRecoveryUtil.setCallback(this);

		SystemProperties.set("persist.sys.bootjarversion","5.6.001-nlscan");
		SystemProperties.set("persist.sys.presentkeycode","");
		// An empty custom path marks a device that was never initialized. Only then are the
		// default path and the power-save and scan-key-dim properties written, so later boots keep
		// any changed values.
		if(SystemProperties.get("persist.sys.customfilepath","").equals("")){
			SystemProperties.set("persist.sys.customfilepath","/unrecoverable/");
			SystemProperties.set("persist.sys.enablepowersave","1");
			SystemProperties.set("persist.sys.scankeystopdim","");
		}
		try {
			// Copies the current brightness mode into a property on every boot; if the setting was
			// never written, getInt throws and only a log entry results.
			SystemProperties.set("persist.sys.screen_mode",String.valueOf(Settings.System.getInt(mContext.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE)));
		} catch (Settings.SettingNotFoundException e) {
			MyLog.e(TAG,"set screen mode failed!---"+e.getMessage());
		}
		initFromXML();
		systemReady();
		initFlashlight();
		registerBroadcast();
		// Guarded so that a failure while writing properties cannot abort the rest of
		// construction.
		try{
			initProps();
		}catch(Exception e){
			MyLog.e(TAG,"init props failed !---"+e);
		}
		firstSetConfig();
		Settings.System.putInt(mContext.getContentResolver(),"multi_sim_voice_call", -2);
		applyDefaultAdminSetting();
		initWifiBand();
	}

	/**
	 * Returns the static context, which is null until the constructor has run once.
	 */
	public static Context getNLSCustomService() {
		return mContext;
	}

	/**
	 * 初始化隐藏APP,从unrecoverable目录下的packages_hide.txt文件中读取
	 */
	private void initHideApps(){
		// Builds a comma-separated package list for the nls_hide_pkgs setting. The file under the
		// custom path is preferred, with the system copy as fallback; if neither exists, the
		// setting is left alone. Blank lines and lines starting with # are dropped, so the lines
		// "a", "#x", "", "b" give "a,b". If every line is skipped, the setting is written as an
		// empty string.
		File file = GmsUnrecoverableUtil.getInstance().getGmsUnrecoverableFile(SystemProperties.get("persist.sys.customfilepath","/unrecoverable/")+"packages_hide.txt");
		if(!file.exists() || !file.isFile()){
			file = new File("/system/usr/xml/packages_hide.txt");
		}

		if(!file.exists() || !file.isFile())
			return;

		List<String> pkgs = FileUtil.readFileInLine(file);
		if(pkgs != null && !pkgs.isEmpty()){
			StringBuilder sb = new StringBuilder();
			for(String item : pkgs){
				//跳过空行和#号注释行
				if(TextUtils.isEmpty(item) || item.startsWith("#")){
					continue;
				}
				sb.append(item).append(",");
			}
			String content = sb.toString();
			// Strips the separator that was appended after the last kept entry.
			if(content.endsWith(",")){
				content = content.substring(0,content.length() - 1);
			}
			Settings.System.putString(mContext.getContentResolver(),"nls_hide_pkgs",content);
		}
	}
	/**
	 * Polls every 200 ms for up to 1501 checks (i runs from 0 to MAX_TRY_COUNT inclusive), about
	 * 300 seconds, and then gives up with a log line. On success it posts MSG_START_OBSERVER, so
	 * the watcher starts on the main looper and not on this thread. An interrupted sleep is logged
	 * and polling continues.
	 */
	private void waitDirCreate(final File dataDir){
		MyLog.e(TAG, dataDir+" not exists,wait...");
		final int MAX_TRY_COUNT = 1500;
		new Thread(){
			public void run() {
				for(int i=0;i <= MAX_TRY_COUNT; i++){
					if(dataDir.exists()){
						MyLog.e(TAG, dataDir+" has been created");
						if(mHandler != null)
							mHandler.sendEmptyMessage(InnerHandler.MSG_START_OBSERVER);
						return;
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				MyLog.e(TAG, "wait "+dataDir+" create timeout");
			}
		}.start();
	}
	/**
	 * Writes the persist.sys.flashlight value, or "5" when it is unset, to whichever of two sysfs
	 * nodes exists, trying the sys_switch node first; if neither exists, nothing is written.
	 */
	private void initFlashlight() {
		String val = SystemProperties.get("persist.sys.flashlight","5");
		File file1 = new File("/sys/bus/platform/devices/sys_switch.0/flashlight");
		if(!file1.exists())
			file1 = new File("/sys/bus/platform/devices/newland-platform/flashlimit");
		if(file1.exists()){
			try {
				FileWriter fw = new FileWriter(file1);
				fw.write(val);
				fw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 默认应用第一次开机使用/unrecoverable/databases/settings.db中的内容
	 */
	private void applyDefaultAdminSetting(){
		// Runs once per device, because the flag property is set even when the database file is
		// absent; a file that appears later is not copied. When the file is present, it is copied
		// into the admin app's data directory and the home key is turned off, with that app's user
		// activity passed to setHomeKeySwitch.
		if(!SystemProperties.getBoolean("persist.sys.defdbcopyed",false)){
			File dbFile = new File("/unrecoverable/databases/settings.db");
			if(dbFile.exists() && dbFile.isFile()){
				File targetDir = new File("/data/data/com.nlscan.android.admin/databases/");
				if(!targetDir.exists())
					targetDir.mkdirs();
				FileUtil.copyFile(dbFile.getAbsolutePath(),"/data/data/com.nlscan.android.admin/databases/settings.db");
				NLSCustomServiceUtil.setHomeKeySwitch(mContext,false,"com.nlscan.android.admin","com.nlscan.android.admin.module.user.UserActivity");
			}
			SystemProperties.set("persist.sys.defdbcopyed","true");
		}

	}

	/**
	 * The config_frist_set flag gates this method and is set to 1 only inside the resMap branch.
	 * So when resMap is null, initHideApps and the recents change run again on the next start, and
	 * the flag stays 0.
	 */
	private void firstSetConfig(){

		MyLog.e(TAG,"firstSetConfig");
		int isFirst = Settings.System.getInt(mContext.getContentResolver(),
				"config_frist_set",0);
		if(isFirst == 0){ //首次启动
			initHideApps();
		}
		if(isFirst == 0 && "yes".equals(SystemProperties.get("ro.gms_version.flag"))){
			Settings.System.putInt(mContext.getContentResolver(),"switch_recents",0);
		}
		if(resMap != null && isFirst == 0){
			setSettingsPut();
			if(resMap.get("nlscan.configinfo.brightness") != null){
				int brightness = Integer.valueOf(resMap.get("nlscan.configinfo.brightness").toString());
				// Brightness is applied twice: as a temporary override for the display now, and as
				// the persisted setting that later reads will see.
				try {
					setTemporaryScreenBrightness(brightness);
					Settings.System.putInt(mContext.getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS, brightness);
				} catch (Exception e) {
					MyLog.d(TAG, "toggleBrightness: " + e);
				}
			}
			if(resMap.get("nlscan.configinfo.frontsize") != null){
				float fontScale =  Float.parseFloat(resMap.get("nlscan.configinfo.frontsize").toString());
				Settings.System.putFloat(mContext.getContentResolver(),
						Settings.System.FONT_SCALE, fontScale);
			}
			// Density is set through reflection on the window manager service; any failure,
			// including a missing method, is only printed.
			if(resMap.get("nlscan.configinfo.dpi") != null){
				int dpiValue = Integer.valueOf(resMap.get("nlscan.configinfo.dpi").toString());
				try {
					IWindowManager wm = WindowManagerGlobal.getWindowManagerService();
					setForcedDisplayDensity(wm,dpiValue);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(resMap.get("nlscan.configinfo.gnssopmode_default")!= null){
				String value = resMap.get("nlscan.configinfo.gnssopmode_default").toString();
				MyLog.e(TAG,"nlscan.configinfo.gnssopmode_default value:"+value);
				SystemProperties.set("persist.sys.gnssopmode_default", value);
			}
			//status bar initialization
			if (resMap.get("nlscan.manager.statusbar.param.enable.value") != null) {
				String str = resMap.get("nlscan.manager.statusbar.param.enable.value").toString();
				MyLog.d(TAG, "def status bar state :" + str);
				// Only the exact strings "true" and "false" act here; any other value leaves the
				// status bar unchanged. The home key block below follows the same rule.
				if ("true".equals(str)) {
					NLSCustomServiceUtil.setStatusBarSwitch(mContext,true);
				} else if ("false".equals(str)) {
					NLSCustomServiceUtil.setStatusBarSwitch(mContext,false);
				}
			}

			//home key initialization
			if (resMap.get("nlscan.manager.homekeyenable.value") != null) {
				String str = resMap.get("nlscan.manager.homekeyenable.value").toString();
				MyLog.d(TAG, "def home key state :" + str);
				if ("true".equals(str)) {
					NLSCustomServiceUtil.setHomeKeySwitch(mContext,true, null, null);
				} else if ("false".equals(str)) {
					NLSCustomServiceUtil.setHomeKeySwitch(mContext,false, null, null);
				}
			}
			Settings.System.putInt(mContext.getContentResolver(),
					"config_frist_set",1);
		}
	}
	/**
	 * A key containing one of the prefixes names a System or Global setting once the prefix is
	 * removed; for example "nlscan.manager.settings_system.abc" writes the System setting "abc". A
	 * value is written only when the current one is null, the text "null" or empty, so values
	 * already on the device are kept. Values are stored in their string form, and keys matching
	 * neither prefix are ignored.
	 */
	private void setSettingsPut(){
		if(resMap == null)
			return;
		String settingsSystem = "nlscan.manager.settings_system.";
		String settingsGlobal = "nlscan.manager.settings_global.";
		for(Map.Entry<String,Object> entry:resMap.entrySet()){
			String key = entry.getKey();
			if(entry.getKey().contains(settingsSystem)){
				key = key.replace(settingsSystem, "");
				String val = Settings.System.getString(mContext.getContentResolver(), key);
				if(val == null || "null".equals(val) || "".equals(val)){
					Log.d(TAG, "initFromXML: set "+key+entry.getValue());
					Settings.System.putString(mContext.getContentResolver(), key, entry.getValue()+"");
				}
			}else if(entry.getKey().contains(settingsGlobal)){
				key = key.replace(settingsGlobal, "");
				String val = Settings.Global.getString(mContext.getContentResolver(), key);
				if(val == null || "null".equals(val) || "".equals(val)){
					Log.d(TAG, "initFromXML: set "+key+entry.getValue());
					Settings.Global.putString(mContext.getContentResolver(), key.replace(settingsSystem, ""), entry.getValue()+"");
				}
			}
		}
	}
	/**
	 * Above API 27 it calls DisplayManager.setTemporaryBrightness(int) by reflection. On API 27
	 * and below it calls the power manager's setTemporaryScreenBrightnessSettingOverride instead.
	 * Nothing is persisted here, and failures are only printed.
	 */
	private void setTemporaryScreenBrightness(int brightness){
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){
			DisplayManager displayManager = mContext.getSystemService(DisplayManager.class);
			if(displayManager != null){
				try {
					Method method = displayManager.getClass().getMethod("setTemporaryBrightness",int.class);
					method.invoke(displayManager,brightness);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			try{
			IPowerManager power = IPowerManager.Stub.asInterface(ServiceManager.getService("power"));
			Method method = power.getClass().getDeclaredMethod("setTemporaryScreenBrightnessSettingOverride",int.class);
			method.invoke(power,brightness);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}

	/**
	 * Tries the per-user density method first and falls back to the two-argument form when that
	 * method is absent. Other reflective failures are thrown to the caller, which prints them. A
	 * null wm does nothing.
	 */
	private void setForcedDisplayDensity(IWindowManager wm,int dpivalue) throws InvocationTargetException, IllegalAccessException {
		if(wm != null){

			try {
				Method setForcedDisplayDensityForUser = wm.getClass().getDeclaredMethod("setForcedDisplayDensityForUser",int.class,int.class,int.class);
				setForcedDisplayDensityForUser.invoke(wm,0,dpivalue,-2);
			} catch (NoSuchMethodException e) {
				MyLog.d(TAG,"get method setForcedDisplayDensityForUser failed");
				try {
					Method setForcedDisplayDensity = wm.getClass().getDeclaredMethod("setForcedDisplayDensity",int.class,int.class);
					setForcedDisplayDensity.invoke(wm,0,dpivalue);
				} catch (NoSuchMethodException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/*
     *  init Props
     */
	private void initProps() {
		// Writes identity properties from resMap, and only when resMap is non-null. The model from
		// the receiver's unrecoverable data source is written after the resMap model, so a
		// non-empty source value wins and also sets device and name. For example, a resMap model
		// "A" and a source value "B" leave ro.product.model as "B". mReceiver must already exist.
		// The switch_off and switch_on writes bracket the whole sequence.
		MyLog.e(TAG,"initProps");
		SystemProperties.set("switch_off", "1");

		if (resMap != null) {
			if (resMap.get("nlscan.product.model") != null) {
				SystemProperties.set("ro.product.model", resMap.get("nlscan.product.model").toString());
			}
			String module = mReceiver.getUnrDataSource().getByName("nlscan.product.model");
			if(!TextUtils.isEmpty(module)){
				SystemProperties.set("ro.product.device", module);
				SystemProperties.set("ro.product.model", module);
				SystemProperties.set("ro.product.name", module);
			}
			if (resMap.get("nlscan.product.model.base") != null) {
				SystemProperties.set("persist.sys.type", resMap.get("nlscan.product.model.base").toString());
			}
			if (resMap.get("nlscan.product.manufacturer") != null) {
				SystemProperties.set("ro.product.brand", resMap.get("nlscan.product.manufacturer").toString());
			}
			if (resMap.get("nlscan.product.btname") != null) {
				SystemProperties.set("persist.sys.btname", resMap.get("nlscan.product.btname").toString());
			}
		}

		SystemProperties.set("switch_on", "1");
	}

	/*
     *   register broadcast;
     */
	private void registerBroadcast() {
		// One receiver instance serves all these actions. The NLSCustomBroadcastActions entries
		// may have been renamed by initFromXML, which is why that method runs first. The receiver
		// is also given mHandler.
		MyLog.i(TAG, "broadcastInit");
		mReceiver = new NLSCustomReceiver(mContext,mHandler);
		IntentFilter filter = new IntentFilter();
		filter.addAction(NLSCustomBroadcastActions.statusbar_action);
		filter.addAction(NLSCustomBroadcastActions.homekey_action);
		filter.addAction(NLSCustomBroadcastActions.setting_action);
		filter.addAction(NLSCustomBroadcastActions.sd_action);
		filter.addAction(NLSCustomBroadcastActions.time_action);
		filter.addAction(NLSCustomBroadcastActions.usb_mode_action);
		filter.addAction(NLSCustomBroadcastActions.keyboard_led_action);
		filter.addAction(NLSCustomBroadcastActions.ledon_action);
		filter.addAction(NLSCustomBroadcastActions.ledoff_action);
		filter.addAction(NLSCustomBroadcastActions.recents_action);
		filter.addAction(NLSCustomBroadcastActions.setprop_action);
		filter.addAction(NLSCustomBroadcastActions.cleanram_action);

		filter.addAction("nlscan.action.PHYSICAL_KEYS_ENABLE");
		filter.addAction("nlscan.action.USB_CONNECT_ENABLE");
		filter.addAction("nlscan.action.NLS_ADB_ENABLE");

		filter.addAction("nlscan.action.SHOW_NAV_BAR");
		filter.addAction("nlscan.action.SHOW_STATUS_BAR");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		filter.addAction("nlscan.action.KEYPAD_ACTION");
		filter.addAction("nlscan.action.TOUCH_SCREEN_ACTION");
		filter.addAction("nlscan.action.AWAKE_KEY_ACTION");
		filter.addAction("nlscan.action.CONFIG_LOCK_ACTION");
		filter.addAction("nlscan.action.INSTALL_APK_ACTION");
		filter.addAction("nlscan.action.MENU_KEY_ACTION");

		filter.addAction("nlscan.action.SET_BOOTANIMATION");
		filter.addAction("nlscan.action.SET_MODULE");
		filter.addAction("nlscan.action.SET_WALLPAPER");
		filter.addAction("nlscan.action.GrantRuntimePermission");
		filter.addAction(Intent.ACTION_BOOT_COMPLETED);
		filter.addAction("nlscan.action.WIFI_BAND");
		filter.addAction("nlscan.action.DISABLE_CAMERA");
		filter.addAction("nlscan.action.ACTIVITIES_DISABLE_CAMERA");
		filter.addAction("nlscan.action.HISTORY_TASK_MOTION"); //历史任务栏滑动效果设置
		filter.addAction("nlscan.action.NO_CLEAN_APP");
		filter.addAction("nlscan.action.INSTALL_RESULT_INTERNAL");
		filter.addAction("nlscan.action.SET_BOOTLOGO"); //开机logo设置
		filter.addAction("nlscan.action.ADD_RECENT_CAMERA_ACTIVITY");
		filter.addAction("nlscan.action.ENABLE_LOCATION");
		filter.addAction("nlscan.action.ENABLE_NETWORK");
		filter.addAction("nlscan.action.ENABLE_WIFI");
		filter.addAction(NLSCustomBroadcastActions.request_sn_action);
		filter.addAction("nlscan.action.POWER_OFF");
		filter.addAction("nlscan.action.REBOOT");
		filter.addAction("nlscan.action.HIDE_APPS");


		mContext.registerReceiver(mReceiver, filter);
		// device admin and device owner rights go only to a sender that may change secure settings
		mContext.registerReceiver(mReceiver, new IntentFilter("nlscan.action.DEVICE_PERMISSION_ACTION"),
				android.Manifest.permission.WRITE_SECURE_SETTINGS, null);

		// Wi-Fi configuration broadcasts go to a separate receiver, which registers itself.
		WifiConfigReceiver wifiConfigReceiver = new WifiConfigReceiver();
		wifiConfigReceiver.register(mContext);
	}

	// init wifi band configuration
	private void initWifiBand() {
		// get band value
		int value = Settings.Global.getInt(mContext.getContentResolver(), "wifi_band", 0);
		// Reads wifi_band, using 0 when it is unset, and passes it on as a string on every boot.
		MyLog.d(TAG, "init wifi band  value: " + value);
		NLSCustomServiceUtil.saveWifiBand(String.valueOf(value));

	}

	/**
	 * 系统启动完成状态改变,注册监听变量监听器
	 */
	public void systemReady() {
		// Public, but called from the constructor. One ValueChangeContentObserver watches five
		// settings, including the descendants of each URI. The LED and input mode are reset before
		// the observer is registered. Any exception, including one from setCurrentDate, is logged
		// and skips the registrations that remain.
		MyLog.i(TAG, "systemReady");
		try {
			this.setCurrentDate();

			ContentResolver resolver = mContext.getContentResolver();

			ValueChangeContentObserver contentOb = new ValueChangeContentObserver(mContext);

			contentOb.setFnLED(0);
			Settings.Global.putInt(mContext.getContentResolver(), "input_mode", 0);

			resolver.registerContentObserver(
					Settings.System.getUriFor("statusbar_switch_state"), true, contentOb);

			resolver.registerContentObserver(
					Settings.System.getUriFor("bootjar_log_state"), true, contentOb);

			resolver.registerContentObserver(
					Settings.System.getUriFor("sd_enable"), true, contentOb);

			resolver.registerContentObserver(
					Settings.Global.getUriFor("input_mode"), true, contentOb);

			resolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED),true,contentOb);

		} catch (Exception e) {
			MyLog.e(TAG, "error" + e.getMessage());
		}
	}

	/**
	 * Refreshes the boot-time property only when it already holds a value, so an empty property
	 * stays empty. The format uses unpadded month and day and 24-hour time.
	 */
	private void setCurrentDate() {
		// 仅在该属性已有值时才更新
		if ("".equals(SystemProperties.get("persist.sys.nls.setboottime", ""))) {
			return;
		}
		Date today = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
		String sNow = sdf.format(today);
		MyLog.d(TAG, "setCurrentDate " + sNow);

		SystemProperties.set("persist.sys.nls.setboottime", sNow);

	}

	/**
	 * 初始化变量
	 */
	private void initFromXML(){
		// Loads the config map and overrides the static action and extra names in
		// NLSCustomBroadcastActions; a missing key keeps the existing name. The USB mode is
		// applied at once, and parseInt requires a decimal integer for it.
		resMap = FileUtil.getCustomXmlConfig();
		if (resMap != null) {
			if (resMap.get("nlscan.manager.usbmode.param.mode.value") != null) {
				int usbMode = Integer.parseInt(resMap.get("nlscan.manager.usbmode.param.mode.value").toString());
				MyLog.i(TAG, "usbMode=" + usbMode);
				NLSCustomServiceUtil.setUsbMode(mContext,usbMode);
			}
			//status bar
			if (resMap.get("nlscan.manager.statusbar.action") != null) {
				NLSCustomBroadcastActions.statusbar_action = resMap.get("nlscan.manager.statusbar.action").toString();
			}
			if (resMap.get("nlscan.manager.statusbar.param.enable") != null) {
				NLSCustomBroadcastActions.statusbar_extraEnable = resMap.get("nlscan.manager.statusbar.param.enable").toString();
			}
			//home key
			if (resMap.get("nlscan.manager.homekey.action") != null) {
				NLSCustomBroadcastActions.homekey_action = resMap.get("nlscan.manager.homekey.action").toString();
			}
			if (resMap.get("nlscan.manager.homekey.param.enable") != null) {
				NLSCustomBroadcastActions.homekey_extraEnable = resMap.get("nlscan.manager.homekey.param.enable").toString();
			}
			// settings button
			if (resMap.get("nlscan.manager.settingbutton.action") != null) {
				NLSCustomBroadcastActions.setting_action = resMap.get("nlscan.manager.settingbutton.action").toString();
			}
			if (resMap.get("nlscan.manager.settingbutton.param.enable") != null) {
				NLSCustomBroadcastActions.setting_extraEnable = resMap.get("nlscan.manager.settingbutton.param.enable").toString();
			}
			//sd card
			if (resMap.get("nlscan.manager.sdenable.action") != null) {
				NLSCustomBroadcastActions.sd_action = resMap.get("nlscan.manager.sdenable.action").toString();
			}
			if (resMap.get("nlscan.manager.sdenable.param.enable") != null) {
				NLSCustomBroadcastActions.sd_extraEnable = resMap.get("nlscan.manager.sdenable.param.enable").toString();
			}
			//time
			if (resMap.get("nlscan.manager.settime.action") != null) {
				NLSCustomBroadcastActions.time_action = resMap.get("nlscan.manager.settime.action").toString();
			}
			if (resMap.get("nlscan.manager.settime.param.mstime") != null) {
				NLSCustomBroadcastActions.time_extraMs = resMap.get("nlscan.manager.settime.param.mstime").toString();
			}
			//usb mode
			if (resMap.get("nlscan.manager.usbmode.action") != null) {
				NLSCustomBroadcastActions.usb_mode_action = resMap.get("nlscan.manager.usbmode.action").toString();
			}
			if (resMap.get("nlscan.manager.usbmode.param.mode") != null) {
				NLSCustomBroadcastActions.usb_mode_extraMode = resMap.get("nlscan.manager.usbmode.param.mode").toString();
			}
			//keyboard flashing
			if (resMap.get("nlscan.manager.keyboard_led_flash.action") != null) {
				NLSCustomBroadcastActions.keyboard_led_action = resMap.get("nlscan.manager.keyboard_led_flash.action").toString();
			}
			//recents key
			if (resMap.get("nlscan.manager.switch_recents.action") != null) {
				NLSCustomBroadcastActions.recents_action = resMap.get("nlscan.manager.switch_recents.action").toString();
			}
			if (resMap.get("nlscan.manager.switch_recents.param.enable") != null) {
				NLSCustomBroadcastActions.recents_extraEnable = resMap.get("nlscan.manager.switch_recents.param.enable").toString();
			}
			//response
			if (resMap.get("nlscan.manager.statusbar.action.response") != null) {
				NLSCustomBroadcastActions.response_statusbar_action = resMap.get("nlscan.manager.statusbar.action.response").toString();
			}
			if (resMap.get("nlscan.manager.homekey.action.response") != null) {
				NLSCustomBroadcastActions.response_homekey_action = resMap.get("nlscan.manager.homekey.action.response").toString();
			}
			if (resMap.get("nlscan.manager.settime.action.response") != null) {
				NLSCustomBroadcastActions.response_time_action = resMap.get("nlscan.manager.settime.action.response").toString();
			}
			//sn
			if (resMap.get("nlscan.manager.getsn.action") != null) {
				NLSCustomBroadcastActions.request_sn_action = resMap.get("nlscan.manager.getsn.action").toString();
			}
			if (resMap.get("nlscan.manager.getsn.action.response") != null) {
				NLSCustomBroadcastActions.response_sn_action = resMap.get("nlscan.manager.getsn.action.response").toString();
			}
			//extra
			if (resMap.get("nlscan.manager.extra.cmdid") != null) {
				NLSCustomBroadcastActions.extra_cmd_id = resMap.get("nlscan.manager.extra.cmdid").toString();
			}
			if (resMap.get("nlscan.manager.extra.cmd.result") != null) {
				NLSCustomBroadcastActions.extra_op_result = resMap.get("nlscan.manager.extra.cmd.result").toString();
			}
		}
	}


	/**
	 * Answers only once DEVICE_PROVISIONED is 1; otherwise, or when there is no nlscan.bootapk
	 * entry, it returns null. resMap is loaded here if it is still null. The entry's first two
	 * elements are joined, so ["a","b","c"] gives "a,b". Any exception is logged and yields null.
	 */
	@Override
	public String  getBootapk() throws RemoteException {
		if(resMap == null)
			resMap = FileUtil.getCustomXmlConfig();
		if(mContext!=null){
			try {
				int val = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.DEVICE_PROVISIONED,-1) ;
				if(val == 1){
					if (resMap != null) {
						if (resMap.get("nlscan.bootapk") != null) {
							List<String> apksList = (List<String>)resMap.get("nlscan.bootapk");
							MyLog.d(TAG, "bootapk=" + apksList);
							if(apksList == null)
								return null;
							return apksList.get(0)+","+apksList.get(1);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "error",e);
			}
		}
		return null;
	}

	@Override
	public int getInstallStatus() throws RemoteException {
		return installStatus;
	}
	/**
	 * Returns the raw usbcurrent_mode global setting, which is null when unset; an exception is
	 * printed and leaves the empty string.
	 */
	@Override
	public String getUsbMode() throws RemoteException {
		String ret = "";
		try{
			ret = Settings.Global.getString(mContext.getContentResolver(), "usbcurrent_mode");
			MyLog.e(TAG, "getUsbMode USBCURRENT_MODE:"+ret);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return ret;
	}
	@Override
	public String getNLSSystemSettingsData(String data)
			throws RemoteException {
		// Identity is cleared so the recovery util works with this service's permissions and not
		// the caller's, then restored before the result is returned.
		long id = Binder.clearCallingIdentity();
		String ret =mRecoveryUtil.getNLSSystemSettingsData(data);
		Binder.restoreCallingIdentity(id);
		return ret;
	}
	@Override
	public String setNLSSystemSettingsData(String data)throws RemoteException
	{
		// Same identity handling as getNLSSystemSettingsData.
		long id = Binder.clearCallingIdentity();
		String ret = mRecoveryUtil.setNLSSystemSettingsData(data);
		Binder.restoreCallingIdentity(id);
		return ret;
	}
	/**
	 * String.split drops trailing empty parts, so "a,b," gives [a, b], while "a,,b" keeps an empty
	 * name in the middle.
	 */
	@Override
	public void uninstallSysApps(String pkgList) throws RemoteException {
		String[] list = pkgList.split(",");
		uninstallSysApps(Arrays.asList(list));
	}
	/**
	 * Returns false while the receiver has not been created; otherwise returns the receiver's own
	 * result.
	 */
	@Override
	public boolean setCurrentModule(String module,String attrNameStrs,String attrValStrs,String propName)
			throws RemoteException {
		return mReceiver != null && mReceiver.setModule(module,attrNameStrs,attrValStrs,propName);
	}

	/**
	 * Requires INSTALL_PACKAGES from the caller. It then installs each entry whose key and value
	 * are both Strings, trimming the key; other entries are skipped and an empty map does nothing.
	 * It always returns true, since the per-entry installs report no result here.
	 */
	@Override
	public boolean installApkAsSysApp(Map apks) throws RemoteException {
		mContext.enforceCallingOrSelfPermission(android.Manifest.permission.INSTALL_PACKAGES, "installApkAsSysApp");
		long id = Binder.clearCallingIdentity();
		Set set = apks.keySet();
		if(!set.isEmpty()){
			for(Object key:set){
				if(key instanceof String){
					Object value = apks.get(key);
					if(value instanceof String){
						MyLog.d(TAG,"installApkAsSysApp ("+key+","+value+")");
						installApkAsSysApp(((String) key).trim(),(String) value);
					}
				}
			}
		}
		Binder.restoreCallingIdentity(id);
		return true;
	}

	/**
	 * The caller needs MANAGE_DEVICE_ADMINS. Both properties are updated before the XML is
	 * written, so they change even when generateDeviceOwnerXml returns false.
	 */
	@Override
	public boolean setDeviceOwner(String pkgName,String componentName) throws RemoteException {
		mContext.enforceCallingOrSelfPermission(android.Manifest.permission.MANAGE_DEVICE_ADMINS, "setDeviceOwner");
		//更新设备所有者配置
		SystemProperties.set("persist.sys.nls.mdmpkgs",pkgName);
		SystemProperties.set("persist.sys.ownerapp",pkgName);
		return generateDeviceOwnerXml(pkgName,componentName);

	}

	@Override
	public boolean isAddrValid(String url) throws RemoteException {
		return com.newland.nlscan.network.NLScanNetworkMnager.isUrlLegal(mContext, url);
	}

	/**
	 * 将设备所有者写入/unrecoverable/config.xml
	 * @param pkgName
	 * @return
	 */
	private boolean saveDeviceOwnerToConfigXML(String pkgName){
		// Parses /unrecoverable/config.xml. For the matching property it appends ";" plus pkgName
		// to the first value, so "a" becomes "a;b", or adds a value element if the property has
		// none. With no match, it creates the property. The whole file is then rewritten with
		// indentation, and any parse or write exception returns false.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		Document document;
		boolean keyExists = false;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			builder = factory.newDocumentBuilder();
			fis = new FileInputStream("/unrecoverable/config.xml");
			document = builder.parse(fis);
			Element root = document.getDocumentElement();
			NodeList prop = root.getElementsByTagName("property");
			if(prop != null){
				int i,size = prop.getLength();
				for(i=0;i < size;i++){
					Node propNode = prop.item(i);
					Element propertyEle = (Element) propNode;
					String propName = propertyEle.getAttribute("name").trim();
					if("nlscan.configinfo.deviceowner".endsWith(propName)){
						keyExists = true;
						NodeList valueNodeList = propertyEle.getElementsByTagName("value");
						boolean add = false;
						if(valueNodeList != null && valueNodeList.getLength() > 0){
							Node valueNode = valueNodeList.item(0);
							String value = valueNode.getFirstChild().getNodeValue();
							valueNode.setTextContent(value+";"+pkgName);
						}else{
							add = true;
						}
						if(add){
							Element valueElement = document.createElement("value");
							valueElement.setTextContent(pkgName);
							propertyEle.appendChild(valueElement);
						}
					}
				}
				if(!keyExists){
					MyLog.d(TAG,"node not exists,create");
					Element propElement = document.createElement("property");
					propElement.setAttribute("name", "nlscan.configinfo.deviceowner");
					Element valueElement = document.createElement("value");
					valueElement.setTextContent(pkgName);
					propElement.appendChild(valueElement);
					root.appendChild(propElement);
				}
			}
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer tf = transformerFactory.newTransformer();
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			fos = new FileOutputStream("/unrecoverable/config.xml");
			tf.transform(new DOMSource(document), new StreamResult(
					fos));
			MyLog.e(TAG,"generatedPROPXml  finish! ");

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if(fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if(fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return true;
	}

	/**
	 * 生成设备所有者配置文件
	 * @param pkgName 载入的MDM包名
	 * @return
	 */
	private boolean generateDeviceOwnerXml(String pkgName,String componentName){
		// The file name encodes the package with dots replaced, so "com.a.b" gives
		// device_owner_2_com_a_b.xml under the path that GmsUnrecoverableUtil resolves. A non-file
		// at that path is deleted and an empty file created; an existing file is truncated by the
		// output stream. The document holds one device-owner element and a device-owner-context
		// for user 0, and mode 0644 is applied after writing.
		File file = GmsUnrecoverableUtil.getInstance().getGmsUnrecoverableFile(SystemProperties.get("persist.sys.customfilepath","/unrecoverable/")+ "device_owner_2_"+pkgName.replace(".","_")+".xml");
		XmlSerializer serializer = Xml.newSerializer();
		try {
			if(!(file.exists() && file.isFile())){
				file.delete();
				if(!file.createNewFile()){
					MyLog.e(TAG,"create file "+file.getAbsolutePath()+" failed");
					return false;
				}
			}
			try (FileOutputStream fos = new FileOutputStream(file)) {
				serializer.setOutput(fos, "UTF-8");
				serializer.startDocument("UTF-8",true);
				serializer.startTag(null, "root");

				serializer.startTag(null,"device-owner");
				serializer.attribute(null,"package",pkgName);
				serializer.attribute(null,"component",componentName);
				serializer.attribute(null,"userRestrictionsMigrated","true");
				serializer.endTag(null,"device-owner");

				serializer.startTag(null,"device-owner-context");
				serializer.attribute(null,"userId","0");
				serializer.endTag(null,"device-owner-context");
				serializer.endTag(null, "root");
				serializer.endDocument();
				fos.flush();
			}
			FileUtils.setPermissions(file.getAbsolutePath(),0644,-1,-1);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 将apk作为系统应用安装
	 * @param apkName
	 * @param filePath
	 * @throws RemoteException
	 */
	final boolean installApkAsSysApp(String apkName,String filePath) throws RemoteException {
		// Package-private entry point used by the map overload and by InstallApkAsSysAppTask. The
		// name is lowercased before it reaches the receiver's silent install, and true is returned
		// whatever the outcome.
		mReceiver.installApkWithSilence(filePath,false,mContext,apkName.toLowerCase());
		return true;
	}

	/**
	 * Records a backed-up APK under the apks.install property as "/unrecoverable/backup_app/" +
	 * apkName + "/" + fileName, so "x" and "x.apk" give /unrecoverable/backup_app/x/x.apk.
	 * Existing values are trimmed and compared, so the same path is not added to that property
	 * again. Without the property, a new one is created. The file is rewritten in full, and any
	 * exception returns false.
	 */
	private boolean saveToConfigXML(String apkName,String fileName){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		Document document;
		boolean keyExists = false;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			builder = factory.newDocumentBuilder();
			fis = new FileInputStream("/unrecoverable/config.xml");
			document = builder.parse(fis);
			Element root = document.getDocumentElement();
			NodeList prop = root.getElementsByTagName("property");
			if(prop != null){
				int i,size = prop.getLength();
				for(i=0;i < size;i++){
					Node propNode = prop.item(i);
					Element propertyEle = (Element) propNode;
					String propName = propertyEle.getAttribute("name").trim();
					if("apks.install".equals(propName)){
						keyExists = true;
						NodeList valueNodeList = propertyEle.getElementsByTagName("value");
						boolean add = false;
						if(valueNodeList != null){
							List<String> valueList = new ArrayList<String>();
							int j,size2 = valueNodeList.getLength();
							for(j=0;j < size2;j++){
								Node valueNode = valueNodeList.item(j);
								String value = valueNode.getFirstChild().getNodeValue();
								valueList.add(value.trim());
							}
							if(!valueList.contains("/unrecoverable/backup_app/"+apkName+File.separator+fileName))
								add = true;
						}else{
							add = true;
						}
						if(add){
							Element valueElement = document.createElement("value");
							valueElement.setTextContent("/unrecoverable/backup_app/"+apkName+File.separator+fileName);
							propertyEle.appendChild(valueElement);
						}
					}
				}
				if(!keyExists){
					MyLog.d(TAG,"node not exists,create");
					Element propElement = document.createElement("property");
					propElement.setAttribute("name", "apks.install");
					Element valueElement = document.createElement("value");
					valueElement.setTextContent("/unrecoverable/backup_app/"+apkName+File.separator+fileName);
					propElement.appendChild(valueElement);
					root.appendChild(propElement);
				}
			}
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer tf = transformerFactory.newTransformer();
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			fos = new FileOutputStream("/unrecoverable/config.xml");
			tf.transform(new DOMSource(document), new StreamResult(
					fos));
			MyLog.e(TAG,"generatedPROPXml  finish! ");

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if(fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if(fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return true;
	}

	/**
	 * 安装APK
	 * @param originPath
	 * @param installerPackageName
	 * @return
	 * @throws RemoteException
	 */
	@Override
	public int installApk(String originPath, String installerPackageName) throws android.os.RemoteException {
		// Starts an install and returns 0 at once, also on failure. The outcome arrives later
		// through the observer, which sets installStatus and, below API 27, broadcasts
		// nlscan.intent.action.PACKAGE_ADDED with the package, status and message. Calling
		// identity is cleared only below API 27 and restored in finally under the same test.
		// installPackageAsUser is reached by reflection, and any exception is logged.
		long id = -1L;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
			id = Binder.clearCallingIdentity();
		try{
			installStatus = 0;
			IPackageInstallObserver2 installObserver = new IPackageInstallObserver2.Stub() {
				@Override
				public void onUserActionRequired(Intent intent) throws RemoteException {
					// No confirmation UI is offered here, so a request for user action fails the
					// callback.
					throw new IllegalStateException();
				}

				@Override
				public void onPackageInstalled(String basePackageName, int returnCode, String msg, Bundle extras)
						throws RemoteException {
					MyLog.d(TAG, "Install result for move: " + PackageManager.installStatusToString(returnCode, msg));
					int status = PackageManager.installStatusToPublicStatus(returnCode);

					// Only success and storage failure change installStatus; any other public
					// status leaves it at the 0 set when the request began.
					switch (status){
						case PackageInstaller.STATUS_SUCCESS:
							MyLog.d(TAG, "STATUS_SUCCESS ");
							Toast.makeText(mContext, "安装成功...", Toast.LENGTH_SHORT).show();
							installStatus = 1;
							break;
						case PackageInstaller.STATUS_FAILURE_STORAGE:
							MyLog.d(TAG, "STATUS_FAILURE_STORAGE ");
							Toast.makeText(mContext, "安装失败...", Toast.LENGTH_SHORT).show();
							installStatus = -1;
							break;
						default:
							MyLog.d(TAG, "default ");
							break;
					}
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
						Intent iIntent = new Intent("nlscan.intent.action.PACKAGE_ADDED");
						iIntent.putExtra("extra_package", basePackageName);
						iIntent.putExtra("extra_status", status);
						iIntent.putExtra("extra_message", msg);
						mContext.sendBroadcast(iIntent);
					}
				}
			};
			Object pkms = ServiceManager.getService("package");


			Class<?> clz = Class.forName("com.android.server.pm.PackageManagerService");
			Method method = clz.getDeclaredMethod("installPackageAsUser",String.class, IPackageInstallObserver2.class,int.class,String.class,int.class);
			method.setAccessible(true);
			method.invoke(pkms,originPath, installObserver, 66, installerPackageName, 0);
		}catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException", e);
			return 0;
		}finally{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
				Binder.restoreCallingIdentity(id);
		}
		return 0;
	}

	/**
	 * Above API 27, uninstalling goes through PackageInstaller and returns at once. On API 27
	 * itself neither identity test is true, so the reflective path runs without clearing the
	 * calling identity; below 27, identity is cleared and restored in finally. The reflective path
	 * prefers deletePackageVersioned with the highest-version sentinel and falls back to
	 * deletePackage. The observer reports the result with a toast and, below 27, a PACKAGE_DELETED
	 * broadcast. The method always returns 0.
	 */
	@SuppressLint("NewApi")
	@Override
	public int uninstallApk(String pkgName)
			throws RemoteException {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){
			uninstallApkOnP(pkgName);
			return 0;
		}
		long id = -1L;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
			id = Binder.clearCallingIdentity();

		try {
			IPackageDeleteObserver2 deleteObserver = new IPackageDeleteObserver2.Stub() {
				@Override
				public void onUserActionRequired(Intent intent) throws RemoteException {
					// Same as in installApk: a request for user action fails the callback.
					throw new IllegalStateException();
				}
				@Override
				public void onPackageDeleted(String packageName, int returnCode, String msg) {
					if(returnCode == PackageManager.DELETE_SUCCEEDED){
						MyLog.e(TAG, "卸载成功...");
						Toast.makeText(mContext, "卸载成功...", Toast.LENGTH_SHORT).show();
					}else{
						MyLog.e(TAG, "卸载失败...返回码:"+returnCode);
						Toast.makeText(mContext, "卸载失败...", Toast.LENGTH_SHORT).show();
					}
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1){
						Intent iIntent = new Intent("nlscan.intent.action.PACKAGE_DELETED");
						iIntent.putExtra("extra_package", packageName);
						iIntent.putExtra("extra_status", returnCode);
						iIntent.putExtra("extra_message", msg);
						mContext.sendBroadcast(iIntent);
					}
				}
			};
			Object pkms = ServiceManager.getService("package");
			Class<?> clz = Class.forName("com.android.server.pm.PackageManagerService");
			try{
				Method method = clz.getDeclaredMethod("deletePackageVersioned",
						VersionedPackage.class, IPackageDeleteObserver2.class, int.class, int.class);
				method.setAccessible(true);
				// getHighVersion returns -1 if the PackageManager field cannot be read.
				int version = getHighVersion();
				method.invoke(pkms,new VersionedPackage(pkgName,version),deleteObserver,
						0, 2);
			}catch (NoSuchMethodException e){
				e.printStackTrace();
				MyLog.d(TAG,"can't get method deletePackageVersioned,try deletePackage");
				Method method = clz.getDeclaredMethod("deletePackage", String.class, IPackageDeleteObserver2.class, int.class, int.class);
				method.setAccessible(true);
				method.invoke(pkms,pkgName, deleteObserver, 0, 2);
			}
		}catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException", e);
			return 0;
		}finally{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
				Binder.restoreCallingIdentity(id);
		}
		return 0;
	}

	/**
	 * The result is delivered as the nlscan.action.UNINSTALL_PACKAGE broadcast. Request code 1
	 * with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent.
	 */
	private void uninstallApkOnP(String pkgName) {
		Intent broadcastIntent = new Intent("nlscan.action.UNINSTALL_PACKAGE");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 1, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PackageInstaller packageInstaller = mContext.getPackageManager().getPackageInstaller();
		packageInstaller.uninstall(pkgName, pendingIntent.getIntentSender());
	}

	/**
	 * 卸载系统APP
	 * @param pkgList
	 */
	private void uninstallSysApps(List<String> pkgList){
		// Writes the packages one per line, joined by newlines with none after the last, replacing
		// the removable list. It creates the change-flag file if it is missing, then uninstalls
		// each package; one failure does not stop the others. A null list does nothing.
		if(pkgList != null){
			StringBuilder builder = new StringBuilder();
			for(int i=0;i<pkgList.size();i++){
				builder.append(pkgList.get(i));
				if(i<pkgList.size()-1)
					builder.append("\n");
			}
			FileUtil.writeTextToFile(new File("/unrecoverable/xml/pms_sysapp_removable_newland_list.txt"),builder.toString(),false);
			File flagFile = new File("/unrecoverable/xml/flag_removable_file_change");
			if(!flagFile.exists()) {
				try {
					flagFile.createNewFile();
				} catch (IOException e) {
					MyLog.d(TAG,"create file "+flagFile+" failed, "+e.getMessage());
				}
			}
			for(String name:pkgList){
				try {
					uninstallApk(name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 通过反射获取最高的版本号
	 *
	 * @return
	 */
	private int getHighVersion() {
		// Reads PackageManager.VERSION_CODE_HIGHEST reflectively, and returns -1 when the field is
		// missing or unreadable.
		int result = -1;
		try {
			Field field = PackageManager.class.getDeclaredField("VERSION_CODE_HIGHEST");
			result = field.getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns without calling the callback when there is no receiver or initFileManager reports
	 * failure. If the file manager is still null, the request is posted to mHandler and run again
	 * from handleMessage, repeating until a manager exists. removeMessages keyed on the callback
	 * keeps at most one pending retry per callback. Otherwise the copy runs directly, and the
	 * callback always gets a result, false if copyFile throws.
	 */
	@Override
	public void onCopyFileRequest(String src,String dst, DeviceSettingsBackupRecoveryUtil.ICopyCallback callback) {
		if(mReceiver == null || !mReceiver.initFileManager())
			return;
		if (mReceiver.getFileManager() == null) {
			mHandler.removeMessages(InnerHandler.MSG_COPY_FILE,callback);
			Message message = Message.obtain(mHandler);
			message.what = InnerHandler.MSG_COPY_FILE;
			message.obj = callback;
			Bundle bundle = new Bundle();
			bundle.putString("src", src);
			bundle.putString("dst", dst);
			message.setData(bundle);
			message.sendToTarget();
		} else {
			boolean ret = false;
			try {
				ret = mReceiver.getFileManager().copyFile(src, dst, false);
			} catch (RemoteException e) {
				e.printStackTrace();
			}finally {
				if (callback != null) {
					callback.onCopyResult(ret);
				}
			}
		}
	}

	/**
	 * Runs on the main looper. MSG_START_OBSERVER creates the watcher if needed and starts it.
	 * MSG_COPY_FILE unpacks src, dst and the callback and calls onCopyFileRequest again.
	 */
	class InnerHandler extends Handler{

		static final int MSG_START_OBSERVER = 1;
		static final int MSG_COPY_FILE = 2;

		public InnerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case MSG_START_OBSERVER:
					if(mUnrecoverableFileManager == null)
						mUnrecoverableFileManager = new UnrecoverableFileManager(mContext);
					mUnrecoverableFileManager.startWatching();
					break;
				case MSG_COPY_FILE:
					// Requests with an empty path are dropped, and a msg.obj of another type is
					// logged and dropped.
					try{
						String src = msg.getData().getString("src");
						String dst = msg.getData().getString("dst");
						DeviceSettingsBackupRecoveryUtil.ICopyCallback callback = (DeviceSettingsBackupRecoveryUtil.ICopyCallback) msg.obj;
						if(!TextUtils.isEmpty(src) && !TextUtils.isEmpty(dst))
							onCopyFileRequest(src,dst, callback);
					}catch (ClassCastException e){
						MyLog.e(TAG,"cast class error");
					}
					break;
				default:
					break;
			}
		}
	}

}
