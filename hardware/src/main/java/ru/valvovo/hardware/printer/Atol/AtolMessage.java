/*
 * Base of every command shown here: subclasses choose a command code and fill mContent, and
 * getByteCommand wraps password, code and body into one framed packet with DLE escaping and an XOR
 * checksum. Numeric fields, the password included, go out as packed BCD through DecToBCDArray, and
 * BCDtoLong reads such digits back. getTimeout gives a default wait that slower commands override,
 * and isValid checks the body length against MaxValues.
 */
package ru.valvovo.hardware.printer.Atol;

import static ru.valvovo.hardware.printer.Atol.AtolAdapter.KeyWords.DLE;
import static ru.valvovo.hardware.printer.Atol.AtolAdapter.KeyWords.ETX;
import static ru.valvovo.hardware.printer.Atol.AtolAdapter.KeyWords.STX;

import java.util.ArrayList;

import ru.valvovo.hardware.printer.PrinterRequest;

public class AtolMessage implements PrinterRequest{
    protected byte[] mPassword;
    protected byte mCode;
    /**
     * Stays null when a subclass sets no body; getByteCommand then sends only password and code,
     * but isValid rejects such a message.
     */
    protected byte[] mContent = null;
    protected AtolMessage(byte code, short password){
        this.mCode = code;
        this.mPassword = DecToBCDArray(password, 2);//packs the password into 2 BCD bytes (4 digits)
    }

    /**
     * Frame layout: STX, escaped password, code, escaped body, ETX, then an XOR checksum over
     * everything from the password through ETX.
     */
    public byte[] getByteCommand(){
        // The capacity is only a starting size; escape bytes can make the list grow past it.
        ArrayList<Byte> temp = new ArrayList<Byte>(6 + (mContent == null ? 0:mContent.length) + 1 + 1);
        for (int i = 0; i < mPassword.length; i++) {
            // the password is framed data too, so its DLE and ETX bytes are escaped as well
            if(mPassword[i] == DLE || mPassword[i] == ETX){
                temp.add(DLE);
            }
            temp.add(mPassword[i]);
        }
        temp.add(mCode);
        if (mContent != null) {
            for (int i = 0; i < mContent.length; i++) {
                // escape DLE and ETX bytes with a leading DLE
                if(mContent[i] == DLE || mContent[i] == ETX){
                    temp.add(DLE);
                }
                temp.add(mContent[i]);
            }
        }
        temp.add(ETX);
        // STX is inserted only after the checksum is taken, so it stays outside it; the ETX and
        // checksum bytes themselves are never escaped.
        temp.add(getCRC(temp.toArray(new Byte[] {})));
        temp.add(0, STX);
        byte[] result = new byte[temp.size()];
        int j = 0;
        for(Byte b : temp){
            result[j++] = b;
        }
        return result;
    }

    @Override
    public int getTimeout() {
        // Default wait; commands that take longer, such as closing an invoice or a shift, override
        // it.
        return 500;
    }

    private byte getCRC(Byte content[]) {
        // XOR of every byte, so 0x01, 0x02, 0x03 gives 0x00; the array is never empty here because
        // password, code and ETX are always present.
        byte CRC = content[0];
        for (int i = 1; i < content.length; i++) {
            CRC ^= content[i];
        }
        return CRC;
    }

    protected boolean isValid(){
        // A null body fails, but an empty array passes.
        if(mContent==null || mContent.length > MaxValues.MAX_CONTENT_LENGTH)
            return false;
        return true;
    }

    protected static long BCDtoLong(byte[] bcd, int start, int end){
        long result = 0;
        for(int i = start; i<end; i++) {
            result *= 100;
            // Each byte holds two digits, high nibble tens and low nibble units, so 0x01 0x23 0x45
            // reads as 12345; masking with 0xFF before the shift stops bytes above 0x7F from
            // sign-extending.
            result += bcd[i] & (byte)0x0F;
            result += 10 * (((0xFF & bcd[i]) >> 4) & (byte)0x0F);
        }
        return result;
    }

    /**
     * Packs num right-aligned into length BCD bytes: 12345 with length 5 gives 00 00 01 23 45.
     * Zero yields all zero bytes, and a value with more than 2*length digits makes startBytes
     * negative, so the copy throws.
     */
    protected static byte[] DecToBCDArray(long num, int length)
    {
        int digits = 0;
        long temp = num;
        while (temp != 0)
        {
            digits++;
            temp /= 10;
        }
        int byteLen = digits % 2 == 0 ? digits / 2 : (digits + 1) / 2;
        boolean isOdd = digits % 2 != 0;
        byte[] bcd = new byte[byteLen];
        // Digits come off the least significant end, each pair filling low nibble then high
        // nibble, so 12345 first becomes 45 23 01.
        for (int i = 0; i < digits; i++)
        {
            byte digit = (byte)(num % 10);
            if (i == digits - 1 && isOdd)
                bcd[i / 2] = digit;
            else if (i % 2 == 0)
                bcd[i / 2] = digit;
            else
            {
                bcd[i / 2] |= (byte) (digit << 4);
            }
            num /= 10;
        }
        // Reverses the bytes so the most significant pair comes first.
        for(int i = 0; i < byteLen / 2; i++)
        {
            byte tmp = bcd[i];
            bcd[i] = bcd[byteLen - i - 1];
            bcd[byteLen - i - 1] = tmp;
        }
        int startBytes = length - byteLen;
        byte[] result = new byte[length];
        for(int i=startBytes;i<length;i++){
            result[i] = bcd[i-startBytes];
        }
        return result;
    }

    public static final class MaxValues{
        /**
         * 9999, the largest value that fits the 4 BCD digits the password gets.
         */
        public final static int MAX_PASSWORD_VALUE = 0x0000270F;
        public final static long MAX_QUANTITY_VALUE = 0xFFFFFFFFL;
        public final static int MAX_STRING_LENGTH = 0x20;
        public final static long MAX_TOTAL_VALUE = 0xFFFFFFFFL;
        public final static long MAX_PRICE_VALUE = 0xFFFFFFFFL;
        /**
         * isValid refuses any unescaped body longer than this.
         */
        public final static int MAX_CONTENT_LENGTH = 46;
    }
}
