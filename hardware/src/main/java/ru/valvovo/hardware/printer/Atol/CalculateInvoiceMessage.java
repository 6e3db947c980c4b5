/*
 * Builds the 7-byte body of a calculate-invoice command: test flag, device payment code and the
 * total as 5 BCD bytes. It has the same layout as CloseInvoiceMessage and uses that class's
 * payment codes.
 */
package ru.valvovo.hardware.printer.Atol;

import java.nio.ByteBuffer;

import ru.valvovo.hardware.printer.IPrinterAdapter;

public class CalculateInvoiceMessage extends AtolMessage {
    private final static byte CODE = -103;
    public CalculateInvoiceMessage(short password, IPrinterAdapter.PayTypes type, long total, boolean isTest){
        super(CODE, password);
        mContent = new byte[7];
        ByteBuffer buffer = ByteBuffer.wrap(mContent);
        buffer.put(isTest ? (byte)0x01 : 0x00);
        switch(type){
            case CARD:
                buffer.put(CloseInvoiceMessage.AtolPayTypes.CARD);
                break;
            case VISA:
                buffer.put(CloseInvoiceMessage.AtolPayTypes.VISA);
                break;
            case MASTERCARD:
                buffer.put(CloseInvoiceMessage.AtolPayTypes.MASTERCARD);
                break;
            // Any pay type not listed above, CASH included, is sent as the cash code.
            default:
                buffer.put(CloseInvoiceMessage.AtolPayTypes.CASH);
        }
        buffer.put(DecToBCDArray(total, 5));
    }
}
