/*
 * Integer constants for a one-dimensional scanning module: request codes numbered 1 to 16, command
 * type codes spaced 0x100 apart, and addenda option values.
 */
package com.ixnevik.decoder.onedscan;

public interface OneDConstants {

    int GET_SCAN_ENGINE_TYPE = 1;
    int SET_SCAN_ENGINE_TYPE = 2;
    int GET_SCAN_ENGINE_INFO = 3;
    int GET_LASER_TIMEOUT = 4;
    int SET_LASER_TIMEOUT = 5;
    int RESET_FACTORY = 6;
    int START_KEYHOLD_SCAN = 7;
    int STOP_KEYHOLD_SCAN = 8;
    int TRIGGER_LEVEL = 9;
    int SEND_COMMAND = 10;
    int SET_SOUND_ENABLE = 11;
    int GET_SOUND_ENABLE = 12;
    int SET_SCANNER_EXTRA=13;
    int GET_SCANNER_EXTRA=14;
    int SET_VIBRATOR_ENABLE = 15;
    int GET_VIBRATOR_ENABLE = 16;

    /* CODEBAR */
    int ENABLECODEBAR = 0x100;

    /**
     * Each type code is a multiple of 0x100, so its low byte is zero; 0x900 is skipped.
     */
    int CMD_TYPE_LENGTH = 0x200;
    int CMD_TYPE_CHECK = 0x300;
    int CMD_TYPE_TRANSMIT = 0x400;
    int CMD_TYPE_ADDENDA = 0x500;
    int CMD_TYPE_FULL_ASCII = 0x600;
    int CMD_SHOW_BARCODE_TYPE = 0x700;
    int CMD_PRODUCT_DEFAULT_SETTINGS = 0x800;
    int CMD_TYPE_PARAMETER_SET = 0xA00;

    /**
     * Addenda values run 0 to 3 and repeat request code values, so they are distinct only within
     * this group.
     */
    int ADDENDA_2_DIGIT = 0;
    int ADDENDA_5_DIGIT = 1;
    int ADDENDA_REQUIRED = 2;
    int ADDENDA_SEPARATOR = 3;

}
