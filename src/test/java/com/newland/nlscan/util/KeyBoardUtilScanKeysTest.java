/*
 * Robolectric tests of NLScanKeyBoardManager.processPhysicalKeys for scan trigger keys. A key down
 * must start scanning as ScanProxy reports it, and the matching key up must stop it; before boot
 * completes, the key is answered without scanning. setUp sets a scanner model and type, registers
 * a DecoderService under "IDecoderService", clears the static keyBoardUtil by reflection and marks
 * boot complete. tearDown undoes each of these so no state carries into the next test.
 */
package com.newland.nlscan.util;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.ScanProxy;
import android.view.ScanStandIns;

import com.android.server.policy.PhoneWindowManager;
import com.ixnevik.decoder.DecoderService;
import com.newland.nlscan.NLScanKeyBoardManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeyBoardUtilScanKeysTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final PhoneWindowManager mPwm = new PhoneWindowManager();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        ScanStandIns.start(mApp).setScanner("engine-1", 3);
        ServiceManager.addService("IDecoderService", new DecoderService());
        // keyBoardUtil is a static field of NLScanKeyBoardManager; clearing it means a value built
        // in an earlier test cannot carry over into this one.
        setKeyBoardUtil(null);
        // "1" lets scan keys reach the scanner; the boot test overrides it with "0".
        SystemProperties.set("dev.bootcomplete", "1");
    }

    @After
    public void tearDown() throws Exception {
        setKeyBoardUtil(null);
        SystemProperties.set("dev.bootcomplete", "");
        // persist.sys.presentkeycode is reset along with the others, so a value left by one test
        // cannot change the next.
        SystemProperties.set("persist.sys.presentkeycode", "");
        ScanStandIns.reset();
    }

    @Test
    public void scanKeysPressAndReleaseTheScannerTrigger() {
        // For keys 240 and 243 while booted, the expected return is -2. The key down must start a
        // scan and the key up must end it.
        assertEquals(-2, key(KeyEvent.ACTION_DOWN, 240));
        assertTrue(ScanProxy.isInScanning());
        assertEquals(-2, key(KeyEvent.ACTION_UP, 240));
        assertFalse(ScanProxy.isInScanning());
        assertEquals(-2, key(KeyEvent.ACTION_DOWN, 243));
        assertTrue(ScanProxy.isInScanning());
        // The return of this release is not checked; only the scan stopping is.
        key(KeyEvent.ACTION_UP, 243);
        assertFalse(ScanProxy.isInScanning());
    }

    @Test
    public void scanKeysAreConsumedWithoutScanningBeforeBootCompletes() {
        SystemProperties.set("dev.bootcomplete", "0");
        // Before boot the key is still answered, with 0 instead of -2, and no scan starts.
        assertEquals(0, key(KeyEvent.ACTION_DOWN, 241));
        assertFalse(ScanProxy.isInScanning());
    }

    private int key(int action, int code) {
        // A press and its release go through the same mPwm, mApp and mHandler, with only the
        // action and key code built anew.
        return NLScanKeyBoardManager.processPhysicalKeys(mPwm, mApp, mHandler, new KeyEvent(action, code));
    }

    private static void setKeyBoardUtil(Object value) throws Exception {
        // A private static field reached by its name at run time; renaming it in
        // NLScanKeyBoardManager breaks these tests only when they run.
        ReflectionHelpers.setStaticField(NLScanKeyBoardManager.class, "keyBoardUtil", value);
    }
}
