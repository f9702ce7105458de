/*
 * Holds string constants that name broadcast intent actions, the intent extra keys used with them,
 * and Android system property names. The class has no methods or state. A sender and a receiver
 * only match when both use the same strings. Public constants can be used outside the package,
 * while the package-private ones can only be reached from com.newland.nlscan.server.
 */
package com.newland.nlscan.server;

public class NLSCustomBroadcastActions
{
	public static final String PHYSICAL_KEYS_ENABLE = "nlscan.action.PHYSICAL_KEYS_ENABLE";
	/**
	 * Extra key declared next to PHYSICAL_KEYS_ENABLE and named for a boolean. The same "ENABLE"
	 * string is the enable key for several actions below, so any of these constants reads the same
	 * extra.
	 */
	public static final String EXTRA_BOOLEAN = "ENABLE";

	public static final String USB_CONNECT_ENABLE = "nlscan.action.USB_CONNECT_ENABLE";
	public static final String NLS_ADB_ENABLE = "nlscan.action.NLS_ADB_ENABLE";
	public static final String SHOW_NAV_BAR = "nlscan.action.SHOW_NAV_BAR";
	public static final String SHOW_STATUS_BAR = "nlscan.action.SHOW_STATUS_BAR";

	//Status bar
	static String statusbar_action = "nlscan.action.STATUSBAR_SWITCH_STATE";
	static String statusbar_extraEnable = "ENABLE";
	/**
	 * Reply action for the status bar request. It is a separate string from statusbar_action, so
	 * listening for one does not catch the other.
	 */
	static String response_statusbar_action = "com.android.zto.pda.action.rec.allow_pull_statusbar";

	//HOME KEY
	static String extraCmdID			= "cmd_id";
	/**
	 * Same "result" string as extra_op_result, and extraCmdID equals extra_cmd_id. The duplicates
	 * are interchangeable because extras are matched by string value.
	 */
	static String extraResult			= "result";
	static String homekey_action 		= "nlscan.action.HOMEKEY_SWITCH_STATE";
	static String homekey_extraEnable 	= "ENABLE";
	static String response_homekey_action 	= "com.android.zto.pda.action.rec.allow_click_home_key";


	//setting
	static String setting_action = "nlscan.action.SETTING_BUTTON_ENABLED";
	static String setting_extraEnable = "ENABLE";
	//sd card
	static String sd_action = "nlscan.action.SD_ENABLE";
	static String sd_extraEnable = "ENABLE";
	//time
	static String time_action = "nlscan.action.SET_TIME";
	static String time_extraMs = "TIME_MS";
	static String response_time_action = "com.android.zto.pda.action.rec.set_systime";
	//usb mode
	static String usb_mode_action = "nlscan.action.USB_MODE";
	static String usb_mode_extraMode = "MODE";
	//keyboard_led
	static String keyboard_led_action = "nlscan.action.KEYBOARD_LED_FLASH";
	static String ledon_action = "nlscan.action.LED_ON";
	static String ledoff_action = "nlscan.action.LED_OFF";

	static String setprop_action = "nlscan.action.setprop";
	static String cleanram_action = "nlscan.action.cleanram";
	static String recents_action = "nlscan.action.SWITCH_RECENTS";
	static String recents_extraEnable = "ENABLE";

	/**
	 * The serial number request and reply are separate action strings. sn_extra, extra_cmd_id and
	 * extra_op_result are the extra keys declared with them.
	 */
	static String request_sn_action = "nlscan.action.GET_SN";
	static String response_sn_action = "nlscan.action.RESPONSE_SN";
	static String sn_extra = "sn";
	static String extra_cmd_id = "cmd_id";
	static String extra_op_result = "result";

	
	/**
	 * Actions in a second namespace, public so code outside this package can use them. They are
	 * different strings from the nlscan actions with similar names, such as homekey_action.
	 */
	public static final String ACTION_YTO_CHANGE_NETWORK = "com.yto.action.CHANGE_NETWORK_STATE";
	public static final String ACTION_YTO_SET_DATETIME = "com.yto.action.SET_DATETIME";
	public static final String ACTION_YTO_APP_INSTALLENABLE = "com.yto.action.APP_INSTALL_ENABLE";
	
	public static final String ACTION_YTO_SETADB = "com.yto.action.SET_ADB";
	
	public static final String ACTION_YTO_HOMEKEY_SWITCH_STATE = "com.yto.action.HOMEKEY_SWITCH_STATE";
	public static final String ACTION_YTO_STATUSBAR_SWITCH_STATE = "com.yto.action.STATUSBAR_SWITCH_STATE";

	// keypad state
	static final String KEYPAD_ACTION = "nlscan.action.KEYPAD_ACTION";
	//status  extra
	static final String KEYCODES_STATE 		= "status";
	/**
	 * Extra key declared beside KEYCODES_STATE for KEYPAD_ACTION. KEYCODES_STATE has the same
	 * "status" value as TOUCH_SCREEN_EXTRA and CONFIG_LOCK_STATE.
	 */
	static final String KEYCODES_VALUE 		= "keycodes";

	// touch screen
	static final String TOUCH_SCREEN_ACTION = "nlscan.action.TOUCH_SCREEN_ACTION";
	// status extra
	static final String TOUCH_SCREEN_EXTRA = "status";

	/**
	 * Android keeps the value of a property with the persist.sys. prefix across reboots. The other
	 * property names in this class use the same prefix.
	 */
	static final String TOUCH_SCREEN_PROP = "persist.sys.nls.touchscreen";

	// awake key enable/disable action
	static final String AWAKE_KEY_ACTION = "nlscan.action.AWAKE_KEY_ACTION";
	// status extra
	static final String AWAKE_KEY_EXTRA = "menu_key_extra";
	// persist.sys.nls.awakekey
	static final String AWAKE_KEY_PROP = "persist.sys.nls.awakekey";

