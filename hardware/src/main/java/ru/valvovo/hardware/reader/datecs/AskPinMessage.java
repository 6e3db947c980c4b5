/*
 * Same frame as AskPin: opcodes 0x35 and 0, an 18-byte length, and the same eight fixed bytes at
 * the start of the content.
 */
package ru.valvovo.hardware.reader.datecs;

import java.nio.ByteBuffer;

public class AskPinMessage extends DatecsMessage {

	public AskPinMessage() {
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
		buffer.put((byte) 0x50);// P
		buffer.put((byte) 0x49); // I
		buffer.put((byte) 0x4e); // N
	}

}
