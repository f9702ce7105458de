// Stand-in for the device's scan settings keys and values (com.nlscan.android.scan.ScanSettings).
package com.nlscan.android.scan;

public final class ScanSettings {

    public static final class Global {
        public static final String OUT_PUT_MODE = "OUT_PUT_MODE";
        public static final String SCAN_MODE = "SCAN_MODE";
        public static final String TRIGGER_MODE_MAIN = "TRIGGER_MODE_MAIN";
        public static final String TRIGGER_MODE_LEFT = "TRIGGER_MODE_LEFT";
        public static final String TRIGGER_MODE_RIGHT = "TRIGGER_MODE_RIGHT";
        public static final String TRIGGER_MODE_BACK = "TRIGGER_MODE_BACK";
        public static final String PREFIX = "PREFIX";
        public static final String SUFFIX = "SUFFIX";
        public static final String SCAN_PROMPT_SOUND = "SCAN_PROMPT_SOUND";
        public static final String SCAN_PROMPT_VIBRATOR = "SCAN_PROMPT_VIBRATOR";
        public static final String SCAN_TIME_OUT = "SCAN_TIME_OUT";
        public static final String SCAN_INTERVAL_TIME = "SCAN_INTERVAL_TIME";

        public static final int VALUE_OUT_PUT_MODE_FILLING = 0;
        public static final int VALUE_OUT_PUT_MODE_BROADCAST = 1;
        public static final int VALUE_OUT_PUT_MODE_EMULATE_KEY = 2;

        public static final int VALUE_SCAN_MODE_DOWN_UP = 1;
        public static final int VALUE_SCAN_MODE_TIME_OUT = 2;
        public static final int VALUE_SCAN_MODE_CONTINUE = 3;
        public static final int VALUE_SCAN_MODE_REACTION = 4;
        public static final int VALUE_SCAN_MODE_DELAYED = 5;

        public static final int VALUE_TRIGGER_OFF = 0;
        public static final int VALUE_TRIGGER_ON = 1;
        public static final int VALUE_SCAN_PROMPT_SOUND_OFF = 0;
        public static final int VALUE_SCAN_PROMPT_SOUND_ON = 1;
        public static final int VALUE_SCAN_PROMPT_VIBRATOR_OFF = 0;
        public static final int VALUE_SCAN_PROMPT_VIBRATOR_ON = 1;

        public static final long MIN_SCAN_INTERVAL_TIME = 50L;
        public static final long DEFAULT_SCAN_TIMEOUT = 3000L;
    }
}
