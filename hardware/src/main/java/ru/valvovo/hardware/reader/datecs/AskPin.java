/*
 * Builds a command frame with first opcode 0x35, second opcode 0 and an 18-byte content area,
 * whose first eight bytes putContent fills with fixed values.
 */
package ru.valvovo.hardware.reader.datecs;

import java.nio.ByteBuffer;

public class AskPin extends DatecsMessage {

    public AskPin() {
        super((byte) 0x35, (byte) 0, (short) 18);
    }

    @Override
    protected boolean isValid() {
	return true;
    }

    @Override
    protected void putContent(ByteBuffer buffer) {
	buffer.put((byte) 0x09);
	buffer.put((byte) 0x01);
	buffer.put((byte) 0x02);
	buffer.put((byte) 0x2a);
	buffer.put((byte) 0x14);
	buffer.put((byte) 0x50);
	buffer.put((byte) 0x49);
	buffer.put((byte) 0x4e);
    }

}
