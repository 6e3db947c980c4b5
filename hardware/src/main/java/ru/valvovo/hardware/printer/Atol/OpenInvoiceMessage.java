/*
 * Builds a 2-byte open-invoice body: a test/print flag, then the device invoice type mapped from
 * the caller's invoice type.
 */
package ru.valvovo.hardware.printer.Atol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.valvovo.hardware.printer.IPrinterAdapter;

public class OpenInvoiceMessage extends AtolMessage {
    private final static byte CODE = -110;
    /**
     * Device invoice type codes; the constructor sends only the two sell codes.
     */
    public static class AtolInvoiceTypes{
        public final static byte TYPE_SELL = 1;
        public final static byte TYPE_BUY = 4;
        public final static byte TYPE_RETURN_SELL = 2;
        public final static byte TYPE_RETURN_BUY = 5;
    }
    private class FLAGS {
        final static byte PRINT_INVOICE        = 0b00000000;
        final static byte TEST_INVOICE         = 0b00000001;
    }
    public OpenInvoiceMessage(short password, IPrinterAdapter.InvoiceTypes invoiceType, boolean isTest) {
        super(CODE, password);
        this.mContent = new byte[2];
        ByteBuffer buffer = ByteBuffer.wrap(mContent);
        buffer.order(ByteOrder.BIG_ENDIAN);
        // Sends 0x01 for a test invoice and 0x00 for a printed one.
        buffer.put(isTest ? FLAGS.TEST_INVOICE : FLAGS.PRINT_INVOICE);
        switch (invoiceType){
            case SALE:
                buffer.put(AtolInvoiceTypes.TYPE_SELL);
                break;
            case RETURN_SALE:
                buffer.put(AtolInvoiceTypes.TYPE_RETURN_SELL);
                break;
            // Every invoice type other than SALE and RETURN_SALE is opened as a sale.
            default: // SALE
                buffer.put(AtolInvoiceTypes.TYPE_SELL);
                break;
        }
    }
}
