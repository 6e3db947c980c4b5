/*
 * Builds the request that opens a receipt: a 14-byte block of the current date and time, a type
 * byte and a fixed tail. The block is built on the first getParams call, so the timestamp is taken
 * when the request is first framed, not at construction.
 */
package ru.valvovo.hardware.printer.zebra;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

import ru.valvovo.hardware.printer.IPrinterAdapter;

public class OpenInvoiceMessage extends ZebraMessage {

    private final static byte CODE = (byte)0x0F;
    private byte[] params;
    private final byte type;

    public OpenInvoiceMessage(IPrinterAdapter.InvoiceTypes type, String psw, int operator) {
        super(CODE, psw, operator, true);
        // SALE maps to type 6; any other invoice type maps to 4.
        this.type = type == IPrinterAdapter.InvoiceTypes.SALE? (byte)0x06: (byte)0x04;
    }

    public OpenInvoiceMessage(byte type, String psw, int operator) {
        super(CODE, psw, operator, true);
        this.type = type;
    }

    @Override
    protected byte[] getParams() {
        if(params == null) {
            params = new byte[14];
            ByteBuffer bb = ByteBuffer.wrap(params).order(ByteOrder.LITTLE_ENDIAN);
            bb.put(encodeDate(Calendar.getInstance()));
            bb.put(type);
            bb.put((byte)0x01);
            bb.put((byte)0x00);
            bb.put((byte)0x00);
            bb.put((byte)0x00);
            bb.put((byte)0x00);
            bb.put((byte)0x00);
        }
        return params;
    }

    @Override
    protected byte getAddParams() {
        // Type 6 keeps the base add-params byte of 0. Any other type, including a raw byte given
        // to the second constructor, sets it to 0x80.
        return this.type == 6? super.getAddParams(): (byte)0x80;
    }
}
