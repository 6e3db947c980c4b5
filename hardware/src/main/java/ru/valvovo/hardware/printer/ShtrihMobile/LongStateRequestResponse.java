/*
 * Reads fields at fixed offsets of a long state reply. Each getter wraps the content in a new
 * little-endian buffer and reads at an offset taken from Consts.Bytes. isFMDavailible tests a
 * single bit. toString logs a hex dump and two of these fields before returning the base string.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.valvovo.hardware.reader.emv.Utils;

public class LongStateRequestResponse extends ShtrihMobileResponse {
    public LongStateRequestResponse(int errorCode, byte[] messageContent) {
        super(errorCode, messageContent);
    }

    public static class Consts{
        private static class Bytes{
            /**
             * Offsets into the response content. The document number is 2 bytes, the device number
             * 4 bytes and the closed-shift number 2 bytes.
             */
            private static final int DOCUMENT_ID = 10;
            private static final int DEVICE_ID = 31;
            private static final int SHIFT_ID = 35;

        }
    }

    @Override
    public String toString(){
        // Every toString call, including implicit calls from string concatenation, writes these
        // two log lines as a side effect.
        Log.i(getClass().getSimpleName(), Utils.byteArrayToHexString(mMessageContent));
        Log.i(getClass().getSimpleName(), "PRINTER ID : " + getDeviceID() + " | DOCUMENT ID : " + String.valueOf(getLastDocumentID()));
        return super.toString();
    }

    public int getDeviceID(){
        ByteBuffer cbuf = ByteBuffer.wrap(this.mMessageContent).order(ByteOrder.LITTLE_ENDIAN);
        // Reads offsets 31 to 34 as a signed int, so the content must have at least 35 bytes.
        cbuf.position(Consts.Bytes.DEVICE_ID);
        return cbuf.getInt();
    }

    /**
     * Reads 2 bytes at offset 10 as an unsigned number, 0 to 65535.
     */
    public int getLastDocumentID(){
        ByteBuffer cbuf = ByteBuffer.wrap(this.mMessageContent).order(ByteOrder.LITTLE_ENDIAN);
        cbuf.position(Consts.Bytes.DOCUMENT_ID);
        // The mask undoes sign extension: bytes 34 12 give 4660, and bytes FF FF give 65535 rather
        // than -1.
        return cbuf.getShort() & 0xFFFF;
    }

    public short getLastClosedShiftID(){
        ByteBuffer cbuf = ByteBuffer.wrap(this.mMessageContent).order(ByteOrder.LITTLE_ENDIAN);
        cbuf.position(Consts.Bytes.SHIFT_ID);
        // There is no mask here, so values above 32767 come back negative. For example, bytes FF
        // 80 give -32513.
        return cbuf.getShort();
    }

    /**
     * Bit 6 of byte 12.
     */
    public boolean isFMDavailible(){
        int bitToCheck = 6;

        byte b = mMessageContent[12];
        // The shift sign-extends a negative byte, but & 0x1 keeps only bit 6, so both 0x40 and
        // 0xC0 give true.
        return ((b >> bitToCheck)&0x1) == 1;
    }
}
