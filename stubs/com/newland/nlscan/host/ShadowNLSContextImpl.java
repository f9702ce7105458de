// Stand-in for the framework's SystemServiceRegistry entry of "nlscustomservice".
package com.newland.nlscan.host;

import android.os.INLSCustomService;
import android.os.NLSCustomManager;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import android.content.Context;

/**
 * Stand-in for the framework's SystemServiceRegistry entry of "nlscustomservice": a context
 * hands out an NLSCustomManager over the binder that ServiceManager holds under that name.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowNLSContextImpl extends ShadowContextImpl {
    @RealObject
    private Context realContext;

    @Override
    @Implementation
    protected Object getSystemService(String name) {
        if ("nlscustomservice".equals(name)) {
            return new NLSCustomManager(realContext,
                    INLSCustomService.Stub.asInterface(ServiceManager.getService("nlscustomservice")));
        }
        return super.getSystemService(name);
    }
}
