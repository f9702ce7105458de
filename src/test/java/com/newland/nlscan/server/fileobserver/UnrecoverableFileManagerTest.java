/*
 * Exercises copying user files between /mnt/vendor/unrecoverable_rw and /data/unrecoverable by
 * counting how often GmsUnrecoverableUtil logs its native-not-ready error, one line per copy that
 * passes the receiver's checks. Setup creates /data/unrecoverable, sets persist.sys.nls.monitoru
 * to true and forces debug logging on before Start.services, so the services' log lines reach
 * ShadowLog. tearDown restores the flag and deletes the files made. The copy helper sends the
 * COPY_USERDL_FILE broadcast and idles the looper, while the file-event test polls the log from a
 * real file write.
 */
package com.newland.nlscan.server.fileobserver;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import com.newland.nlscan.DeviceFileTracker;
import com.newland.nlscan.Start;
import com.newland.nlscan.common.MyLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store's native library is the device's: without it every copy that reaches
 * GmsUnrecoverableUtil ends in its "mFileNative not init yet" error, which the tests count.
 */
@RunWith(RobolectricTestRunner.class)
public class UnrecoverableFileManagerTest {
    private final DeviceFileTracker files = new DeviceFileTracker();
    private final boolean debug = MyLog.DEBUG_TAG;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // track registers the file for removal and returns it, so only the parent directory is
        // created and the file itself is not written yet.
        files.track("/data/unrecoverable/test.txt").getParentFile().mkdirs();
        SystemProperties.set("persist.sys.nls.monitoru", "true");
        MyLog.DEBUG_TAG = true;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS); // the senders are privileged
        Start.services(app);
    }

    @After
    public void tearDown() {
        MyLog.DEBUG_TAG = debug;
        files.removeMade();
    }

    /**
     * Tests compare against the count taken at their own start, so error lines logged during setup
     * do not matter.
     */
    private int reached() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GmsUnrecoverableUtil")) {
            if (item.msg.equals("mFileNative not init yet")) n++;
        }
        return n;
    }

    private void copy(String rw, String data, boolean fromRw) {
        app.sendBroadcast(new Intent("nlscan.action.COPY_USERDL_FILE").putExtra("extra.action.userdl.rwfpath", rw)
                .putExtra("extra.action.userdl.dfpath", data).putExtra("extra.action.userdl.fromrw", fromRw));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copyUserdlFileInsideBothRootsReachesTheStore() {
        int before = reached();
        // Accepted: an rw path under /mnt/vendor/unrecoverable_rw and a data path under
        // /data/unrecoverable, with fromrw either way and at any depth. Rejected next: an rw path
        // outside that root, a data path that climbs out with "..", and a missing rw path; none
        // adds to the count.
        copy("/mnt/vendor/unrecoverable_rw/unrecoverable/a.txt", "/data/unrecoverable/a.txt", true);
        copy("/mnt/vendor/unrecoverable_rw/a.txt", "/data/unrecoverable/sub/a.txt", false);
        assertEquals(before + 2, reached());
        copy("/mnt/vendor/other/a.txt", "/data/unrecoverable/a.txt", true);
        copy("/mnt/vendor/unrecoverable_rw/a.txt", "/data/unrecoverable/../secret", false);
        copy(null, "/data/unrecoverable/a.txt", false);
        assertEquals(before + 2, reached());
    }

    @Test
    public void copyUserdlFileFromAnUnprivilegedSenderIsIgnored() {
        int before = reached();
        // Revoking after the services have started is enough, so the sender check is made for each
        // broadcast.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        copy("/mnt/vendor/unrecoverable_rw/unrecoverable/a.txt", "/data/unrecoverable/a.txt", true);
        assertEquals(before, reached());
    }

    @Test
    public void fileEventsUnderDataMapToTheRealStore() throws Exception {
        // Writing the file causes an event handled off the test's thread, so the loop polls up to
        // 300 rounds of 10 ms, about three seconds, for the mapped destination line.
        files.write("/data/unrecoverable/test.txt", "x");
        // The relative path test.txt is kept, but moved under the unrecoverable directory of the
        // rw store.
        String dst = "dstPath :/mnt/vendor/unrecoverable_rw/unrecoverable/test.txt";
        boolean mapped = false;
        for (int i = 0; i < 300 && !mapped; i++) {
            Thread.sleep(10);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnrecoverableFileManager")) {
                mapped |= item.msg.equals(dst);
            }
        }
        assertTrue(mapped);
    }
}
