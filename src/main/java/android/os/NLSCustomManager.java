/*
 * Exposes device-management operations to apps by passing most instance calls to the
 * INLSCustomService held in the service field, plus two static helpers that shut down or reboot
 * through platform APIs. Most forwarders catch any exception, log it and return a fixed fallback
 * instead of throwing, so a caller sees the fallback value rather than an error. setDeviceOwner is
 * the only forwarder that lets RemoteException reach the caller.
 */
package android.os;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

public class NLSCustomManager {
	private static final String TAG = "NLSCustomManager";
	INLSCustomService service;
	Context context;

	public NLSCustomManager(Context context, INLSCustomService service) {
		this.service = service;
	}

	/**
	 * Starts the platform shutdown request activity with the confirm extra set to false, so no
	 * confirmation prompt is requested.
	 */
	public static void powerOff(Context context) {
		Intent intent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
		intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
		context.startActivity(intent);
	}

	/**
	 * PowerManager.reboot throws SecurityException when the caller lacks the REBOOT permission,
	 * and nothing here catches it.
	 */
	public static void reboot(Context context) {
		PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		pManager.reboot("");
	}

	public String getBootapk() {
		try {
			return service.getBootapk();
		} catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException");
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Only logs the text; it makes no service call.
	 */
	public void speak(String s) {
		try {
			Log.e(TAG, "In NLSCustomManage-->speak():" + s);
		} catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException");
			e.printStackTrace();
		}
	}

	/**
	 * Returns the service's status code, or 0 if the call throws; getInstallStatus and
	 * uninstallApk use the same 0 fallback.
	 */
	public int installApk(String apkName, String packageName) {
		try {
			Log.e(TAG, "installApk");
			return service.installApk(apkName, packageName);
		} catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException", e);
			e.printStackTrace();
			return 0;
		}
	}

	public int getInstallStatus() {
		try {
			Log.e(TAG, "installApk");
			return service.getInstallStatus();
		} catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException", e);
			e.printStackTrace();
			return 0;
		}
	}

	public String getUsbMode() {
		try {
			Log.e(TAG, "getUsbMode");
			return service.getUsbMode();
		} catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException", e);
			e.printStackTrace();
			return "";
		}
	}

	public int uninstallApk(String appName) {
		try {
			Log.e(TAG, "uninstallApk");
			return service.uninstallApk(appName);
		} catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException", e);
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Returns null on failure, unlike the empty string from getBootapk and getUsbMode, so callers
	 * must null-check; setNLSSystemSettingsData behaves the same way.
	 */
	public String getNLSSystemSettingsData(String key) {
		try {
			Log.d(TAG, "getNLSSystemSettingsData");
			return service.getNLSSystemSettingsData(key);
		} catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException", e);
			e.printStackTrace();
			return null;
		}

	}

	public String setNLSSystemSettingsData(String json) {
		try {
			Log.d(TAG, "setNLSSystemSettingsData");
			return service.setNLSSystemSettingsData(json);
		} catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException", e);
			e.printStackTrace();
			return null;
		}

	}

	public void uninstallSysApps(String appName) {
		try {
			service.uninstallSysApps(appName);
		} catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException", e);
			e.printStackTrace();
		}
	}

	public boolean setCurrentModule(String module, String attrName, String attrVal, String propName) {
		try {
			return service.setCurrentModule(module, attrName, attrVal, propName);
		} catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException", e);
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean installApkAsSysApp(Map appInfos) {
		try {
			return service.installApkAsSysApp(appInfos);
		} catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Falls back to true when the call throws, the opposite of the other boolean forwarders, which
	 * return false.
	 */
	public boolean isAddrValid(String url) {
		try {
			return service.isAddrValid(url);
		} catch (Exception e) {
			Log.e(TAG, "In NLSCustomManage-->E:RemoteException", e);
			return true;
		}
	}

	/**
	 * A null service is logged and yields false; the && short-circuit calls the service only when
	 * it is non-null, and any RemoteException propagates.
	 */
	public boolean setDeviceOwner(String packageName, String componentName) throws RemoteException{
		if(service==null){
			Log.e(TAG, "setDeviceOwner,service is null");
		}
		return service!=null&&service.setDeviceOwner(packageName, componentName);
	}
}
