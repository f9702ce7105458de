// Stand-in for the host's package manager service behind AppGlobals.getPackageManager() (activity look-ups).
package com.newland.nlscan.host;

import android.content.ComponentName;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the host's package manager service behind AppGlobals.getPackageManager(): an
 * activity is looked up (getActivityInfo) in the application's package manager, which Robolectric's
 * own IPackageManager proxy does not answer; every other call goes to that proxy.
 */
@Implements(className = "android.app.ActivityThread", isInAndroidSdk = false)
public class ShadowNLSActivityThread extends ShadowActivityThread {

    @Implementation
    public static IPackageManager getPackageManager() {
        final Object base = ShadowActivityThread.getPackageManager();
        return (IPackageManager) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[] {IPackageManager.class}, (proxy, method, args) -> {
                    if ("getActivityInfo".equals(method.getName())) {
                        try {
                            // The user id in args[2] is ignored, and the answer comes from the
                            // app's own PackageManager, unlike the platform's IPackageManager,
                            // which looks the activity up for that user.
                            return RuntimeEnvironment.getApplication().getPackageManager()
                                    .getActivityInfo((ComponentName) args[0], ((Number) args[1]).intValue());
                        } catch (PackageManager.NameNotFoundException e) {
                            return null;
                        }
                    }
                    try {
                        return method.invoke(base, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
