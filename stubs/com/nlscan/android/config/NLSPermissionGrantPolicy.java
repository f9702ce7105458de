// Stand-in for the system's runtime-permission policy that grants every permission of its default packages.
package com.nlscan.android.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.HashSet;
import java.util.Set;

public class NLSPermissionGrantPolicy {
    private static final Set<String> sDefaultGrantPackages = new HashSet<>();

    /** The packages whose permissions are granted by default (the live set). */
    public static Set<String> getDefaultGrantPackages() {
        return sDefaultGrantPackages;
    }

    /** Grants every permission the package requests; false when it is not installed. */
    public static boolean grantPackageAllPermission(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (info.requestedPermissions != null) {
            for (String permission : info.requestedPermissions) {
                pm.grantRuntimePermission(packageName, permission, Process.myUserHandle());
            }
        }
        return true;
    }

    public static void grantAllDefaultPkgPermissions(Context context) {
        for (String packageName : sDefaultGrantPackages) {
            grantPackageAllPermission(context, packageName);
        }
    }
}
