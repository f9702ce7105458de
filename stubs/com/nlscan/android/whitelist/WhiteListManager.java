// Stand-in for the system's app-install white-list manager (check mode 2000: white list only, 3000: no check).
package com.nlscan.android.whitelist;

import java.util.HashSet;
import java.util.Set;

public class WhiteListManager {
    private static final int MODE_WHITE_LIST = 2000;
    private static final int MODE_NO_CHECK = 3000;

    private static WhiteListManager sInstance;

    /** The APK paths that may be installed in white-list mode. */
    public final Set<String> whiteList = new HashSet<>();
    private int mCheckMode = MODE_NO_CHECK;

    public static synchronized WhiteListManager getInstance() {
        if (sInstance == null) {
            sInstance = new WhiteListManager();
        }
        return sInstance;
    }

    public void setCheckMode(int mode) {
        mCheckMode = mode;
    }

    public boolean checkAppInstallable(String path) {
        return mCheckMode != MODE_WHITE_LIST || whiteList.contains(path);
    }
}
