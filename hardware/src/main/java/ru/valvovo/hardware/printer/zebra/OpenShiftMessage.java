/*
 * Builds the shift-opening request as a 33-byte block: a 7-byte timestamp, the operator byte, the
 * name cut to 23 characters, and two zero bytes at offsets 31 and 32.
 */
package ru.valvovo.hardware.printer.zebra;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class OpenShiftMessage extends ZebraMessage {

    private final static byte CODE = (byte)0x08;
    private Calendar date;
    private byte[] params;

    public OpenShiftMessage(String name, String psw, int operator) {
        super(CODE, psw, operator, true);
        date = Calendar.getInstance();
        params = new byte[33];
        ByteBuffer bb = ByteBuffer.wrap(params).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(encodeDate(date));
        bb.put((byte)operator);
        bb.put(encode(name.length() > 23? name.substring(0,23): name));
        // Moves past the name area so the two trailing bytes land at fixed offsets whatever the
        // length of the name (7 + 1 + 23 = 31).
        bb.position(31);
        bb.put((byte)0x00);
        bb.put((byte)0x00);
    }

    @Override
    protected byte[] getParams() {
        return params;
    }

}
