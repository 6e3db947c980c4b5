/*
 * Sends a short value for a table cell. It reuses the fields and checks of ChangeTableValueMessage
 * but packs the row in two bytes.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SetTaxRateMessage extends ChangeTableValueMessage<Short> {

	public SetTaxRateMessage(int sysAdminPass, short newValue, int row) {
		super(sysAdminPass, newValue, 2, 6, 1, row);

	}

	@Override
	protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
		if (isValid()) {
			byte[] content = new byte[mLength - 1];
			ByteBuffer buf = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);

			buf.putInt(sysAdminPass);
			buf.put(tableNum);
			// The row goes in as four bytes, then the position backs up two, keeping its low 16
			// bits little-endian. For example, row 3 becomes 03 00 before the field and value are
			// written.
			buf.putInt(row);
			buf.position(buf.position() - 2);
			buf.put(field);
			buf.putShort(newValue);

			buf.position(0);
			buf.get(content);
			return content;
		} else {
			throw new IllegalArgumentException();
		}
	}
}
