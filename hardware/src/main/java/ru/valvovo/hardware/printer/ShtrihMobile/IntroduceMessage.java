package ru.valvovo.hardware.printer.ShtrihMobile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IntroduceMessage extends ShtrihMobileMessage {

    private int password;
    private long amount;

    /**
     * Код команды: 0x50 (80). Длина сообщения: 10 байт.<br>
     * <u>Назначение</u><br>
     * Внести
     * @param password Пароль администратора или пароль кассира 4 байта
     * @param amount Сумма, на которую надо увеличить сумму наличных в кассе. 5 байт
     */
    public IntroduceMessage(int password, long amount) {
        this.password = password;
        this.amount = amount;
        init();
    }

    private void init() {
        mCode = 0x50;
        mLength = 10;
    }

    protected boolean isValid(){
        if(password > 99999999 || password < 0) return false;
        // The amount must fit in 5 bytes, 0..9999999999.
        if(amount > 9999999999L || amount < 0) return false;
        return true;
    }

    /**
     * The amount takes only 5 bytes. A temp buffer 4 bytes longer absorbs the full 8-byte putLong,
     * and only the first 9 bytes, password plus 5 amount bytes, are copied.
     */
    @Override
    protected byte[] setContent() throws IllegalArgumentException {
        if(isValid()){
            byte[] b = new byte[mLength - 1];
            byte[] temp = new byte[b.length + 4];
            ByteBuffer cbuf = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN);
            cbuf.putInt(password);
            cbuf.putLong(amount);
            System.arraycopy(temp, 0, b, 0, b.length);
            return b;
        }else{
            throw new IllegalArgumentException();
        }
    }
}
