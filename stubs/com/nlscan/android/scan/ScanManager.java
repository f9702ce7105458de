// Stand-in for the device's scan settings manager com.nlscan.android.scan.ScanManager.
package com.nlscan.android.scan;

import android.os.ServiceManager;

import com.android.server.bcr.BCRService;
import com.nlscan.android.scan.ScanSettings.Global;

import java.util.HashMap;
import java.util.Map;

public class ScanManager {
    private static final String PREFIX_ENABLE = "PREFIX_ENABLE";
    private static final String SUFFIX_ENABLE = "SUFFIX_ENABLE";
    private static final String AUTO_NEW_LINE = "AUTO_NEW_LINE";
    private static final String SCAN_ENABLE = "SCAN_ENABLE";
    private static final String SCAN_PROMPT_LED = "SCAN_PROMPT_LED";

    private static ScanManager sInstance;
    private final Map<String, String> mSettings = new HashMap<>();
    private final Map<String, String> mCodeParams = new HashMap<>();

    public static synchronized ScanManager getInstance() {
        if (sInstance == null) sInstance = new ScanManager();
        return sInstance;
    }

    private synchronized boolean put(String key, Object value) {
        mSettings.put(key, String.valueOf(value));
        return true;
    }

    private static String onOff(boolean enable) {
        return enable ? "1" : "0";
    }

    public boolean enableBeep() {
        return put(Global.SCAN_PROMPT_SOUND, Global.VALUE_SCAN_PROMPT_SOUND_ON);
    }

    public boolean disableBeep() {
        return put(Global.SCAN_PROMPT_SOUND, Global.VALUE_SCAN_PROMPT_SOUND_OFF);
    }

    public boolean setOutpuMode(int outputMode) {
        return put(Global.OUT_PUT_MODE, outputMode);
    }

    public boolean setScanMode(int scanMode) {
        return put(Global.SCAN_MODE, scanMode);
    }

    public boolean setTriggerEnable(String trigger, boolean on) {
        return put(trigger, on ? Global.VALUE_TRIGGER_ON : Global.VALUE_TRIGGER_OFF);
    }

    /** An interval below the engine's minimum is refused. */
    public boolean setScanIntervalTime(long scanIntervalTime) {
        return scanIntervalTime >= Global.MIN_SCAN_INTERVAL_TIME && put(Global.SCAN_INTERVAL_TIME, scanIntervalTime);
    }

    public boolean setScanTimeout(long scanTimeout) {
        return put(Global.SCAN_TIME_OUT, scanTimeout);
    }

    public boolean setPrefix(String prefix) {
        return put(Global.PREFIX, prefix);
    }

    public boolean setSuffix(String suffix) {
        return put(Global.SUFFIX, suffix);
    }

    public boolean setPrefixEnable(boolean enable) {
        return put(PREFIX_ENABLE, onOff(enable));
    }

    public boolean setSuffixEnable(boolean enable) {
        return put(SUFFIX_ENABLE, onOff(enable));
    }

    public boolean setAutoNewLineEnable(boolean enable) {
        return put(AUTO_NEW_LINE, onOff(enable));
    }

    public boolean setScanEnable(boolean enable) {
        return put(SCAN_ENABLE, onOff(enable));
    }

    public boolean setScanPromptVibrateEnable(boolean enable) {
        return put(Global.SCAN_PROMPT_VIBRATOR, enable ? Global.VALUE_SCAN_PROMPT_VIBRATOR_ON : Global.VALUE_SCAN_PROMPT_VIBRATOR_OFF);
    }

    public boolean setScanPromptLEDEnable(boolean enable) {
        return put(SCAN_PROMPT_LED, onOff(enable));
    }

    public synchronized Map<String, String> getScanSettings() {
        return new HashMap<>(mSettings);
    }

    public synchronized boolean setCodeParam(String codeId, String property, String value) {
        mCodeParams.put(codeId + "/" + property, value);
        return true;
    }

    public synchronized String getCodeParam(String codeId, String property) {
        return mCodeParams.get(codeId + "/" + property);
    }

    /** Whether the scanner service's engine is scanning now. */
    public boolean isInScanning() {
        BCRService scanner = (BCRService) ServiceManager.getService("bcr_service");
        return scanner != null && scanner.isScanning();
    }
}
