/*
 * Builds two binder services by reflection from class names, through the given ClassLoader or the
 * default one. It registers them with ServiceManager under fixed names and later calls their
 * systemReady by reflection. Instances are cached in static fields, so repeating the add registers
 * the same object again instead of constructing a new one. addNLScanServices must run before
 * postNLScanReady or startNLSCustomService; otherwise the field is null and they return false
 * without doing anything.
 */
package com.newland.nlscan;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import com.newland.nlscan.common.MyLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class NLScanServiceUtil {
	private static final String TAG = "NLScanServiceUtil";
	private static IBinder mBCRService = null;
	private static IBinder mNLSCustomService = null;
	
	/**
	 * Readies only the BCR service; the custom service needs its own startNLSCustomService call.
	 */
	public static void postNLScanReady(){
		startBCRService();
	}
	
    public static void addNLScanServices(Context context, ClassLoader classLoader){
    	addBCRService(context, classLoader);
    	addNLSCustomService(context,classLoader);
	}
	
    /**
     * systemReady must be declared on the service's runtime class. Any failure is logged and false
     * returned.
     */
    public static boolean startNLSCustomService() {
		if (mNLSCustomService != null) {
			try {
				Method systemReady = mNLSCustomService.getClass().getDeclaredMethod("systemReady");
				systemReady.invoke(mNLSCustomService);
				return true;
			} catch (Exception e) {
				MyLog.e(TAG, "call nlsService systemReady falied " + e.getMessage());
				e.printStackTrace();
				MyLog.i(TAG, "NLSCustomService Service system ready !");
				return false;
			}
		}
		return false;
	}
    
	private static boolean startBCRService(){
		if(mBCRService != null){
			try {
				Method systemReady = mBCRService.getClass().getDeclaredMethod("systemReady");
				systemReady.invoke(mBCRService);
				MyLog.i(TAG, "BCR Service system ready !");
				return true;
			}catch(Exception e){
				MyLog.e(TAG, "call bcrService systemReady falied " + e.getMessage());
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Catching Throwable lets class-loading errors as well as exceptions go to reportWtf instead
	 * of escaping. The class needs a declared constructor taking a Context.
	 */
	private static void addBCRService(Context context, ClassLoader classLoader){
		if (mBCRService == null) {
			try {
				MyLog.i(TAG, "BCR Service");
				Class<?> clz = null;
				if (classLoader != null) {
					MyLog.d(TAG, "add BCRService with specifiled classloader");
					clz = Class.forName("com.android.server.bcr.BCRService", true, classLoader);
				} else {
					MyLog.d(TAG, "add BCRService without specifiled classloader");
					clz = Class.forName("com.android.server.bcr.BCRService");
				}
				Constructor<?> constructor = clz.getDeclaredConstructor(Context.class);
				mBCRService = (IBinder) constructor.newInstance(context);

			} catch (Throwable e) {
				reportWtf("Adding BCRService failed .", e);
			}
		}
		// Runs on every call whenever an instance exists, including a cached one.
		if (mBCRService != null) {
			ServiceManager.addService("bcr_service", mBCRService);
			MyLog.i(TAG, "BCR Service add end : " + mBCRService);
		}
	}

	/**
	 * Unlike addBCRService, only Exception is caught here, so Errors thrown while loading the
	 * class propagate.
	 */
	private static void addNLSCustomService(Context context, ClassLoader classLoader) {
		if (mNLSCustomService == null) {
			try {
				MyLog.i(TAG, "NLSCustomService add..");
				Class<?> clz = null;
				if (classLoader == null) {
					clz = Class.forName("com.newland.nlscan.server.NLSCustomService");
				} else {
					clz = Class.forName("com.newland.nlscan.server.NLSCustomService", true, classLoader);
				}
				Constructor<?> constructor = clz.getDeclaredConstructor(Context.class);
				mNLSCustomService = (IBinder) constructor.newInstance(context);

			} catch (Exception e) {
				e.printStackTrace();
				MyLog.e(TAG, "NLSCustomService add err=" + e.getMessage());
			}
		}
		if (mNLSCustomService != null) {
			ServiceManager.addService("nlscustomservice", mNLSCustomService);
			MyLog.i(TAG, "NLSCustomService Service add end : " + mNLSCustomService);
		}
	}

	/**
	 * Writes a separator at warn level, then reports the throwable through Log.wtf with a BOOT
	 * FAILURE prefix.
	 */
	private static void reportWtf(String msg, Throwable e) {
		MyLog.w(TAG, "***********************************************");
		Log.wtf(TAG, "BOOT FAILURE " + msg, e);
	}
}
