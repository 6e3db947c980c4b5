/*
 * Builds a 12-byte sale body: a flag byte, the price and quantity as 5 BCD bytes each, and a
 * trailing zero byte.
 */
package ru.valvovo.hardware.printer.Atol;

import java.nio.ByteBuffer;

public class SaleMessage extends AtolMessage {
    private final static byte CODE = 82;
    private class OP_FLAGS {
        final static byte PRINT_INVOICE        = 0b00000000;
        final static byte TEST_INVOICE         = 0b00000001;
    }
    private class CASH_FLAGS{
        final static byte SKIP_CASH = 0b00000010;
    }

    protected SaleMessage(short password, long price, long quantity, boolean isTest) {
        super(CODE, password);
        mContent = new byte[12];
        ByteBuffer buffer = ByteBuffer.wrap(mContent);
        // SKIP_CASH is always set, so the flag byte is 0x02 for a printed sale and 0x03 for a
        // test.
        buffer.put((byte)(
                        (isTest ? OP_FLAGS.TEST_INVOICE : OP_FLAGS.PRINT_INVOICE)|
                        CASH_FLAGS.SKIP_CASH
        ));
        buffer.put(DecToBCDArray(price, 5));
        buffer.put(DecToBCDArray(quantity, 5));
        buffer.put((byte)0x0);
    }
}
