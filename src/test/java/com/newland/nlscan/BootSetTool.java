/*
 * Makes the boot-set-tool app's file-copy and installer services bindable inside a Robolectric
 * test. For each service, serve registers the component and an action filter with the shadow
 * package manager, builds and creates the real service, and has the shadow application return that
 * service's binder for a bindService call with the matching intent. install must run before the
 * code under test binds.
 */
package com.newland.nlscan;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nlscan.bootsettool.FileCopyService;
import com.nlscan.bootsettool.InstallService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper, the host's part: the boot-set-tool app installed, as on a device. The package
 * manager resolves its services and bindService hands out their binders.
 */
public final class BootSetTool {
    public static final String PACKAGE = "com.nlscan.bootsettool";

    private BootSetTool() {
    }

    /** Installs the file-copy and installer services of the boot-set-tool app for the context. */
    public static void install(Context context) {
        serve(context, "nlscan.intent.action.COPY_SDFILE_SERVICE", FileCopyService.class);
        serve(context, "nlscan.intent.action.INSTALL_SERVICE", InstallService.class);
    }

    private static void serve(Context context, String action, Class<? extends Service> cls) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // The component sits under PACKAGE with the service's own class name, so the action filter
        // resolves to the class that is built below.
        ComponentName component = new ComponentName(PACKAGE, cls.getName());
        pm.addServiceIfNotPresent(component);
        pm.addIntentFilterForService(component, new IntentFilter(action));
        // A bind request is matched against this action-and-package intent, so it must carry the
        // same action and package that the caller binds with.
        Intent intent = new Intent(action).setPackage(PACKAGE);
        // create() runs onCreate before onBind is asked for the binder, in the same order as on a
        // device.
        Service service = Robolectric.buildService(cls, intent).create().get();
        shadowOf((Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
    }
}
