/*
 * Keeps one NLScanCallbackProxy for each key in a static HashMap, keyed by the toString of the
 * InputMethodManager or ViewRootImpl passed in; both overloads share the map. Each call finds or
 * creates the proxy for its key and forwards the registration to it. On unregistration the entry
 * is then removed, so the next call with the same key builds a fresh proxy.
 */
package com.newland.nlscan;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.newland.nlscan.common.MyLog;
import com.newland.nlscan.util.NLScanCallbackProxy;

import java.util.HashMap;
import java.util.Map;

public class NLScanCallbackManager {

	private static final String TAG = "NLScanCallbackManager";
	
	/**
	 * Keys are obj.toString(), so two objects with the same string form share one proxy, and a
	 * null obj throws NullPointerException.
	 */
	private static Map<String, NLScanCallbackProxy> callBackMap = new HashMap<String, NLScanCallbackProxy>();

    
	/**
	 * Both branches run the same find-or-create steps. When regis is false, the proxy, even one
	 * just created, receives the unregister call before its entry is dropped.
	 */
	@SuppressLint("NewApi")
	public static void registerScanCallback(InputMethodManager obj, boolean regis,
                                            InputConnection mConn, View nextServedView, Handler h) {
        NLScanCallbackProxy callBack = null;
        if (regis) {
            if (callBackMap != null) {
                MyLog.d(TAG, "autofill registerScanCallback,regis:" + regis + " , obj:" + obj);
                if (!callBackMap.containsKey(obj.toString())) {
                    callBack = new NLScanCallbackProxy();
                    callBackMap.put(obj.toString(), callBack);
                } else {
                    // Map.getOrDefault needs API 24 (N), so older releases use a plain get; both
                    // return null for a key mapped to null.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        callBack = callBackMap.get(obj.toString());
                    } else {
                        callBack = callBackMap.getOrDefault(obj.toString(), null);
                    }
                    // A key may be present with a null value; such an entry gets a fresh proxy.
                    // Below N this is done with remove and put, because Map.replace also needs API
                    // 24.
                    if (callBack == null) {
                        callBack = new NLScanCallbackProxy();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            callBackMap.remove(obj.toString());
                            callBackMap.put(obj.toString(), callBack);
                        } else {
                            callBackMap.replace(obj.toString(), callBack);
                        }
                    }
                }
                callBack.registerScanCallback(obj, regis, mConn, nextServedView, h);
                if (!regis) {
                    callBackMap.remove(obj.toString());
                    callBack = null;
                }
            }
        } else {
            if (callBackMap != null) {
                MyLog.d(TAG, "autofill registerScanCallback,regis:" + regis + " , obj:" + obj);
                if (!callBackMap.containsKey(obj.toString())) {
                    callBack = new NLScanCallbackProxy();
                    callBackMap.put(obj.toString(), callBack);
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        callBack = callBackMap.get(obj.toString());
                    } else {
                        callBack = callBackMap.getOrDefault(obj.toString(), null);
                    }
                    if (callBack == null) {
                        callBack = new NLScanCallbackProxy();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            callBackMap.remove(obj.toString());
                            callBackMap.put(obj.toString(), callBack);
                        } else {
                            callBackMap.replace(obj.toString(), callBack);
                        }
                    }
                }

                callBack.registerScanCallback(obj, regis, mConn, nextServedView, h);
                // The unregister is forwarded before removal, so the proxy sees it before the map
                // lets it go.
                if (!regis) {
                    callBackMap.remove(obj.toString());
                    callBack = null;
                }
            }

        }
    }

	/**
	 * Same find-or-create flow for a ViewRootImpl key, forwarding to the proxy's (regis, h, obj)
	 * overload. The log line includes the current map size.
	 */
	@SuppressLint("NewApi")
	public static void registerScanCallback(boolean regis,Handler h, ViewRootImpl obj) {
		NLScanCallbackProxy callBack = null;
		if(callBackMap!=null) {
			MyLog.d(TAG,"emulate registerScanCallback,regis:"+regis+" , obj:"+obj+",mapsize:"+callBackMap.size());
			if (!callBackMap.containsKey(obj.toString())) {
				callBack = new NLScanCallbackProxy();
				callBackMap.put(obj.toString(), callBack);
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
					callBack = callBackMap.get(obj.toString());
				}else {
					callBack = callBackMap.getOrDefault(obj.toString(), null);
				}
				if(callBack == null) {
					callBack = new NLScanCallbackProxy();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
						callBackMap.remove(obj.toString());
						callBackMap.put(obj.toString(), callBack);
					}else {
						callBackMap.replace(obj.toString(),callBack);
					}
				}
			}
		
		callBack.registerScanCallback(regis,h, obj);
		if(!regis) {
			callBackMap.remove(obj.toString());
			callBack = null;
		}
		
		}
		
	}
	
    
}
