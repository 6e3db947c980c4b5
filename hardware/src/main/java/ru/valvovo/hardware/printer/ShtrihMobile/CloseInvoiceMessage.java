/*
 * Builds the 78-byte body of command 0x85: a password, four payment amounts, four tax bytes and up
 * to 48 characters of text. The constructor stores the values. setContent validates the ranges and
 * packs each amount into five little-endian bytes by writing a long and stepping back over its
 * upper three bytes.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class CloseInvoiceMessage extends ShtrihMobileMessage {

    private int password;
    private long cashAmount;
    private long visaAmount;
    private long mastercardAmount;
    private long cardAmount;

    private byte tax1 = 0;
    private byte tax2 = 0;
    private byte tax3 = 0;
    private byte tax4 = 0;

    private String message;


    public CloseInvoiceMessage(int password, long cashAmount, long visaAmount, long mastercardAmount, long cardAmount,
                               int tax1, int tax2, int tax3, int tax4, String message){
        init();
        this.password = password;
        this.cashAmount = cashAmount;
        this.visaAmount = visaAmount;
        this.mastercardAmount = mastercardAmount;
        this.cardAmount = cardAmount;
        // The tax values are only cast to byte and never validated, so 256 becomes 0.
        this.tax1 = (byte)tax1;
        this.tax2 = (byte)tax2;
        this.tax3 = (byte)tax3;
        this.tax4 = (byte)tax4;
        this.message = message;
    }

    private void init(){
        mCode = (byte)0x85;
        mLength = 79;
    }

    private boolean isValid(){
        if(password > 99999999 || password < 0) return false;
        // The limit 9999999999 is below 2^40, so every accepted amount fits in the five bytes that
        // are kept.
        if(cashAmount > 9999999999L || cashAmount < 0) return false;
        if(visaAmount > 9999999999L || visaAmount < 0) return false;
        if(mastercardAmount > 9999999999L || mastercardAmount < 0) return false;
        if(cardAmount > 9999999999L || cardAmount < 0 ) return false;
        if(message.length() > 48) return false;
        return true;
    }

    @Override
    protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
        if(isValid()){
            byte[] b = new byte[mLength - 1];
            // Space fill pads the text area after a message shorter than 48 characters.
            Arrays.fill(b, (byte)0x20);

            ByteBuffer cbuf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            cbuf.putInt(password);
            // The cash amount occupies offsets 4 to 8, so 150 is stored as 96 00 00 00 00. Visa,
            // mastercard and card follow at 9, 14 and 19. The three high bytes of each long are
            // overwritten by the next field.
            cbuf.putLong(cashAmount);
            cbuf.position(cbuf.position() - 3);
            cbuf.putLong(visaAmount);
            cbuf.position(cbuf.position() - 3);
            cbuf.putLong(mastercardAmount);
            cbuf.position(cbuf.position() - 3);
            cbuf.putLong(cardAmount);
            cbuf.position(cbuf.position() - 3);
            // These zeros go at offsets 24 and 25 and overwrite the card amount's spill. tax1
            // lands on the last spilled byte at offset 26.
            cbuf.put((byte)0);
            cbuf.put((byte)0);
            cbuf.put(this.tax1);
            cbuf.put(this.tax2);
            cbuf.put(this.tax3);
            cbuf.put(this.tax4);
            // The text starts at offset 30. Since cp1251 uses one byte per character, 48
            // characters end exactly at byte 78.
            cbuf.put(this.message.getBytes("cp1251"));
            cbuf.position(0);
            cbuf.get(b);
            return b;
        }else{
            throw new IllegalArgumentException();
        }
    }
}
