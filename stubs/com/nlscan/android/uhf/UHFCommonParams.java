// Stand-in for the device's UHF parameter names (com.nlscan.android.uhf.UHFCommonParams).
package com.nlscan.android.uhf;

public final class UHFCommonParams {

    public static final class TRIGGER_MODE {
        public static final String TRIGGER_MODE_MAIN = "UHF_TRIGGER_MODE_MAIN";
        public static final String TRIGGER_MODE_LEFT = "UHF_TRIGGER_MODE_LEFT";
        public static final String TRIGGER_MODE_RIGHT = "UHF_TRIGGER_MODE_RIGHT";
        public static final String TRIGGER_MODE_BACK = "UHF_TRIGGER_MODE_BACK";
    }
}
