/*
 * Builds the body of command 0x88, which holds only a four-byte password; the Javadoc describes it
 * as cancelling the current document. The constructor stores the password and calls init for the
 * code and length. setContent then validates the password and encodes it.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CancellationMessage extends ShtrihMobileMessage {

    private int password;


    /**
     * Сообщение, для отмены текущего документа
     * @param password пароль администратора ККМ
     */
    public CancellationMessage(int password) {
        this.password = password;
        init();
    }

    private void init() {
        mCode = (byte) 0x88;
        mLength = 5;
    }

    private boolean isValid() {
        // The password must be between 0 and 99999999. Any other value makes setContent throw
        // IllegalArgumentException.
        if (password > 99999999 || password < 0) return false;
        return true;
    }

    @Override
    protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
        if (isValid()) {
            // The body is mLength - 1 = 4 bytes, exactly one little-endian int.
            byte[] b = new byte[mLength - 1];

            ByteBuffer cbuf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            cbuf.putInt(password);
            cbuf.position(0);
            cbuf.get(b);
            return b;
        } else {
            throw new IllegalArgumentException();
        }
    }
}
