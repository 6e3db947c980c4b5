/*
 * Builds the body of command 0xE0, which per its Javadoc opens the shift and holds the system
 * administrator password. The constructor calls init for the code and the five-byte length before
 * storing the password. setContent validates and writes it.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OpenShiftMessage extends ShtrihMobileMessage {

    private int password;

    /**
     * Код команды: 0xE0 (224).<br>
     * <u>Назначение</u><br>
     * Открыть смену.
     * @param password Пароль системного администратора 4 байта
     */
    public OpenShiftMessage(int password) {
        init();
        this.password = password;
    }

    @Override
    protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
        if(isValid()){
            // The body is mLength - 1 = 4 bytes, exactly the little-endian password.
            byte[] b = new byte[mLength - 1];

            ByteBuffer cbuf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            cbuf.putInt(password);
            cbuf.position(0);
            cbuf.get(b);
            return b;
        }else{
            throw new IllegalArgumentException();
        }
    }

    private void init(){
        mCode = (byte)0xE0;
        mLength = 5;
    }

    private boolean isValid(){
        // Only values above 99999999 are rejected here.
        if(password > 99999999) return false;
        return true;
    }
}
