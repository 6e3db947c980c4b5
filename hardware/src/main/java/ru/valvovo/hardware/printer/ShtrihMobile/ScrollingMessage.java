/*
 * Builds the request for command code 0x29, which carries a password, the fixed flag byte
 * TAPE_CHECK and a line count.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ScrollingMessage extends ShtrihMobileMessage {
	private int password;
	private byte lines;
	private final static byte TAPE_CHECK = 0x02;

	public ScrollingMessage(int password, byte lines) {
		this.password = password;
		this.lines = lines;
		init();
	}

	private void init() {
		mCode = 0x29;
		mLength = 7;
	}

	private boolean isValid() {
		// lines is a signed byte, so only counts 0 to 127 pass. For example, a cast of 200 arrives
		// as -56 and is rejected.
		if (lines < 0 || lines > 0xff) {
			return false;
		}
		if (password > MaxValues.MAX_PASSWORD_VALUE || password < 0) {
			return false;
		}
		return true;
	}

	@Override
	protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
		if (isValid()) {
			// There are six data bytes: four little-endian password bytes, the flag, then the
			// count. All six are written, so the space fill never shows.
			byte[] content = new byte[mLength - 1];
			Arrays.fill(content, (byte) 0x20);

			ByteBuffer buf = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);

			buf.putInt(password);
			buf.put(TAPE_CHECK);

			buf.put(lines);

			buf.position(0);
			buf.get(content);
			return content;
		} else {
			throw new IllegalArgumentException();
		}
	}
}
