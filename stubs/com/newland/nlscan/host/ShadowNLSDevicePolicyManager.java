// Stand-in for the host's device-policy service behind the hidden setActiveAdmin / setDeviceOwner.
package com.newland.nlscan.host;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * Stand-in for the host's DevicePolicyManagerService behind the hidden setActiveAdmin and
 * setDeviceOwner(ComponentName, int) (Robolectric leaves them empty): the admin and the owner
 * are kept where isAdminActive and isDeviceOwnerApp read them.
 */
@Implements(value = DevicePolicyManager.class, isInAndroidSdk = false)
public class ShadowNLSDevicePolicyManager extends ShadowDevicePolicyManager {
    /**
     * Here refreshing, and below userId, are ignored, unlike the platform's device-policy service,
     * which uses both.
     */
    @Implementation
    protected void setActiveAdmin(ComponentName admin, boolean refreshing) {
        setActiveAdmin(admin);
    }

    @Implementation
    protected boolean setDeviceOwner(ComponentName who, int userId) {
        return setDeviceOwner(who);
    }
}
