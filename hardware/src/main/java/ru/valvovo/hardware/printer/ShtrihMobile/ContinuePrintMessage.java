/*
 * Builds the body of command 0xB0, which carries only the administrator password; the Javadoc
 * describes it as resuming the last print command. init sets the code and length. setContent
 * checks the range and writes the password.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ContinuePrintMessage extends ShtrihMobileMessage {
    private int password;

    /**
     * Продолжить печать
     * <u>Назначение</u><br>
     * Продолжить выполнение последней команды на печать
     * @param password пароль администратора
     */
    public ContinuePrintMessage(int password){
        this.password = password;
        init();
    }

    private void init(){
        mCode = (byte)0xB0;
        mLength = 5;
    }

    private boolean isValid(){
        // The password must lie between 0 and 99999999, or setContent throws
        // IllegalArgumentException.
        if (password > 99999999 || password < 0) return false;
        return true;
    }

    @Override
    protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
        if(isValid()){
            // The body is mLength - 1 = 4 bytes, room for exactly one int.
            byte[]b = new byte[mLength - 1];

            ByteBuffer cbuf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            // The value is stored low byte first, so password 1 is sent as 01 00 00 00.
            cbuf.putInt(password);
            cbuf.position(0);
            cbuf.get(b);
            return b;
        }else{
            throw new IllegalArgumentException();
        }
    }
}
