/*
 * Builds the body of command 0x1E, which carries a password, a table number, a row, a field and a
 * value. The constructor fixes the body size from maxByteValueLength. setContent checks the limits
 * and lays the parts out in order. The value is encoded according to its runtime type.
 * fillWithSpaces picks space or zero padding for strings.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ChangeTableValueMessage<TableValueType> extends ShtrihMobileMessage {
    protected int sysAdminPass;
    protected TableValueType newValue;
    protected int maxByteValueLength;
    protected byte tableNum;
    protected byte field;
    protected int row;

    private boolean fillWithSpaces = true;

    public ChangeTableValueMessage(int sysAdminPass, TableValueType newValue, int maxByteValueLength, byte tableNum, byte field, int row){
        this.sysAdminPass = sysAdminPass;
        this.newValue = newValue;
        this.maxByteValueLength = maxByteValueLength;
        this.tableNum = tableNum;
        this.field = field;
        this.row = row;
        init();
    }

    /**
     * The casts keep only the low eight bits, so a table number of 300 becomes 44.
     */
    public ChangeTableValueMessage(int sysAdminPass, TableValueType newValue, int maxByteValueLength, int tableNum, int field, int row){
        this(sysAdminPass, newValue, maxByteValueLength, (byte)tableNum, (byte)field, row);
    }

    private void init(){
        mCode = (byte)0x1E;
        // With maxByteValueLength capped at 57 by isValid, mLength is at most 66.
        mLength = (byte)(9 + maxByteValueLength);
    }

    protected boolean isValid(){
        if(this.tableNum > 11) return false;
        if(this.sysAdminPass >  99999999) return false;
        if(this.maxByteValueLength > 57) return false;
        return true;
    }

    @Override
    protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
        if(isValid()){
            // The body has 8 + maxByteValueLength bytes: 4 for the password, 1 for the table, 2
            // for the row, 1 for the field, then the value. For example, a limit of 40 gives 48
            // bytes.
            byte[] b = new byte[mLength - 1];
            // Only strings with fillWithSpaces on are space-padded. Everything else leaves the
            // zeros of the new array.
            if(newValue instanceof String && fillWithSpaces) Arrays.fill(b, (byte)0x20);

            ByteBuffer cbuf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            cbuf.putInt(this.sysAdminPass);
            cbuf.put(this.tableNum);
            cbuf.putInt(this.row);
            // putInt wrote the row into offsets 5 to 8. Stepping back two bytes keeps only the low
            // 16 bits, so row 3 becomes 03 00 and the field lands at offset 7.
            cbuf.position(cbuf.position() - 2);
            cbuf.put(this.field);
            // A String takes one cp1251 byte per character and gets BufferOverflowException if it
            // exceeds the value area. Integer takes 4 bytes, Short 2 and Byte 1. Any other type is
            // rejected.
            if(this.newValue instanceof String){
                cbuf.put(((String)this.newValue).getBytes("cp1251"));
            }else if(this.newValue instanceof Integer){
                cbuf.putInt((int)this.newValue);
            }else if(this.newValue instanceof Short){
                cbuf.putShort((short)this.newValue);
            }else if(this.newValue instanceof Byte){
                cbuf.put((byte)this.newValue);
            }else{
                throw new IllegalArgumentException();
            }
            cbuf.position(0);
            cbuf.get(b);
            return b;
        }else{
            throw new IllegalArgumentException();
        }
    }

    /**
     * Affects only String values, and only if it is called before setContent.
     */
    public void fillWithSpaces(boolean fill){
        this.fillWithSpaces = fill;
    }
}
