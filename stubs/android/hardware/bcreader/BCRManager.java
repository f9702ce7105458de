// Stand-in for the device's scanner manager android.hardware.bcreader.BCRManager (its scan constants).
package android.hardware.bcreader;

public class BCRManager {
    public static final int SCAN_TYPE_SINGLE = 1;
    public static final int SCAN_MODE_ONESHOT = 2;
}
