/*
 * Builds the request for command code 0x8C, whose only data is the operator password.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReprintMessage extends ShtrihMobileMessage {
	private int password;

	public ReprintMessage(int password) {
		this.password = password;
		init();
	}

	private void init() {
		mCode = (byte) 0x8C;
		mLength = 5;
	}

	/**
	 * Accepts passwords from 0 to 99999999. Any other value makes setContent throw
	 * IllegalArgumentException.
	 */
	private boolean isValid() {
		if (password > MaxValues.MAX_PASSWORD_VALUE || password < 0) {
			return false;
		}
		return true;
	}

	@Override
	protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
		if (isValid()) {
			// mLength 5 minus the code byte leaves four bytes, filled by the little-endian
			// password, so 30 becomes 1E 00 00 00.
			byte[] content = new byte[mLength - 1];
			ByteBuffer buf = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);

			buf.putInt(password);

			buf.position(0);
			buf.get(content);
			return content;
		} else {
			throw new IllegalArgumentException();
		}
	}
}
