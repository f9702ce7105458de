package android.view;

import android.graphics.Bitmap;
import android.hardware.bcreader.BCRManager;
import android.os.ServiceManager;

import com.android.server.bcr.BCRService;
import com.ixnevik.decoder.DecoderService;
import com.nlscan.android.scan.ScanManager;
import com.nlscan.android.scan.ScanSettings;
import com.nlscan.android.uhf.UHFManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScanProxyTest {
    /**
     * Key codes. In scanKeyDown and scanKeyUp, the first argument is the key pressed and the rest
     * are the codes treated as main, left, right and, in the five-key form, back.
     */
    private static final int MAIN = 240, LEFT = 241, RIGHT = 242, BACK = 243;
    private BCRService mScanner;

    @Before
    public void setUp() throws Exception {
        mScanner = ScanStandIns.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        ScanStandIns.reset();
    }

    @Test
    public void controlOpensTheScannerThenScansStopsAndShootsThroughTheDecoder() {
        // no engine attached: open fails, nothing is sent
        assertFalse(ScanProxy.startScan(1000));
        // With no engine, keyShoot also reports -1, and no scan ever reaches the service.
        assertEquals(-1, ScanProxy.keyShoot(true));
        assertNull(mScanner.getLastScan());

        // Attaches model "engine-1" with type 3, which getScannerModel and getScannerType read
        // back below.
        mScanner.setScanner("engine-1", 3);
        assertTrue(ScanProxy.startScan(1000));
        // The service records a scan as {type, mode, timeout}, here a single one-shot scan of
        // 1000.
        assertArrayEquals(new long[] {BCRManager.SCAN_TYPE_SINGLE, BCRManager.SCAN_MODE_ONESHOT, 1000},
                mScanner.getLastScan());
        assertTrue(ScanProxy.isInScanning());
        assertTrue(ScanProxy.stopScan());
        assertFalse(ScanProxy.isInScanning());
        assertTrue(ScanProxy.startScan());
        // The no-argument startScan sends -1 as its timeout.
        assertEquals(-1, mScanner.getLastScan()[2]);
        assertEquals("engine-1", ScanProxy.getScannerModel());
        assertEquals(3, ScanProxy.getScannerType());
        ScanProxy.stopScan();

        // without the decoder service keyShoot falls back to startScan / stopScan and answers -1
        assertEquals(-1, ScanProxy.keyShoot(true));
        assertTrue(ScanProxy.isInScanning());
        assertEquals(-1, ScanProxy.keyShoot(false));
        assertFalse(ScanProxy.isInScanning());

        // Once IDecoderService is registered, keyShoot goes through the decoder and returns 0.
        ServiceManager.addService("IDecoderService", new DecoderService());
        assertEquals(0, ScanProxy.keyShoot(true));
        assertTrue(ScanProxy.isInScanning());
        assertEquals(0, ScanProxy.keyShoot(false));
        assertFalse(ScanProxy.isInScanning());
    }

    @Test
    public void scanImageIsTheLastDecodedFrame() throws Exception {
        // No frame has been decoded yet, so there is no image.
        assertNull(ScanProxy.getImage());
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        mScanner.onDecoded("123", frame);
        // The same Bitmap object is returned, not a copy.
        assertSame(frame, ScanProxy.getImage());
    }

    @Test
    public void settingsReachTheScanManagerAndAreReadBack() {
        // A fresh scan manager starts in down-up mode.
        assertEquals(ScanSettings.Global.VALUE_SCAN_MODE_DOWN_UP, ScanProxy.getScanMode());
        assertTrue(ScanProxy.enableBeep());
        assertEquals(ScanProxy.VALUE_SCAN_PROMPT_SOUND_ON, ScanProxy.getIntScanSetting(ScanProxy.SCAN_PROMPT_SOUND, -1));
        assertTrue(ScanProxy.disableBeep());
        assertEquals(ScanProxy.VALUE_SCAN_PROMPT_SOUND_OFF, ScanProxy.getIntScanSetting(ScanProxy.SCAN_PROMPT_SOUND, -1));
        assertTrue(ScanProxy.setOutpuMode(ScanProxy.VALUE_OUT_PUT_MODE_BROADCAST));
        assertTrue(ScanProxy.setScanMode(ScanProxy.VALUE_SCAN_MODE_DELAYED));
        assertEquals(ScanSettings.Global.VALUE_SCAN_MODE_DELAYED, ScanProxy.getScanMode());
        assertTrue(ScanProxy.setTriggerEnable(ScanProxy.TRIGGER_MODE_LEFT, false));
        assertTrue(ScanProxy.setScanTimeout(ScanProxy.DEFAULT_SCAN_TIMEOUT));
        assertTrue(ScanProxy.setScanIntervalTime(ScanProxy.MIN_SCAN_INTERVAL_TIME));
        // An interval one below MIN_SCAN_INTERVAL_TIME is rejected.
        assertFalse(ScanProxy.setScanIntervalTime(ScanProxy.MIN_SCAN_INTERVAL_TIME - 1));
        assertTrue(ScanProxy.setPrefix("P-"));
        assertTrue(ScanProxy.setSuffix("-S"));
        assertTrue(ScanProxy.setPrefixEnable(true));
        assertTrue(ScanProxy.setSuffixEnable(false));
        assertTrue(ScanProxy.setAutoNewLineEnable(true));
        assertTrue(ScanProxy.setScanEnable(false));
        assertTrue(ScanProxy.setScanPromptVibrateEnable(true));
        assertTrue(ScanProxy.setScanPromptLEDEnable(false));
        assertTrue(ScanProxy.setCodeParam("SCANNER", "AimerOn", "1"));

        Map<String, String> settings = ScanProxy.getScanSettings();
        assertEquals(String.valueOf(ScanProxy.VALUE_OUT_PUT_MODE_BROADCAST), settings.get(ScanProxy.OUT_PUT_MODE));
        assertEquals(String.valueOf(ScanProxy.VALUE_TRIGGER_OFF), settings.get(ScanProxy.TRIGGER_MODE_LEFT));
        // DEFAULT_SCAN_TIMEOUT reads back as "3000", and MIN_SCAN_INTERVAL_TIME as "50".
        assertEquals("3000", settings.get(ScanProxy.SCAN_TIME_OUT));
        assertEquals("50", settings.get(ScanProxy.SCAN_INTERVAL_TIME));
        assertEquals("P-", settings.get(ScanProxy.PREFIX));
        assertEquals("-S", settings.get(ScanProxy.SUFFIX));
        assertEquals(String.valueOf(ScanProxy.VALUE_SCAN_PROMPT_VIBRATOR_ON), settings.get(ScanProxy.SCAN_PROMPT_VIBRATOR));
        // Fourteen distinct keys are set: sound, output mode, scan mode, left trigger, timeout,
        // interval, prefix, suffix, both enables, new line, scan enable, vibrate and LED. The two
        // beep calls share one key, and setCodeParam is stored separately.
        assertEquals(14, settings.size()); // one entry per setting set above
        assertEquals("1", ScanManager.getInstance().getCodeParam("SCANNER", "AimerOn"));
        // a missing or non-numeric value gives the default
        assertEquals(7, ScanProxy.getIntScanSetting(ScanProxy.PREFIX, 7));
        assertEquals(7, ScanProxy.getIntScanSetting(ScanProxy.TRIGGER_MODE_MAIN, 7));
    }

    @Test
    public void uhfInventoryRunsOnlyOnAPoweredModule() {
        UHFManager uhf = UHFManager.getInstance();
        assertFalse(ScanProxy.isUHFTriggerOn(ScanProxy.UHF_TRIGGER_MODE_MAIN));
        uhf.setTrigger(ScanProxy.UHF_TRIGGER_MODE_MAIN, true);
        assertTrue(ScanProxy.isUHFTriggerOn(ScanProxy.UHF_TRIGGER_MODE_MAIN));
        assertFalse(ScanProxy.isUHFTriggerOn(ScanProxy.UHF_TRIGGER_MODE_BACK));

        // The module is not powered yet, so this start is ignored.
        ScanProxy.startUHFTAGInventory();
        assertFalse(uhf.isInventoryRunning());
        uhf.powerOn(true);
        assertTrue(ScanProxy.isUHFPowerOn());
        ScanProxy.startUHFTAGInventory();
        assertTrue(uhf.isInventoryRunning());
        ScanProxy.stopUHFTAGInventory();
        assertFalse(uhf.isInventoryRunning());
    }

    @Test
    public void fourKeysScanOnlyWithTheirTriggerOnByScanMode() {
        mScanner.setScanner("engine-1", 3);
        ServiceManager.addService("IDecoderService", new DecoderService());
        ScanManager scanManager = ScanManager.getInstance();
        // With the left trigger off, a left press neither scans nor latches a scan.
        ScanProxy.setTriggerEnable(ScanProxy.TRIGGER_MODE_LEFT, false);

        ScanProxy.scanKeyDown(LEFT, MAIN, LEFT, RIGHT);
        assertFalse(ScanProxy.isInScanning());
        ScanProxy.scanKeyUp(LEFT, MAIN, LEFT, RIGHT);

        // down-up mode (the default): press scans, release stops; a second press while held is ignored
        ScanProxy.scanKeyDown(MAIN, MAIN, LEFT, RIGHT);
        assertTrue(ScanProxy.isInScanning());
        ScanProxy.stopScan();
        // MAIN is still held without a key-up, so this RIGHT press is ignored. The second MAIN
        // press below is ignored as well, and the key-up that follows stops everything.
        ScanProxy.scanKeyDown(RIGHT, MAIN, LEFT, RIGHT);
        assertFalse(ScanProxy.isInScanning());
        ScanProxy.scanKeyDown(MAIN, MAIN, LEFT, RIGHT);
        ScanProxy.scanKeyUp(MAIN, MAIN, LEFT, RIGHT);
        assertFalse(ScanProxy.isInScanning());

        // delayed mode: press aims, release scans
        ScanProxy.setScanMode(ScanProxy.VALUE_SCAN_MODE_DELAYED);
        ScanProxy.scanKeyDown(RIGHT, MAIN, LEFT, RIGHT);
        // In delayed mode, the press only switches the aimer on through the AimerOn code
        // parameter.
        assertEquals("1", scanManager.getCodeParam("SCANNER", "AimerOn"));
        assertFalse(ScanProxy.isInScanning());
        ScanProxy.scanKeyUp(RIGHT, MAIN, LEFT, RIGHT);
        assertTrue(ScanProxy.isInScanning());
        ScanProxy.stopScan();

        // time-out mode: the release leaves the scan to the service
        ScanProxy.setScanMode(ScanProxy.VALUE_SCAN_MODE_TIME_OUT);
        ScanProxy.scanKeyDown(MAIN, MAIN, LEFT, RIGHT);
        ScanProxy.scanKeyUp(MAIN, MAIN, LEFT, RIGHT);
        // In time-out mode, the key-up does not stop the scan.
        assertTrue(ScanProxy.isInScanning());
    }

    @Test
    public void fiveKeysRunUhfInventoryWhenTheScanTriggerIsOff() {
        mScanner.setScanner("engine-1", 3);
        ServiceManager.addService("IDecoderService", new DecoderService());
        UHFManager uhf = UHFManager.getInstance();
        uhf.powerOn(true);
        // Only BACK has a UHF trigger, and both BACK and LEFT have their scan trigger off.
        uhf.setTrigger(ScanProxy.UHF_TRIGGER_MODE_BACK, true);
        ScanProxy.setTriggerEnable(ScanProxy.TRIGGER_MODE_BACK, false);
        ScanProxy.setTriggerEnable(ScanProxy.TRIGGER_MODE_LEFT, false);

        ScanProxy.scanKeyDown(BACK, MAIN, LEFT, RIGHT, BACK);
        assertTrue(uhf.isInventoryRunning());
        assertFalse(ScanProxy.isInScanning());
        // any scan key releases the latch; the function chosen at press decides the release
        ScanProxy.setTriggerEnable(ScanProxy.TRIGGER_MODE_BACK, true);
        // Re-enabling the BACK scan trigger before release does not change what the release does,
        // and releasing MAIN ends the BACK latch.
        ScanProxy.scanKeyUp(MAIN, MAIN, LEFT, RIGHT, BACK);
        assertFalse(uhf.isInventoryRunning());

        // neither trigger on: the key latches and does nothing
        ScanProxy.scanKeyDown(LEFT, MAIN, LEFT, RIGHT, BACK);
        assertFalse(uhf.isInventoryRunning());
        assertFalse(ScanProxy.isInScanning());
        ScanProxy.scanKeyUp(LEFT, MAIN, LEFT, RIGHT, BACK);

        // With both triggers on for BACK, the barcode scan is chosen and UHF inventory does not
        // start.
        ScanProxy.scanKeyDown(BACK, MAIN, LEFT, RIGHT, BACK);
        assertTrue(ScanProxy.isInScanning());
        assertFalse(uhf.isInventoryRunning());
        ScanProxy.scanKeyUp(BACK, MAIN, LEFT, RIGHT, BACK);
        assertFalse(ScanProxy.isInScanning());
    }
}
