/*
 * Wraps one install request in a Runnable so it can run off the calling thread; run forwards the
 * name and path to the service's installApkAsSysApp and only logs a RemoteException.
 */
package com.newland.nlscan.server;

import android.os.RemoteException;

class InstallApkAsSysAppTask implements Runnable {
    final String apkName;
    final String filePath;
    final NLSCustomService service;
    InstallApkAsSysAppTask(NLSCustomService service,String apkName,String filePath){
        this.service = service;
        this.apkName = apkName;
        this.filePath = filePath;
    }
    @Override
    public void run() {
        try {
            service.installApkAsSysApp(apkName,filePath);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
