/*
 * Wires storage into the environment, starts the whole service set with Start.services, then
 * changes Settings values or sends broadcasts and idles the main looper so observers and receivers
 * react before each assertion. The Binder registered under the service name "mount" answers
 * IStorageManager transactions: it returns one public volume for getVolumes and records every
 * mount or unmount into mounts, which the SD-card test reads and clears between steps.
 * MyLog.DEBUG_TAG is captured when the instance is built and restored after each test, because one
 * test switches it through a setting.
 */
package com.newland.nlscan.server;

import android.app.Application;
import android.app.StatusBarManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.storage.IStorageManager;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.provider.Settings;

import com.newland.nlscan.Start;
import com.newland.nlscan.common.MyLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ValueChangeContentObserverTest {
    private Application app;
    private ContentResolver cr;
    /**
     * Read at construction, before any test changes it, so tearDown can put the shared static
     * back.
     */
    private final boolean debug = MyLog.DEBUG_TAG;
    /** The mount and unmount calls that reached the host's storage service, with the volume id. */
    private final List<String> mounts = new ArrayList<>();

    /** The host's storage service ("mount"): one volume, SD1 at /storage/SD1; records mount/unmount. */
    private final Binder storage = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface consumes the interface token written first, so the parcel's next
            // read is the call's first argument, the volume id read for mount and unmount.
            data.enforceInterface(IStorageManager.Stub.DESCRIPTOR);
            // Transactions are dispatched by method name rather than by raw code, so the match
            // does not depend on the code number assigned to each method.
            String name = IStorageManager.Stub.getDefaultTransactionName(code);
            if ("getVolumes".equals(name)) {
                VolumeInfo vol = new VolumeInfo("SD1", VolumeInfo.TYPE_PUBLIC, null, null);
                vol.path = "/storage/SD1";
                // The reply follows the AIDL layout: the no-exception marker first, then the typed
                // VolumeInfo array as the return value.
                reply.writeNoException();
                reply.writeTypedArray(new VolumeInfo[] {vol}, 0);
            } else {
                if ("mount".equals(name) || "unmount".equals(name)) mounts.add(name + " " + data.readString());
                reply.writeNoException();
            }
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        StorageManager sm = app.getSystemService(StorageManager.class);
        // The removable SD1 volume has the same id and path as the VolumeInfo the Binder returns,
        // so both storage views agree on SD1 beside the primary emulated volume.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("emulated", Environment.getExternalStorageDirectory(),
                "Internal", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("SD1", new File("/storage/SD1"),
                "SD card", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // The service must be registered before Start.services, because the mount applied at start
        // already goes through it, as the first SD assertion shows.
        ServiceManager.addService("mount", storage);
        Start.services(app);
    }

    @After
    public void tearDown() {
        MyLog.DEBUG_TAG = debug;
    }

    /**
     * Broadcasts and observer callbacks are posted to the main looper; nothing reacts until this
     * runs them.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sdEnableMountsAndUnmountsTheSecondaryVolume() {
        assertTrue(mounts.contains("mount SD1")); // applied at start, a missing sd_enable counts as 1
        mounts.clear();
        Settings.System.putInt(cr, "sd_enable", 0);
        idle();
        assertTrue(mounts.contains("unmount SD1"));
        assertFalse(mounts.contains("mount SD1"));
        mounts.clear();
        app.sendBroadcast(new Intent("nlscan.action.SD_ENABLE").putExtra("ENABLE", true));
        idle();
        // Only a count above one and the absence of an unmount are required, so the exact order
        // and number of mount calls may vary.
        assertTrue(mounts.size() > 1); // the command, then the observer on the stored value
        assertFalse(mounts.contains("unmount SD1"));
    }

    @Test
    public void statusBarExpandFollowsTheSwitch() {
        StatusBarManager bar = app.getSystemService(StatusBarManager.class);
        // Expansion starts allowed; a broadcast with ENABLE false disables it, and writing 1 to
        // statusbar_switch_state re-enables it, so the broadcast and the setting drive the same
        // flag.
        assertEquals(StatusBarManager.DISABLE_NONE, ((ShadowStatusBarManager) Shadow.extract(bar)).getDisableFlags());
        app.sendBroadcast(new Intent("nlscan.action.STATUSBAR_SWITCH_STATE").putExtra("ENABLE", false));
        idle();
        assertEquals(StatusBarManager.DISABLE_EXPAND, ((ShadowStatusBarManager) Shadow.extract(bar)).getDisableFlags());
        Settings.System.putInt(cr, "statusbar_switch_state", 1);
        idle();
        assertEquals(StatusBarManager.DISABLE_NONE, ((ShadowStatusBarManager) Shadow.extract(bar)).getDisableFlags());
    }

    @Test
    public void bootjarLogStateSwitchesDebugLogging() {
        // The value is parsed as text: "yes" turns debug logging on and "false" turns it off.
        // Whatever "1" does, an empty string afterwards must leave logging off.
        Settings.System.putString(cr, "bootjar_log_state", "yes");
        idle();
        assertTrue(MyLog.DEBUG_TAG);
        Settings.System.putString(cr, "bootjar_log_state", "false");
        idle();
        assertFalse(MyLog.DEBUG_TAG);
        Settings.System.putString(cr, "bootjar_log_state", "1");
        idle();
        Settings.System.putString(cr, "bootjar_log_state", "");
        idle();
        assertFalse(MyLog.DEBUG_TAG);
    }

    @Test
    public void adbIsKeptOffWhileNlsAdbIsOff() {
        // While nls_adb_enable is unset, enabling ADB is left alone. Once it is 0, a later write
        // of 1 to adb_enabled is reverted to 0 by the time the looper idles.
        Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1);
        idle();
        assertEquals(1, Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, -1));
        Settings.System.putInt(cr, "nls_adb_enable", 0);
        Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 0);
        idle();
        Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1);
        idle();
        assertEquals(0, Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, -1));
    }

    @Test
    public void shutdownResetsInputMode() {
        // Both ACTION_SHUTDOWN and ACTION_REBOOT must reset input_mode from 3 to 0; the second
        // round writes 3 without idling first, so the reset there comes from the reboot broadcast.
        Settings.Global.putInt(cr, "input_mode", 3);
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertEquals(0, Settings.Global.getInt(cr, "input_mode", -1));
        Settings.Global.putInt(cr, "input_mode", 3);
        app.sendBroadcast(new Intent(Intent.ACTION_REBOOT));
        idle();
        assertEquals(0, Settings.Global.getInt(cr, "input_mode", -1));
    }
}
