/*
 * Builds the 8-byte body of a tax command. It holds a test/print flag, then the mode as its enum
 * ordinal (FOR_TOTAL 0, FOR_CURRENT 1, so enum order matters). The tax index follows, cut to one
 * byte, and last comes the sum as 5 BCD bytes.
 */
package ru.valvovo.hardware.printer.Atol;

import java.nio.ByteBuffer;

public class AddTaxMessage extends AtolMessage {
    private static final byte CODE = -72;
    public static enum TaxModes{
        FOR_TOTAL,
        FOR_CURRENT
    }

    public AddTaxMessage(short password, TaxModes mode, int taxIndex, long summ, boolean isTest){
        super(CODE, password);
        mContent = new byte[8];
        ByteBuffer buffer = ByteBuffer.wrap(mContent);
        buffer.put(isTest ? (byte)0x01 : 0x00);
        buffer.put((byte)mode.ordinal());
        buffer.put((byte)taxIndex);
        buffer.put(DecToBCDArray(summ, 5));
    }
}