	//  install bind apk
	static final String INSTALL_APK_ACTION = "nlscan.action.INSTALL_APK_ACTION";
	static final String PKG_PATH = "pkg_path";
	static final String RUN_AFTER_FINISH = "run_after_finish";
	static final String KEEP_FOREVER = "keep_forever";
	static final String RESET_LIST = "reset";
	static final String UID = "uid";


	static final String MENU_KEY_ACTION = "nlscan.action.MENU_KEY_ACTION";

	/**
	 * Holds the same string as AWAKE_KEY_EXTRA, so the two keys read the same extra value.
	 */
	static final String MENU_KEY_EXTRA = "menu_key_extra";

	static final String MENU_KEY_PROP = "persist.sys.nls.menukeystate";


	static final String CONFIG_LOCK_ACTION = "nlscan.action.CONFIG_LOCK_ACTION";

	static final String CONFIG_LOCK_STATE = "status";

	static final String LOCK_CONFIG_PROP = "persist.sys.nls.lockconfig";


	//hide virtual buttuon
	public static final String VIRTUAL_HOMEKEY_PROP 	= "persist.sys.nls.homekeystate";
	/**
	 * Public, unlike the other property names here, so it can be read outside this package.
	 */
	public static final String STATUSBAR_PROP 			= "persist.sys.nls.statusbarstate";

	static final String SET_BOOTANIMATION_ACTION = "nlscan.action.SET_BOOTANIMATION";

	static final String SET_WALLPAPER_ACTION = "nlscan.action.SET_WALLPAPER";

	static final String SET_MODULE_ACTION = "nlscan.action.SET_MODULE";

	static final String SET_BOOTLOGO_ACTION = "nlscan.action.SET_BOOTLOGO";

	static final String RUNTIME_PERMISSION_ACTION = "nlscan.action.GrantRuntimePermission";
	/**
	 * Extra key for RUNTIME_PERMISSION_ACTION. Its value is capitalised, and extra keys are
	 * case-sensitive, so it is a different key from DEVICE_PERMISSION_PACKAGE.
	 */
	static final String PACKAGE_NAME = "Package";

	static final String WIFIBAND_ACTION = "nlscan.action.WIFI_BAND";

	static final String NOCLEAN_APP_ACTION = "nlscan.action.NO_CLEAN_APP";

	static final String PACKAGE_EXTRA = "packages";

	static final String DISABLE_CAMERA_ACTION = "nlscan.action.DISABLE_CAMERA";

	static final String DISABLE = "disable";

	static final String CONFIG_DISABLE_CAMERA_ACTIVYTIES = "nlscan.action.ACTIVITIES_DISABLE_CAMERA";

	static final String ACTIVITIES = "activities";

	static final String MULTI_SCREEN_ACTION = "nlscan.action.HISTORY_TASK_MOTION";
	static final String MULTI_SCREEN_VALUE = "ENABLE";

	static final String DEVICE_PERMISSION_ACTION = "nlscan.action.DEVICE_PERMISSION_ACTION";

	static final String DEVICE_PERMISSION_PACKAGE = "package";
	static final String DEVICE_PERMISSION_CLASS = "class";
	static final String DEVICE_PERMISSION = "permission";
	static final String DEVICE_OWNER_NAME = "owner";

	/**
	 * Public action with its keycode and event extra keys, usable from outside the package.
	 */
	public static final String KEYEVENT_ACTION= "nlscan.action.KEY_EVENT_ACTION";
	public static final String KEYCODE_EXTRA = "keycode";
	public static final String KEYEVENT_EXTRA = "event";

	/**
	 * The internal and the public install-result actions are distinct strings. The three extra
	 * keys after INSTALL_RESULT_ACTION are declared for the result broadcast.
	 */
	static final String INSTALL_RESULT_ACTION_INTERNAL = "nlscan.action.INSTALL_RESULT_INTERNAL";

	static final String INSTALL_RESULT_ACTION = "nlscan.action.INSTALL_RESULT";
	static final String RESULT_PACKAGE_EXTRA = "install.result.extra.package";
	static final String RESULT_STATUS_EXTRA = "install.result.extra.status";
	static final String SESSION_ID_EXTRA = "install.result.extra.id";



	static final String ADD_CAMERA_ACTIVITY_ACTION = "nlscan.action.ADD_RECENT_CAMERA_ACTIVITY";

	static final String ENABLE_LOCATION_ACTION = "nlscan.action.ENABLE_LOCATION";

	static final String ENABLE_NETWORK_ACTION = "nlscan.action.ENABLE_NETWORK";

	static final String ENABLE_WIFI_ACTION = "nlscan.action.ENABLE_WIFI";

	/**
	 * Public action with three extra keys whose values share the "extra.action.userdl." prefix.
	 */
	public static final String ACTION_COPY_USERDL_FILE = "nlscan.action.COPY_USERDL_FILE";
	public static final String EXTRA_USERDL_FILE_PATH = "extra.action.userdl.rwfpath";
	public static final String EXTRA_DATA_FILE_PATH = "extra.action.userdl.dfpath";
	public static final String EXTRA_FORM_USERDL = "extra.action.userdl.fromrw";

	//poweroff
	public static final String ACTION_NLS_POWER_OFF = "nlscan.action.POWER_OFF";

	//reboot
	public static final String ACTION_NLS_REBOOT = "nlscan.action.REBOOT";

	/**
	 * Package-private action for hiding apps, with its package-list key declared right after.
	 */
	static final String ACTION_SET_HIDE_APPS = "nlscan.action.HIDE_APPS";
	// pkgs
	static final String EXTRA_PKG_NAMES = "pkgs";

}
