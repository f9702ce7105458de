/*
 * Checks the hidden-package pair. HidePackageObserver watches the nls_hide_pkgs system setting and
 * calls its refresh callback on each change while registered. HidePackageManager rereads the
 * comma-separated list only when its refresh flag is set, which the observer does on a change, so
 * init before the observer runs still returns the old list.
 */
package com.newland.nlscan.launcher;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HidePackageTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // The singletons outlive the test, so the observer is dropped, refresh is forced on and
        // the cached list is cleared for the next test.
        HidePackageObserver.getInstance().unregister();
        HidePackageManager.getInstance().setRefresh(true);
        Field list = HidePackageManager.class.getDeclaredField("mHideList");
        list.setAccessible(true);
        list.set(HidePackageManager.getInstance(), null);
    }

    private void putHidden(String value) {
        Settings.System.putString(app.getContentResolver(), "nls_hide_pkgs", value);
        // Idling lets the content observer run, calling the callback and marking the list for
        // refresh before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherRefreshesOnHiddenPackagesChange() {
        int[] refreshes = {0};
        HidePackageObserver.getInstance().register(app, () -> refreshes[0]++);
        putHidden("com.example.a,com.example.b");
        assertEquals(1, refreshes[0]);
        assertTrue(HidePackageManager.getInstance().init(app).isPkgHided("com.example.b"));
        assertFalse(HidePackageManager.getInstance().isPkgHided("com.example.c"));

        // read again only after a change
        Settings.System.putString(app.getContentResolver(), "nls_hide_pkgs", "com.example.c");
        // Without idling, the observer has not run yet, so init keeps the old list and c still
        // reads as not hidden.
        assertFalse(HidePackageManager.getInstance().init(app).isPkgHided("com.example.c"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, refreshes[0]);
        assertTrue(HidePackageManager.getInstance().init(app).isPkgHided("com.example.c"));

        HidePackageObserver.getInstance().unregister();
        putHidden("com.example.d");
        // Once unregistered, a change no longer reaches the callback, so the count stays at 2.
        assertEquals(2, refreshes[0]);

        // registering again brings the callback back
        HidePackageObserver.getInstance().register(app, () -> refreshes[0]++);
        putHidden("com.example.e");
        assertEquals(3, refreshes[0]);
    }

    @Test
    public void clearedSettingUnhidesAfterRefresh() {
        // A null callback is accepted, and the observer still marks the list for refresh.
        HidePackageObserver.getInstance().register(app, null);
        putHidden("com.example.a");
        assertTrue(HidePackageManager.getInstance().init(app).isPkgHided("com.example.a"));
        putHidden(null);
        // A deleted setting empties the hidden list rather than keeping the last one.
        assertFalse(HidePackageManager.getInstance().init(app).isPkgHided("com.example.a"));
    }
}
