/*
 * Builds the body of command 0xC1, which per its Javadoc prints a line range of an image sent
 * earlier. The constructor stores the password and line numbers. setContent checks that both lines
 * lie in 0 to 199 and are in order, then writes six bytes.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PrintImageMessage extends ShtrihMobileMessage {

    private int password;
    private int startLine;
    private int endLine;

    /**
     * Код команды: 0xC1 (193).<br>
     * <u>Назначение</u><br>
     * Печать изображения, переданного ранее.
     * @param password Пароль системного администратора 4 байта
     * @param startLine Первая строка 1 байт (0…199)
     * @param endLine Последняя строка 1 байт (0…199)
     */
    public PrintImageMessage(int password, int startLine, int endLine){
        this.password = password;
        this.startLine = startLine;
        this.endLine = endLine;
        init();
    }

    private void init(){
        mCode = (byte)0xC1;
        mLength = 7;
    }

    private boolean isValid(){
        if(password > 99999999 || password < 0) return false;
        if(startLine < 0 || startLine > 199) return false;
        // The range must not be reversed. For example, start 10 with end 5 is rejected, while
        // equal values print a single line.
        if(endLine < 0 || endLine > 199 || endLine < startLine) return false;
        return true;
    }

    @Override
    protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {

        if(isValid()){
            // The body is 6 bytes: the password, then the first and last line numbers.
            byte[] b = new byte[mLength - 1];
            ByteBuffer cbuf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            cbuf.putInt(password);
            // Lines above 127 turn negative as Java bytes but keep their bit pattern, so 199 is
            // still sent as 0xC7.
            cbuf.put((byte)startLine);
            cbuf.put((byte)endLine);
            cbuf.position(0);
            cbuf.get(b);
            return b;
        }else{
            throw new IllegalArgumentException();
        }
    }
}
