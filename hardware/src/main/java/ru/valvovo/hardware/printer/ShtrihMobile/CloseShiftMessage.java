/*
 * Builds the body of command 0x41, which per its Javadoc closes the shift and carries only a
 * four-byte password. init sets the code and length. setContent validates the password range and
 * encodes it little-endian.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class CloseShiftMessage extends ShtrihMobileMessage {

    private int password;

    /**
     * Код команды: 0x41 (65).<br>
     * <u>Назначение</u><br>
     * Закрыть смену
     * @param adminPassword Пароль администратора 4 байта
     */
    public CloseShiftMessage(int adminPassword) {
        init();
        this.password = adminPassword;
    }

    private void init(){
        mCode = 0x41;
        mLength = 5;
    }

    private boolean isValid(){
        // Accepts 0 to 99999999, the eight-digit range. Anything else makes setContent throw
        // IllegalArgumentException.
        if(password > 99999999 || password < 0) return false;
        return true;
    }

    @Override
    protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
        if(isValid()){
            // The body is mLength - 1 = 4 bytes.
            byte[] b = new byte[mLength - 1];
            Arrays.fill(b, (byte)0x20);

            ByteBuffer cbuf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            // Little-endian order puts the low byte first, so password 30 becomes 1E 00 00 00.
            cbuf.putInt(password);
            cbuf.position(0);
            cbuf.get(b);
            return b;
        }else{
            throw new IllegalArgumentException();
        }
    }
}
