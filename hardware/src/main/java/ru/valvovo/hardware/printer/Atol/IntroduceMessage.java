/*
 * Builds a 6-byte body: a test/print flag byte, then the amount as 5 BCD bytes, so 250 becomes 00
 * 00 00 02 50.
 */
package ru.valvovo.hardware.printer.Atol;

import java.nio.ByteBuffer;

public class IntroduceMessage extends AtolMessage {
    private final static byte CODE = 73;
    public IntroduceMessage(short password, long amount, boolean isTest) {
        super(CODE, password);
        mContent = new byte[6];
        ByteBuffer buffer = ByteBuffer.wrap(mContent);
        buffer.put(isTest ? (byte)0x01 : 0x00);
        buffer.put(DecToBCDArray(amount, 5));
    }
}
