/*
 * Drives NLSCustomServiceUtil's static helpers under Robolectric and checks their effects through
 * the framework shadows, not through return values: radio state through WifiManager and
 * TelephonyManager, install checks through the WhiteListManager singleton, ADB mode through a
 * system property, and keyboard LED calls through the log lines of the ButtonLightUtil tag. The
 * LED test needs debug logging on while the helper runs, so it flips MyLog.DEBUG_TAG around that
 * single call.
 */
package com.newland.nlscan.server;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.newland.nlscan.common.MyLog;
import com.nlscan.android.whitelist.WhiteListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NLSCustomServiceUtilTest {

    @Test
    public void networkWhiteListAndAdbModes() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // Starting from off makes the later uppercase "WIFI" call observable: had it been
        // honoured, Wi-Fi would read as enabled at the next assertion.
        NLSCustomServiceUtil.changeNetworkState(app, "wifi", false);
        assertFalse(wifi.isWifiEnabled());
        NLSCustomServiceUtil.changeNetworkState(app, "WIFI", true); // the mode names are case-sensitive
        assertFalse(wifi.isWifiEnabled());
        NLSCustomServiceUtil.changeNetworkState(app, "wifi", true);
        assertTrue(wifi.isWifiEnabled());
        NLSCustomServiceUtil.changeNetworkState(app, "mobile", true);
        assertTrue(phone.isDataEnabled());
        NLSCustomServiceUtil.changeNetworkState(app, "mobile", false);
        assertFalse(phone.isDataEnabled());

        // The same unlisted package path gives opposite answers, so only the mode switch decides
        // installability here.
        NLSCustomServiceUtil.setWhiteListMode(true);
        assertFalse(WhiteListManager.getInstance().checkAppInstallable("/data/local/tmp/unlisted.apk"));
        NLSCustomServiceUtil.setWhiteListMode(false);
        assertTrue(WhiteListManager.getInstance().checkAppInstallable("/data/local/tmp/unlisted.apk"));

        // The mapping is inverted: disabling ADB mode writes "1" to persist.sys.adb, and enabling
        // it leaves the property reading as empty.
        NLSCustomServiceUtil.setADBMode(false);
        assertEquals("1", SystemProperties.get("persist.sys.adb"));
        NLSCustomServiceUtil.setADBMode(true);
        assertEquals("", SystemProperties.get("persist.sys.adb"));
    }

    @Test
    public void keyboardLedOnTheSecondLightModelTurnsTheButtonLightOffAgain() {
        // Debug logging is forced on only around the call, and the previous value is put back
        // before asserting so other tests see the shared static unchanged.
        boolean debug = MyLog.DEBUG_TAG;
        MyLog.DEBUG_TAG = true;
        SystemProperties.set("persist.sys.type", "MT60E_6762_90");
        NLSCustomServiceUtil.setKeyboardLEDState(RuntimeEnvironment.getApplication());
        MyLog.DEBUG_TAG = debug;
        String calls = "";
        // Ending each message with a semicolon makes the expected string fix both the order and
        // the count of calls: exactly one brightness of 255 followed by one of 0.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ButtonLightUtil")) calls += item.msg + ";";
        assertEquals("setBrightness brightness :255;setBrightness brightness :0;", calls);
    }
}
