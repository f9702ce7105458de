// Stand-in for the boot-set-tool app's installer service (nlscan.intent.action.INSTALL_SERVICE).
package com.nlscan.bootsettool;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.nlscan.newlandinstaller.IPackageInstallInterface;

import java.io.File;

/**
 * Bound: hands out an IPackageInstallInterface whose install copies the apk, which the caller
 * cannot read (e.g. on /sdcard, which the app sees as its external storage), to /cache/ under
 * its own name; the caller installs that copy.
 */
public class InstallService extends Service {
    private final IPackageInstallInterface.Stub mBinder = new IPackageInstallInterface.Stub() {
        @Override
        public void install(String path, String uid, boolean runAfterFinish) {
            File src = new File(path);
            if (!src.exists() && path.startsWith("/sdcard/")) {
                // the app's own view of /sdcard: its external storage
                src = new File(Environment.getExternalStorageDirectory(), path.substring("/sdcard/".length()));
            }
            FileCopyService.copy(src.getPath(), "/cache/" + src.getName(), false);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
