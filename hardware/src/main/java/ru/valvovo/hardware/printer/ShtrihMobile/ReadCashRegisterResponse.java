/*
 * Decodes the reply to command 0x1A into a single unsigned amount.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

public class ReadCashRegisterResponse extends ShtrihMobileResponse {

    public ReadCashRegisterResponse(int errorCode, byte[] messageContent) {
        super(errorCode, messageContent);
    }

    public long getValue(){
        long result;
        // Bytes 2 to 7 form a little-endian six-byte unsigned value; & 255 stops sign extension.
        // For example, 10 27 00 00 00 00 gives 10000.
        result=((long)(mMessageContent[7] & 255)) << 40 | ((long)(mMessageContent[6] & 255)) << 32 | ((long)(mMessageContent[5] & 255)) << 24 | ((long)(mMessageContent[4] & 255)) << 16 | ((long)(mMessageContent[3] & 255)) << 8 | ((long)(mMessageContent[2] & 255));
        return result;
    }
}
