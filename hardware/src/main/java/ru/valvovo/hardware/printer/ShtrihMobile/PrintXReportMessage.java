/*
 * Builds the body of command 0x40, which per its Javadoc prints an X report and carries only the
 * administrator password. The constructor calls init before storing the password. setContent
 * validates the password range and encodes it.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class PrintXReportMessage extends ShtrihMobileMessage {

    private int password;

    /**
     * Код команды: 0x40 (64).
     * Печатать X-отчет
     * @param adminPassword пароль администратора
     */
    public PrintXReportMessage(int adminPassword){
        init();
        this.password = adminPassword;
    }

    private void init() {
        mCode = (byte)0x40;
        mLength = 5;
    }

    private boolean isValid(){
        // The valid range is 0 to 99999999. Other values make setContent throw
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
            // Little-endian order sends password 30 as 1E 00 00 00.
            cbuf.putInt(password);
            cbuf.position(0);
            cbuf.get(b);
            return b;
        }else{
            throw new IllegalArgumentException();
        }
    }
}
