/*
 * Checks the plug-in's signal and BLE helpers directly, with no devices involved. It covers
 * UseFilt on short arrays with one fixed coefficient pair, the advertising-record parser on a
 * hand-built scan record, and the per-device data bank. Each test builds its own input and shares
 * only the coefficient constants.
 */
package com.ixlador.crbtandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ixlador.crbtandroid.SpecificBT.Utilities.AdRecordList;
import com.ixlador.crbtandroid.SpecificBT.Utilities.BLEDataBank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Read as numerator B and denominator A, the gain for a constant input is (0.2929 + 0.5858 +
     * 0.2929) / (1 + 0 + 0.1716) = 1.1716 / 1.1716 = 1, which the constant-signal test relies on.
     */
    private static final float[] B = {0.2929f, 0.5858f, 0.2929f};
    private static final float[] A = {1f, 0f, 0.1716f};

    @Test
    public void filterHasZeroPhase() {
        // The input peaks at 3 at index 5, and the expected output also peaks there (1.5), so the
        // output is not delayed; a tolerance of 1e-4 covers the four-decimal rounding of these
        // values.
        float[] data = {0, 1, 0, 2, 0, 3, 0, 2, 0, 1, 0, 0};
        float[] expected = {-0.0027f, 0.5f, 0.7812f, 1.0f, 1.3157f, 1.5f, 1.3245f, 1.0f, 0.7372f, 0.5002f, 0.2522f, -0.0009f};
        assertArrayEquals(expected, CRBTAndroid.getInstance().UseFilt(data, B, A), 1e-4f);
    }

    @Test
    public void filterKeepsAConstantSignalFromItsFirstSample() {
        // Ten samples of 5 must come back as 5 from index 0 to the end, so no start-up or ending
        // transient is allowed.
        float[] data = new float[10];
        Arrays.fill(data, 5f);
        assertArrayEquals(data, CRBTAndroid.getInstance().UseFilt(data, B, A), 1e-5f);
    }

    @Test
    public void filterRefusesTooShortData() {
        // Six samples are refused, while the ten and twelve used above are accepted.
        assertThrows(IllegalArgumentException.class, () -> CRBTAndroid.getInstance().UseFilt(new float[6], B, A));
    }

    @Test
    public void advertisingRecordsAreParsedUntilAZeroLength() {
        AdRecordList list = new AdRecordList();
        // Records are a length, a type, then length − 1 data bytes: {2,1,6}, {3,9,'A','B'} and
        // {2,0xFF,7}; the zero length then ends parsing, so the trailing {2,8,0x43} is never read
        // and type 8 stays absent.
        assertEquals(3, list.parseScanRecord(new byte[] {2, 1, 6, 3, 9, 0x41, 0x42, 2, (byte) 0xFF, 7, 0, 2, 8, 0x43}).size());
        // The type byte 0xFF is looked up with the int 255.
        assertArrayEquals(new byte[] {7}, list.getRecord(0xFF).Data);
        assertArrayEquals(new byte[] {6}, list.getRecord(1).Data);
        assertEquals("AB", list.getRecord(9).decodeRecord());
        assertNull(list.getRecord(8));
    }

    @Test
    public void dataBankKeepsTheLatestValuePerDeviceAndCharacteristicUntilReset() {
        BLEDataBank bank = new BLEDataBank();
        bank.updateData("A", "info", new byte[] {1});
        bank.updateData("A", "quaternion", new byte[] {2});
        // The second write to A/quaternion replaces the first, and B's entry is kept apart from
        // A's.
        bank.updateData("A", "quaternion", new byte[] {3});
        bank.updateData("B", "quaternion", new byte[] {4});
        assertArrayEquals(new byte[] {3}, bank.getData("A", "quaternion"));
        assertArrayEquals(new byte[] {4}, bank.getData("B", "quaternion"));
        // B never received info, so that pair gives null even though A has one.
        assertNull(bank.getData("B", "info"));
        bank.resetDatas();
        assertNull(bank.getData("A", "info"));
    }
}
