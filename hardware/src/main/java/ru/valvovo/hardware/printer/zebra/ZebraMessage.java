/*
 * Common framing for printer requests. Subclasses pass a command code, password and operator to
 * the constructor and supply a parameter block through getParams. getRequest wraps them as ESC,
 * 0x80, a 2-byte total length, the add-params byte, the code, the encoded password, the operator
 * byte, the parameters and a checksum. Static helpers encode text as CP866, amounts as two-decimal
 * strings and dates as 7 little-endian bytes.
 */
package ru.valvovo.hardware.printer.zebra;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Locale;

import ru.valvovo.hardware.charsets.Cp866;
import ru.valvovo.hardware.printer.PrinterRequest;

public abstract class ZebraMessage implements PrinterRequest {

    private final static Cp866 encoder = new Cp866();
    private final String password;
    private final byte requestCode;
    private final int operatorID;

    public enum KeyWord {
        ESC((byte) 0x1B),
        SP((byte) 0x80);

        KeyWord(byte _code) {
            code = _code;
        }

        byte code;
    }

    protected static byte[] encode(String string) {
        return encoder.encode(string).array();
    }

    protected static byte[] encodeDate(Calendar date) {
        ByteBuffer bb = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) date.get(Calendar.YEAR));
        // Calendar months start at 0, so one is added to give 1 to 12.
        bb.put((byte) (date.get(Calendar.MONTH) + 1));
        bb.put((byte) date.get(Calendar.DAY_OF_MONTH));
        bb.put((byte) date.get(Calendar.HOUR_OF_DAY));
        bb.put((byte) date.get(Calendar.MINUTE));
        bb.put((byte) date.get(Calendar.SECOND));
        return bb.array();
    }

    protected static byte[] encode(long summ) {
        // The amount is in hundredths, so 12345 becomes the text 123.45.
        String string = String.format(Locale.ENGLISH, "%.2f", summ / 100.0);
        return encode(string);
    }

    protected static byte[] encode(double summ) {
        String string = String.format(Locale.ENGLISH, "%.2f", summ);
        return encode(string);
    }

    protected byte[] params;
    private boolean isResponseSimple = true;

    protected ZebraMessage() {
        this.requestCode = 0;
        this.password = null;
        this.operatorID = 0;
        this.isResponseSimple = true;
    }

    protected ZebraMessage(byte requestCode, String psw, int operator, boolean is_response_simple) {
        this.isResponseSimple = is_response_simple;
        this.requestCode = requestCode;
        this.password = psw;
        this.operatorID = operator;
    }

    protected abstract byte[] getParams();

    /**
     * Flags byte placed after the length field. It is zero unless a subclass overrides it, as
     * OpenInvoiceMessage does for non-sale types.
     */
    protected byte getAddParams() {
        return 0;
    }

    public int getLength() {
        // The fixed 12 bytes cover ESC, 0x80, length, add-params, code, operator and checksum (8
        // bytes), plus a password that must encode to exactly 4 bytes.
        return 12 + (getParams() == null ? 0 : getParams().length);
    }

    public byte[] getRequest() {
        ByteBuffer bb = ByteBuffer.allocate(getLength()).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(KeyWord.ESC.code);
        bb.put(KeyWord.SP.code);
        bb.putShort((short) getLength());
        bb.put(getAddParams());
        bb.put(requestCode);
        bb.put(encode(password));
        bb.put((byte) this.operatorID);
        if (getParams() != null && getParams().length > 0)
            bb.put(getParams());
        // The last byte of the buffer is still zero here, so the checksum covers everything
        // written so far.
        byte CRC = getCRC(bb.array());
        bb.put(CRC);
        return bb.array();
    }

    /**
     * Sums all bytes modulo 256 and returns the complement, so the whole frame, checksum included,
     * sums to zero modulo 256. For example, bytes summing to 0x10 give 0xF0.
     */
    private byte getCRC(byte[] array) {
        byte sum = 0;
        for (int i = 0; i < array.length; i++)
            sum = (byte) ((sum + array[i]) % 256);
        sum = (byte) (256 - sum);
        return sum;
    }

    public boolean isResponseSimple() {
        return this.isResponseSimple;
    }

    public boolean hasReponse() {
        return true;
    }
}
