/*
 * Builds the request for command code 0x1B, whose reply ResponseFactory turns into a
 * ReadOperationalRegisterResponse.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadOperationalRegisterMessage extends ShtrihMobileMessage {
	private int pass;
	private int regNum;

	public ReadOperationalRegisterMessage(int pass, int regNum) {
		this.pass = pass;
		this.regNum = regNum;
		mCode = 0x1B;
		mLength = 6;
	}

	@Override
	protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
		// mLength 6 includes the code byte, which leaves five data bytes: four little-endian
		// password bytes, then the low byte of regNum.
		ByteBuffer buf = ByteBuffer.allocate(mLength - 1).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(pass);
		buf.put((byte) regNum);
		return buf.array();
	}
}
