/*
 * Checks that a PSAMResult keeps its code, bytes and length through a Parcel write and read. It
 * also checks that a result with no bytes still reads back null.
 */
package android.psam;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PSAMResultTest {
    private static PSAMResult roundTrip(PSAMResult result) {
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // Reading starts where the position is; without rewinding to 0, createFromParcel would
        // read past the written data.
        parcel.setDataPosition(0);
        PSAMResult read = PSAMResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void parcelRoundTrip() {
        PSAMResult result = new PSAMResult();
        result.setCode(PSAMResult.RET_TIMEOUT);
        result.setBytes(new byte[] {0x3b, 0x02});
        result.setLength(2);
        PSAMResult read = roundTrip(result);
        // RET_TIMEOUT arrives as -2 in resCode.
        assertEquals(-2, read.resCode);
        assertArrayEquals(new byte[] {0x3b, 0x02}, read.msgBytes);
        assertEquals(2, read.resLength);

        // A default result has no byte array, and the read side keeps that as null instead of an
        // empty array.
        assertNull(roundTrip(new PSAMResult()).msgBytes);
    }
}
