/*
 * Builds the body of command 0x8D, a password followed by a one-byte document type. getInvoiceType
 * maps the adapter's invoice kinds onto those type bytes. The constructor stores the values and
 * calls init. setContent validates them and writes the five bytes.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.valvovo.hardware.printer.IPrinterAdapter;

public class OpenInvoiceMessage extends ShtrihMobileMessage {

    private int password;
    private byte type;

    /**
     * These are the four type bytes that isValid accepts; any type outside 0 to 3 is rejected.
     */
    public static class ShtrihInvoiceTypes{
        public static final byte TYPE_SELL = 0;
        public static final byte TYPE_BUY = 1;
        public static final byte TYPE_RETURN_SELL = 2;
        public static final byte TYPE_RETURN_BUY = 3;
    }

    public OpenInvoiceMessage(int password, byte type){
        this.password = password;
        this.type = type;
        init();
    }

    private void init(){
        mCode = (byte)0x8D;
        mLength = 6;
    }

    private boolean isValid(){
        if(password > 99999999 || password < 0) return false;
        if(type > 3 || type < 0) return false;
        return true;
    }

    @Override
    protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
        if(isValid()){
            // The body is 5 bytes: the password at offsets 0 to 3 and the type at offset 4.
            byte[] b = new byte[mLength - 1];
            ByteBuffer cbuf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            cbuf.putInt(password);
            cbuf.put(type);
            cbuf.position(0);
            cbuf.get(b);
            return b;
        }else{
            throw new IllegalArgumentException();
        }
    }

    /**
     * Only RETURN_SALE maps to TYPE_RETURN_SELL. A null value and every other invoice type map to
     * TYPE_SELL, so TYPE_BUY and TYPE_RETURN_BUY are never produced here.
     */
    public static byte getInvoiceType(IPrinterAdapter.InvoiceTypes invoiceType){
        if(invoiceType == null) return ShtrihInvoiceTypes.TYPE_SELL;

        switch(invoiceType){
            case SALE:
                return ShtrihInvoiceTypes.TYPE_SELL;
            case RETURN_SALE:
                return ShtrihInvoiceTypes.TYPE_RETURN_SELL;
            default:
                return ShtrihInvoiceTypes.TYPE_SELL;
        }
    }
}
