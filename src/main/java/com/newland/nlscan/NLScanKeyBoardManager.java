/*
 * Static entry points that create one helper of each kind on first use and forward to it. Later
 * calls reuse it, so for KeyBoardUtil the phoneWindow, context and handler from the first call are
 * kept and later ones are ignored. Two Settings.System integer flags are also read and written
 * here.
 */
package com.newland.nlscan;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;

import com.newland.nlscan.systemui.KeyboardIconManager;
import com.newland.nlscan.util.ButtonLightUtil;
import com.newland.nlscan.util.KeyBoardUtil;
import com.newland.nlscan.util.SettingDBUtil;

public class NLScanKeyBoardManager {
	
	private static KeyBoardUtil keyBoardUtil = null;
	private static ButtonLightUtil bLightUtil = null;
	private static KeyboardIconManager iconManager = null;
	private static SettingDBUtil dbUtil = null;
	
	/**
	 * Whichever of processPhysicalKeys, detectAppSwitch or interceptHomeKey runs first builds the
	 * shared KeyBoardUtil.
	 */
	public static int processPhysicalKeys(Object phoneWindow, Context context, Handler mHandler, KeyEvent event){
		if(keyBoardUtil == null){
			keyBoardUtil = new KeyBoardUtil(phoneWindow, context, mHandler);
		}
		return keyBoardUtil.processPhyscialKey(event);
	}
	
	public static int detectAppSwitch(Object phoneWindow, Context context, Handler mHandler, KeyEvent event){
		if(keyBoardUtil == null){
			keyBoardUtil = new KeyBoardUtil(phoneWindow, context, mHandler);
		}
		return keyBoardUtil.appSwitch(event);
	}
	
	public static Intent interceptHomeKey(Object phoneWindow,Context context,
			Handler mHandler, Intent overviewIntent) throws Exception{
		if(keyBoardUtil == null){
			keyBoardUtil = new KeyBoardUtil(phoneWindow, context, mHandler);
		}
		return keyBoardUtil.interceptHomeKey(overviewIntent);
	}
	
	/**
	 * The helper keeps its first context and class loader, but the current context is still passed
	 * to each enableButtonLight call.
	 */
	public static void enableButtonLight(Context context, Handler mHandler, ClassLoader classLoader, KeyEvent event){
		if(bLightUtil == null){
			bLightUtil = new ButtonLightUtil(context, mHandler,classLoader);
		}
		bLightUtil.enableButtonLight(event, context);
	}
	
	public static void addKeyboardIconManager(Object iconController, Context context, Handler mHandler){
		if(iconManager == null){
			iconManager = new KeyboardIconManager();
		}
		iconManager.addKeyboardIconManager(iconController, context, mHandler);
	}

	public static void loadSettings(Object dbHelper, SQLiteStatement stmt){
		if(dbUtil == null){
			dbUtil = new SettingDBUtil();
		}
		dbUtil.loadExtraSettings(dbHelper, stmt);
	}

	/**
	 * switch_recents defaults to 1 when unset, so recents show unless the value is exactly 0. A
	 * null context also yields true.
	 */
	public static boolean canShowRecents(Context context){
		if (context != null){
			int enable = Settings.System.getInt(context.getContentResolver(), "switch_recents", 1);
			if (0 == enable){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Defaults to 1, and only the value 1 reads as true, so a stored 2 reads as false;
	 * canShowRecents treats only 0 as off.
	 */
	public static boolean getPhysicalKeys(Context context){
		return 1 == Settings.System.getInt(context.getContentResolver(), "physicalkey_enable", 1);
	}

	/**
	 * Stores 1 or 0, so getPhysicalKeys reads back the same boolean.
	 */
	public static void setPhysicalKeys(Context context, boolean bPhykeys){
		Settings.System.putInt(context.getContentResolver(), "physicalkey_enable", bPhykeys ? 1 : 0);
	}
}
