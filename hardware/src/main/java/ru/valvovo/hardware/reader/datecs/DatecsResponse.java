/*
 * Wraps one received frame and reads its fields at fixed offsets: opcodes at 1 and 2, length at 3
 * and 4, data from 5.
 */
package ru.valvovo.hardware.reader.datecs;

import java.nio.ByteBuffer;

public class DatecsResponse {

    protected byte[] mContent;

    protected int mDataLength;

    public DatecsResponse(byte[] content) {
        mContent = content;
        ByteBuffer buffer = ByteBuffer.wrap(content);
        // ByteBuffer defaults to big-endian, matching the length layout in DatecsMessage; the
        // value is read as a signed short.
        mDataLength = buffer.getShort(3);
    }

    public byte getOpCode1() {
        return mContent[1];
    }

    public byte getOpCode2() {
        return mContent[2];
    }

    public int getDataLength() {
        return mDataLength;
    }

    /**
     * Returns the whole frame, header and check byte included.
     */
    public byte[] getContent() {
        return mContent;
    }

    public byte[] getData() {
        byte[] data = new byte[mDataLength];
        System.arraycopy(mContent, 5, data, 0, mDataLength);
        return data;
    }

    @Override
    public String toString() {
        // Decodes the data bytes with the platform default charset.
        return new String(getData());
    }

}
