/*
 * Caches the package names listed, comma-separated, in the system setting "nls_hide_pkgs" and
 * answers whether a package is among them. init rereads the setting only while the refresh flag is
 * set, and HidePackageObserver sets that flag on each change, so calling init before isPkgHided
 * keeps answers current.
 */
package com.newland.nlscan.launcher;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class HidePackageManager {

    private List<String> mHideList;
    /**
     * Starts true so the first init always reads the setting.
     */
    private boolean mRefresh = true;

    private HidePackageManager() {
        ;
    }

    public void setRefresh(boolean refresh) {
        mRefresh = refresh;
    }

    public static HidePackageManager getInstance() {
        return Handle.INSTANCE;
    }

    public HidePackageManager init(Context context) {
        if (!mRefresh) {
            return this;
        }
        String hidePkgs = Settings.System.getString(context.getContentResolver(), "nls_hide_pkgs");
        if (!TextUtils.isEmpty(hidePkgs)) {
            mHideList = Arrays.asList(hidePkgs.split(","));
           
        } else {
            mHideList = null;
        }
        mRefresh = false;
        return this;
    }

    /**
     * Matches whole entries exactly, and entries are not trimmed, so a setting of "a, b" stores "
     * b" and isPkgHided("b") returns false.
     */
    public boolean isPkgHided(String pkgName) {
        return mHideList != null && mHideList.contains(pkgName);
    }

    private static final class Handle {
        private static final HidePackageManager INSTANCE = new HidePackageManager();
    }
}
