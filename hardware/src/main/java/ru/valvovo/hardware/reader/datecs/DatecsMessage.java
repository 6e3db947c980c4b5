/*
 * Base for outgoing frames. getByteMessage lays out a start byte, two opcode bytes, a big-endian
 * two-byte length, the subclass's content and a trailing XOR check byte. Subclasses fix the
 * opcodes and length in their constructors.
 */
package ru.valvovo.hardware.reader.datecs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class DatecsMessage {

	protected byte mOpCode1;

	protected byte mOpCode2;

	protected short mLenght;

	protected byte[] mContent;

	protected abstract boolean isValid();

	protected DatecsMessage(byte opCode1, byte opCode2, short lenght) {
		mOpCode1 = opCode1;
		mOpCode2 = opCode2;
		mLenght = lenght;
	}

	protected abstract void putContent(ByteBuffer buffer);

	public static byte getCRC(byte[] message) {
		byte CRC = message[0];
		for (int i = 1; i < message.length; i++) {
			CRC ^= message[i];
		}
		return CRC;
	}

	public byte[] getByteMessage() {
		// The 5-byte header, mLenght content bytes and one check byte: Reset with length 2 gives 8
		// bytes. Content bytes that putContent leaves unwritten stay zero.
		byte[] result = new byte[5 + mLenght + 1];
		ByteBuffer buffer = ByteBuffer.wrap(result);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.put((byte) 0x3e);
		buffer.put(mOpCode1);
		buffer.put(mOpCode2);
		buffer.putShort(mLenght);
		putContent(buffer);
		// The last slot is still zero when getCRC runs, so the XOR over the whole array equals the
		// XOR of every byte before it.
		result[result.length - 1] = getCRC(result);
		return result;
	}
}
