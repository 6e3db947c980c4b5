/*
 * Builds the shift-closing request: an 8-byte parameter block holding one mode byte and the 7-byte
 * current date and time, which the base class frames as-is.
 */
package ru.valvovo.hardware.printer.zebra;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class CloseShiftMessage extends ZebraMessage {

    private final static byte CODE = (byte)0x09;
    private final byte[] order = new byte[8];

    public CloseShiftMessage(String password, int operator) {
        super(CODE, password, operator, true);
        ByteBuffer bb = ByteBuffer.wrap(order).order(ByteOrder.LITTLE_ENDIAN);
        // режим
        bb.put((byte)(0x40));
        // дата и время
        bb.put(encodeDate(Calendar.getInstance()));
    }

    @Override
    protected byte[] getParams() {
        return order;
    }
}
