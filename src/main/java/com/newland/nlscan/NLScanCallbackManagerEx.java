/*
 * Offers two registration paths. The InputMethodManager path ignores the map and uses one static
 * NLScanCallbackProxyEx with a registered flag. At registration it fetches the current input
 * connection wrapper from bcr_service. The ViewRootImpl path keeps one proxy per toString key, as
 * NLScanCallbackManager does. registerInputConnection keeps an IME wrapper and pushes it to
 * bcr_service. Every service call looks the binder up again through getBCRService and invokes
 * methods by reflection.
 */
package com.newland.nlscan;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ServiceManager;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.newland.nlscan.common.MyLog;
import com.newland.nlscan.util.NLScanCallbackProxyEx;
import com.nlscan.android.inputmethod.INLSInputConnectionWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class NLScanCallbackManagerEx {
	
	private static final String TAG = "NLScanCallbackManagerEx";

	private static Map<String, NLScanCallbackProxyEx> callBackMap = new HashMap<String, NLScanCallbackProxyEx>();

	/**
	 * The flag makes the calls idempotent. Repeated registers while registered do nothing, and an
	 * unregister runs only after a register, using the wrapper stored at registration. The flag is
	 * global rather than per obj. For example, register(A) then register(B) forwards only A, and a
	 * later unregister(B) forwards B with A's stored wrapper.
	 */
	@SuppressLint("NewApi")
	public static void registerScanCallback(InputMethodManager obj, boolean regis, View nextServedView, 
			Handler h) {
		MyLog.d(TAG,"registerScanCallback view:"+nextServedView + ",regis:"+regis);
		if (regis && !mImmRegistered) {
			MyLog.d(TAG, "autofill registerScanCallback for " + obj);
			// If bcr_service is unavailable or the call fails, this is null, and null is what the
			// proxy receives.
			mInputConnectionWrapper = (INLSInputConnectionWrapper)getNLSInputConnectionWrapper();
			mProxyEx.registerScanCallback(obj, true, mInputConnectionWrapper, nextServedView, h);
			mImmRegistered = true;
		} 
		if(!regis && mImmRegistered){
			MyLog.d(TAG, "autofill unregisterScanCallback for " + obj);
			mProxyEx.registerScanCallback(obj, false, mInputConnectionWrapper, nextServedView, h);
			mImmRegistered = false;
		}

	}
	
	/**
	 * Same per-key find-or-create flow as NLScanCallbackManager, but with NLScanCallbackProxyEx
	 * entries in this class's own map.
	 */
	@SuppressLint("NewApi")
	public static void registerScanCallback(boolean regis,Handler h, ViewRootImpl obj) {
		MyLog.d(TAG,"registerScanCallback " + obj);
		NLScanCallbackProxyEx callBack = null;
		if(callBackMap!=null) {
			MyLog.d(TAG,"emulate registerScanCallback,regis:"+regis+" , obj:"+obj+",mapsize :"+callBackMap.size());
			if (!callBackMap.containsKey(obj.toString())) {
				callBack = new NLScanCallbackProxyEx();
				callBackMap.put(obj.toString(), callBack);
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
					callBack = callBackMap.get(obj.toString());
				}else {
					callBack = callBackMap.getOrDefault(obj.toString(), null);
				}
				if(callBack == null) {
					callBack = new NLScanCallbackProxyEx();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
						callBackMap.remove(obj.toString());
						callBackMap.put(obj.toString(), callBack);
					}else {
						callBackMap.replace(obj.toString(),callBack);
					}
				}
			}
		
		callBack.registerScanCallback(regis,h, obj);
		// Dropping the entry makes the next register for this key create a new proxy.
		if(!regis) {
			callBack = null;
			callBackMap.remove(obj.toString());
		}
		
		}
		
	}
	
	private static final String BCR_SERVICE = "bcr_service";
	/**
	 * Global across all InputMethodManager instances; set only after the proxy call returns
	 * without throwing.
	 */
	private static boolean mImmRegistered = false;
	private static NLScanCallbackProxyEx mProxyEx = new NLScanCallbackProxyEx();
	/**
	 * Fetched at registration and reused unchanged for the matching unregistration.
	 */
	private static INLSInputConnectionWrapper mInputConnectionWrapper;
	/**
	 * Built or updated only by registerInputConnection, separately from mInputConnectionWrapper.
	 */
	private static INLSInputConnectionWrapper mIMEConnectionWrapper;
	
	/**
	 * The IME wrapper is reused while its binder answers a ping, with only its InputConnection
	 * swapped. A dead wrapper is rebuilt by class name. Either way it is then pushed to
	 * bcr_service. Any failure is printed, not thrown.
	 */
	public static void registerInputConnection(InputConnection inputConnection) {
		try {
			MyLog.d(TAG, "registerInputConnection: " + inputConnection);

			// Only logs; the next check decides between reuse and rebuilding.
			if (mIMEConnectionWrapper != null && !mIMEConnectionWrapper.asBinder().pingBinder()) {
				MyLog.e(TAG, "mIMEConnectionWrapper not alive");
			}

			if (mIMEConnectionWrapper != null && mIMEConnectionWrapper.asBinder().pingBinder()) {
				// Requires setInputConnection to be declared on the wrapper's runtime class
				// itself, since getDeclaredMethod skips inherited methods.
				Method method = mIMEConnectionWrapper.getClass().getDeclaredMethod("setInputConnection", InputConnection.class);
				method.invoke(mIMEConnectionWrapper, inputConnection);

			} else {
				MyLog.d(TAG, "make new wrapper");
				// The class must have a public constructor taking an InputConnection.
				Class<?> clz = Class.forName("com.nlscan.android.inputmethod.NLSInputConnectionWrapper");
				Constructor constructor = clz.getConstructor(InputConnection.class);
				mIMEConnectionWrapper = (INLSInputConnectionWrapper) constructor.newInstance(inputConnection);
			}
			// Runs for both reused and newly built wrappers, so bcr_service always gets the latest
			// one.
			setCurInputConnectionWrapper(mIMEConnectionWrapper);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the service lookup returns null. Reflection failures are printed, not
	 * thrown.
	 */
	public static void setCurInputConnectionWrapper(INLSInputConnectionWrapper wrapper){
		Object bcrService = getBCRService();
		if(bcrService == null){
			 return;
		}
		try {
            MyLog.d(TAG, "setCurInputConnectionWrapper: " + wrapper);
		    Method method = bcrService.getClass().getDeclaredMethod("setCurInputConnection", INLSInputConnectionWrapper.class);
			method.invoke(bcrService, wrapper);
		}catch(Exception e){
			e .printStackTrace();
		}
	}

	/**
	 * Returns null when the service is missing or any reflective step fails.
	 */
	private static String getDefaultInputMethodName(){
		Object bcrService = getBCRService();
		if(bcrService == null){
			
			return null;
		}
		try{
		    Method method = bcrService.getClass().getDeclaredMethod("getCurrentInputMethod");
			String curIme = (String)method.invoke(bcrService);
            MyLog.d(TAG, "getDefaultInputMethodName: " + curIme);
			return curIme;
		}catch(Exception e){
            e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Looked up on every call, not cached. asInterface is static, so the receiver passed to invoke
	 * is ignored. Any exception is printed and null is returned.
	 */
	private static Object getBCRService(){
		try{
			IBinder b = ServiceManager.getService(BCR_SERVICE);
			Class<?> stub = Class.forName("com.android.server.bcr.IBCRService$Stub");
			Method asInterfaceMethod = stub.getDeclaredMethod("asInterface", IBinder.class);
			return asInterfaceMethod.invoke(stub, b);
		}catch(Exception e){
            e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the raw reflective result; callers cast it to INLSInputConnectionWrapper.
	 */
	public static Object getNLSInputConnectionWrapper(){
		Object bcrService = getBCRService();
		if(bcrService == null){
			return null;
		}
		try{
			Method method = bcrService.getClass().getDeclaredMethod("getCurInputConnection");
			return method.invoke(bcrService);
		}catch(Exception e){
            e.printStackTrace();
		}
		return null;
	}
}
