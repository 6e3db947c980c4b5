/*
 * Builds the body of command 0x1A, which holds a password and a register number. The constructor
 * sets the code and length directly, and setContent performs no range checks.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadCashRegisterMessage extends ShtrihMobileMessage {

    private int pass;
    private int regNum;

    public ReadCashRegisterMessage(int pass, int regNum) {

        this.pass=pass;
        this.regNum=regNum;
        this.mCode = 0x1A;
        this.mLength = 6;
    }

    @Override
    protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
        // allocate gives a zeroed 5-byte buffer, and array() returns the buffer's own backing
        // array.
        ByteBuffer byteBuffer = ByteBuffer.allocate(mLength-1).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(pass);
        // Only the low eight bits of regNum are sent, so 256 becomes 0.
        byteBuffer.put((byte)regNum);
        return byteBuffer.array();
    }
}
