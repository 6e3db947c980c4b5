/*
 * Builds the 25-byte operator-registration block: the operator id, the name in a zero-padded
 * 23-byte field, and a trailing zero.
 */
package ru.valvovo.hardware.printer.zebra;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RegisterOperator extends ZebraMessage {

    private final static byte CODE = (byte)0x0E;
    private final byte[] order = new byte[25];

    public RegisterOperator(String name, String psw, int operator) {
        super(CODE, psw, operator, true);
        ByteBuffer bb = ByteBuffer.wrap(order).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) operator); // operator id (1)
        byte[] nameb = new byte[23];
        // Longer names are cut so the copy fits the fixed field; shorter names leave zero padding
        // after them.
        if (name.length() > 23) {
            name = name.substring(0, 23);
        }
        System.arraycopy(encode(name), 0, nameb, 0, name.length());
        bb.put(nameb); // operator name (23)
        bb.put((byte)0x00);
    }

    @Override
    protected byte[] getParams() {
        return order;
    }
}
