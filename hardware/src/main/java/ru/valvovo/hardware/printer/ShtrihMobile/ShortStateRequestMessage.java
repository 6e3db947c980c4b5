/*
 * Builds the state query for command code 0x10. ResponseFactory parses its reply into a
 * ShortStateRequestResponse.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ShortStateRequestMessage extends ShtrihMobileMessage {
	private int password;

	public ShortStateRequestMessage(int password) {
		this.password = password;
		init();
	}

	private void init() {
		mCode = 0x10;
		mLength = 5;
	}

	private boolean isValid() {
		// Passwords outside 0..99999999 make setContent throw IllegalArgumentException.
		if (password > MaxValues.MAX_PASSWORD_VALUE || password < 0) {
			return false;
		}
		return true;
	}

	@Override
	protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
		if (isValid()) {
			// mLength 5 leaves four data bytes, all taken by the little-endian password.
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
