/*
 * Decides whether a device-owner XML should be applied, with system properties as the state shared
 * between steps. checkOwnerApp scans installed packages against configured names and records the
 * result, either the matches in persist.sys.nls.mdmpkgs or persist.sys.nls.mdmexists for a single
 * name. The getNewlandOwnerFile variants read those properties back and return an existing owner
 * file or throw. A checkOwnerApp call must therefore run before the matching getter, or the getter
 * throws.
 */
package com.newland.nlscan.policy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.newland.nlscan.common.FileUtil;
import com.newland.nlscan.common.GmsUnrecoverableUtil;
import com.newland.nlscan.common.MyLog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DeviceOwnerManager {
    private static final String TAG = DeviceOwnerManager.class.getSimpleName();

    /**
     * Sets persist.sys.nls.mdmexists to true when pkgName is installed; nothing here sets it back
     * to false, so an earlier true stays.
     */
    public static void checkOwnerApp(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName) || context == null) {
            return;
        }
        final PackageManager packageManager = context.getPackageManager();
        final List<PackageInfo> info = packageManager.getInstalledPackages(0);
        if (info == null || info.isEmpty()) {
            return;
        }
        for (final PackageInfo pInfo : info) {
            if (pkgName.equals(pInfo.packageName)) {
                MyLog.d(TAG, pkgName + " has been installed");
                SystemProperties.set("persist.sys.nls.mdmexists", "true");
            }
        }
    }

    public static void checkOwnerApp(Context context) {
        Map<String, Object> map = FileUtil.getCustomXmlConfig();
        if (map == null || map.isEmpty()) {
            return;
        }
        // A non-empty persist.sys.nls.mdmpkgs means an earlier scan found matches, so nothing is
        // recomputed; an empty result is stored as "", so the scan repeats on the next call.
        if (!TextUtils.isEmpty(SystemProperties.get("persist.sys.nls.mdmpkgs", ""))) {
            return;
        }
        MyLog.d(TAG, "checkOwnerApp,persist.sys.nls.mdmpkgs is empty");
        try {
            String pkgString = "";
            // Below API 24 Map.getOrDefault is not used, so pkgString stays empty and no installed
            // package can match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pkgString = map.getOrDefault("nlscan.configinfo.deviceowner", "com.ixnevik.master").toString();
            }
            final PackageManager packageManager = context.getPackageManager();
            final List<PackageInfo> info = packageManager.getInstalledPackages(0);
            final String[] pkgs;
            if (pkgString.contains(";")) {
                pkgs = pkgString.split(";");
            } else {
                pkgs = new String[]{pkgString};
            }
            final List<String> list = Arrays.asList(pkgs);
            final StringBuilder existPkg = new StringBuilder();
            if (info == null || info.isEmpty()) {
                return;
            }
            for (final PackageInfo pInfo : info) {
                if (list.contains(pInfo.packageName)) {
                    existPkg.append(pInfo.packageName);
                    existPkg.append(",");
                }
            }
            // Matches are joined in install-list order with commas, e.g. a and b give "a,b,",
            // trimmed to "a,b", the format the no-argument getNewlandOwnerFile() splits.
            String content = existPkg.toString();
            if (content.endsWith(",")) {
                content = content.substring(0, content.length() - 1);
            }
            SystemProperties.set("persist.sys.nls.mdmpkgs", content);
        } catch (NullPointerException e) {
            MyLog.e(TAG, "get xml config failed");
        }
    }

    /**
     * Returns the owner XML for persist.sys.ownerapp (default com.ixnevik.master), but only if that
     * app is among the recorded installed packages. Looks in /vendor/ first, then under
     * persist.sys.customfilepath. Throws when neither exists.
     */
    public static File getNewlandOwnerFile() throws Exception {
        final String installedPkgs = SystemProperties.get("persist.sys.nls.mdmpkgs", "");
        if (TextUtils.isEmpty(installedPkgs)) {
            throw new Exception("no need to set newland device owner");
        }
        final String app = SystemProperties.get("persist.sys.ownerapp", "com.ixnevik.master");
        final String[] pkgs;
        if (installedPkgs.contains(",")) {
            pkgs = installedPkgs.split(",");
        } else {
            pkgs = new String[]{installedPkgs};
        }
        if (Arrays.asList(pkgs).contains(app)) {
            MyLog.d(TAG, "specified owner app exists");
            // Dots become underscores: com.ixnevik.master gives device_owner_2_com_ixnevik_master.xml.
            File file = new File("/vendor/", "device_owner_2_" + app.replace(".", "_") + ".xml");
            if (file.exists()) {
                return file;
            } else {
                // The property value is concatenated directly before the file name, so it must end
                // with a separator, as the default does.
                file = GmsUnrecoverableUtil.getInstance()
                        .getGmsUnrecoverableFile(SystemProperties.get("persist.sys.customfilepath", "/unrecoverable/") + "device_owner_2_" + app.replace(".", "_") + ".xml");
                if (file.exists()) {
                    return file;
                }
                MyLog.d(TAG, "owner file not_exists,file name = " + file.getAbsolutePath());
            }
        }
        throw new Exception("no need to set newland device owner");
    }

    /**
     * Unlike the no-argument variant, fileName is used as given, and the gate is
     * persist.sys.nls.mdmexists from checkOwnerApp(Context, String); each failed check throws the
     * same exception.
     */
    public static File getNewlandOwnerFile(String fileName) throws Exception {
        boolean exists =SystemProperties.getBoolean("persist.sys.nls.mdmexists", false);
        if (!exists || TextUtils.isEmpty(fileName)) {
            throw new Exception("no need to set newland device owner");
        }

        File file = new File(fileName);
        if (file.exists()) {
            return file;
        } else{
            throw new Exception("no need to set newland device owner");
        }
    }
}
