/*
 * Checks that APDUCommand and APDUResponse parse hex with or without spaces, expose their fields
 * and print the same compact hex back. It also checks that the length bytes, not the data set
 * afterwards, decide which bytes a command holds and prints.
 */
package ru.valvovo.hardware.reader.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class APDUTest {

    @Test
    public void commandsAndResponsesParseAndPrintTheirHexForms() throws Exception {
        // The length byte 07 is followed by exactly seven data bytes; the test expects getLe to
        // report that 7 and toString to drop the spaces.
        APDUCommand select = new APDUCommand("00 A4 04 00 07 A0 00 00 00 03 10 10");
        assertEquals((byte) 0xA4, select.getIns());
        assertEquals(7, select.getLe());
        assertArrayEquals(Utils.hexStringToByteArray("A0000000031010"), select.getData());
        assertEquals("00A4040007A0000000031010", select.toString());

        // The last two bytes, 90 00, are the status words, and the four bytes before them are the
        // data.
        APDUResponse response = new APDUResponse("6F10840E9000");
        assertEquals((byte) 0x90, response.getSW1());
        assertArrayEquals(new byte[]{0x6F, 0x10, (byte) 0x84, 0x0E}, response.getData());
        assertEquals("6F10840E9000", response.toString());
    }

    @Test
    public void lengthsDecideWhatIsWritten() throws Exception {
        // A four-byte header has no length byte, so there is no data and only the header prints;
        // data set later still does not print.
        APDUCommand getResponse = new APDUCommand("00C00000");
        assertNull(getResponse.getData());
        assertEquals("00C00000", getResponse.toString());
        getResponse.setData(new byte[]{1, 2});
        assertEquals("00C00000", getResponse.toString());
        assertNull(new APDUResponse("9000").getData());
    }

    @Test
    public void aLengthByteOf0x80OrMoreIsUnsigned() throws Exception {
        // The length byte 0x80 must be read as 128, not as the signed byte -128, for all 128 data
        // bytes to be taken.
        byte[] data = new byte[128];
        Arrays.fill(data, (byte) 0x5A);
        APDUCommand write = new APDUCommand("00D6000080" + Utils.byteArrayToHexString(data));
        assertArrayEquals(data, write.getData());
    }
}
