/*
 * Open-shift command whose one-byte body is 0x01 when isTest is set and 0x00 otherwise.
 */
package ru.valvovo.hardware.printer.Atol;

public class OpenShiftMessage extends AtolMessage {
    private final static byte CODE = -102;
    private class FLAGS{
        final static byte PRINT          = 0b00000000;
        final static byte TEST           = 0b00000001;
    }
    public OpenShiftMessage(short password, boolean isTest) {
        super(CODE, password);
        this.mContent = new byte[1];
        this.mContent[0] = isTest ? FLAGS.TEST : FLAGS.PRINT;
    }
}
