/*
 * Builds the 7-byte close-invoice body: a test/print flag, the device payment code chosen from the
 * caller's pay type, and the total as 5 BCD bytes, so a total of 1500 becomes 00 00 00 15 00.
 * Closing an invoice waits far longer than the base command timeout.
 */
package ru.valvovo.hardware.printer.Atol;

import java.nio.ByteBuffer;

import ru.valvovo.hardware.printer.IPrinterAdapter;

public class CloseInvoiceMessage extends AtolMessage{
    private final static byte CODE = 74;
    /**
     * Device payment codes; CalculateInvoiceMessage sends them too.
     */
    protected class AtolPayTypes {
        final static byte CASH = 1;
        final static byte VISA = 2;
        final static byte MASTERCARD = 3;
        final static byte CARD = 4;
    }
    private class FLAGS {
        final static byte PRINT_INVOICE        = 0b00000000;
        final static byte TEST_INVOICE         = 0b00000001;
    }
    public CloseInvoiceMessage(short password, IPrinterAdapter.PayTypes type, long total, boolean isTest) {
        super(CODE, password);
        mContent = new byte[7];
        ByteBuffer buffer = ByteBuffer.wrap(mContent);
        buffer.put(isTest ? FLAGS.TEST_INVOICE : FLAGS.PRINT_INVOICE);
        // Pay types other than CARD, VISA and MASTERCARD fall to the default and are sent as cash.
        switch (type){
            case CARD:
                buffer.put(AtolPayTypes.CARD);
                break;
            case VISA:
                buffer.put(AtolPayTypes.VISA);
                break;
            case MASTERCARD:
                buffer.put(AtolPayTypes.MASTERCARD);
                break;
            default: // CASH
                buffer.put(AtolPayTypes.CASH);
                break;
        }

        buffer.put(DecToBCDArray(total, 5));
    }

    @Override
    public int getTimeout() {
        // Replaces the default of 500 from AtolMessage.
        return 20000;
    }
}
