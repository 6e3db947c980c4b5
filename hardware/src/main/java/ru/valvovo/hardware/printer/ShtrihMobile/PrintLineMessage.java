/*
 * Builds the body of command 0x17, which prints one line of up to 48 characters. The constructor
 * stores the text and password. setContent validates them and writes the password, the constant
 * TAPE_CHECK byte and the cp1251 text into a space-padded buffer.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class PrintLineMessage extends ShtrihMobileMessage {

    private String line;
    private int password;
    private final static byte TAPE_CHECK = 0x02;

    /**
     * Код команды: 0x17 (23). Длина сообщения: 54 байта.<br>
     * <u>Назначение</u><br>
     * Напечатать строку.
     * @param password Пароль администратора или пароль кассира 4 байта
     * @param line Печатаемая строка, не более 48 символов
     */
    public PrintLineMessage(int password, String line) {
        this.line = line;
        this.password = password;
        init();
    }

    private void init() {
        mCode = 0x17;
        mLength = 54;
    }

    private boolean isValid() {
        // A null line is rejected here rather than failing later in getBytes.
        if(line == null || line.length() > 48) return false;
        if(password > 99999999 || password < 0) return false;
        return true;
    }

    @Override
    protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
        if(isValid()){
            // The body is 53 bytes: 4 for the password, 1 for the TAPE_CHECK flag and 48 for the
            // text.
            byte[] b = new byte[mLength - 1];
            // Space fill pads shorter lines to the full 48 characters.
            Arrays.fill(b, (byte)0x20);

            ByteBuffer cbuf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            cbuf.putInt(password);

            cbuf.put(TAPE_CHECK);
            // cp1251 is a single-byte charset, so the 48-character limit also caps the text at 48
            // bytes, which ends exactly at the buffer limit.
            cbuf.put(line.getBytes("cp1251"));
            cbuf.position(0);
            cbuf.get(b);
            return b;
        }else{
            throw new IllegalArgumentException();
        }
    }

}
