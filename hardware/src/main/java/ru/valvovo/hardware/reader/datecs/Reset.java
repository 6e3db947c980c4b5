/*
 * Builds a command frame with first opcode 0x33, second opcode 0 and two content bytes, 0x02 then
 * 0x00.
 */
package ru.valvovo.hardware.reader.datecs;

import java.nio.ByteBuffer;

public class Reset extends DatecsMessage {

    public Reset() {
        super((byte) 0x33, (byte) 0, (short) 2);
    }

    @Override
    protected boolean isValid() {
        return true;
    }

    @Override
    protected void putContent(ByteBuffer buffer) {
        buffer.put((byte) 0x02);
        buffer.put((byte) 0x00);
    }

}
