/*
 * Builds a table-write body: the table number as one byte, the row as 2 BCD bytes and the field as
 * one byte, then the value. The value's encoding depends on its runtime type: a String is encoded
 * in Cp866, a Byte is sent as is, and a Short becomes 2 BCD bytes. isValid accepts only those
 * three types.
 */
package ru.valvovo.hardware.printer.Atol;

import java.nio.ByteBuffer;
import java.util.Arrays;

import ru.valvovo.hardware.charsets.Cp866;

public class ChangeTableValueMessage<T> extends AtolMessage {
    private static final byte CODE = 80;
    private T value;
    /**
     * Holds the size of the value part; it stays 0 for any other type, leaving a 4-byte body that
     * isValid rejects.
     */
    private int valueBytes;
    public ChangeTableValueMessage(short password, int table, int row, int field, T value) {
        this(password, (short)table, (short)row, (short)field, value);
    }
    public ChangeTableValueMessage(short password, short table, short row, short field, T value) {
        super(CODE, password);
        this.value = value;
        // Strings take a fixed 32-byte slot, prefilled with spaces so that shorter text comes out
        // padded; a longer string gets room for all of it, and isValid then refuses it.
        if(value instanceof String)
            valueBytes = Math.max(32, ((String) value).length());
        if(value instanceof Byte)
            valueBytes = 1;
        if(value instanceof Short)
            valueBytes = 2;
        mContent = new byte[4+valueBytes];
        if(value instanceof String)
            Arrays.fill(mContent, (byte)' ');
        ByteBuffer buffer = ByteBuffer.wrap(mContent);
        buffer.put((byte)table);
        // Row 12 is sent as bytes 00 12.
        buffer.put(DecToBCDArray(row, 2));
        buffer.put((byte)field);
        if(value instanceof String)
            buffer.put(new Cp866().encode((String)value));
        if(value instanceof Byte)
            buffer.put((Byte) value);
        // A Short of 1234 is sent as bytes 12 34.
        if(value instanceof Short)
            buffer.put(DecToBCDArray((Short) value, 2));
    }

    @Override
    protected boolean isValid() {
        if(value instanceof Byte || value instanceof Short || value instanceof String){
            if(valueBytes > 32)
                return false;
            return super.isValid();
        }
        return false;
    }
}
