/*
 * Builds the body of command 0xAD, which holds only the administrator password. The constructor
 * stores the password, init sets the code and the five-byte length, and setContent encodes the
 * value after checking its range.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GetFMDStateMessage extends ShtrihMobileMessage {

    private int adminPassword;

    public GetFMDStateMessage(int adminPassword){
        this.adminPassword = adminPassword;
        init();
    }

    private void init(){
        mCode = (byte)0xAD;
        mLength = 5;
    }

    private boolean isValid(){
        // Negative passwords and those above 99999999 are refused with IllegalArgumentException.
        if(this.adminPassword > 99999999 || this.adminPassword < 0 ) return false;
        return true;
    }

    @Override
    protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
        if(isValid()){
            // A 4-byte body, filled completely by the little-endian int below.
            byte[] b = new byte[mLength - 1];
            ByteBuffer cbuf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            cbuf.putInt(this.adminPassword);
            cbuf.position(0);
            cbuf.get(b);
            return b;
        }else{
            throw new IllegalArgumentException();
        }
    }
}
