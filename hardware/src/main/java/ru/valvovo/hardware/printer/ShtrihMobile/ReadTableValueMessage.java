/*
 * Encodes a read of one table cell for command code 0x1F from the admin password, table, row and
 * field. The values are checked against MaxValues before they are packed.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadTableValueMessage extends ShtrihMobileMessage {
	private byte tableNum;
	private int sysAdminPass;
	private short row;
	private byte field;

	/**
	 * Table and field keep only their low byte, so 300 becomes 44.
	 */
	public ReadTableValueMessage(int sysAdminPass, int tableNum, int field, short row) {
		this.sysAdminPass = sysAdminPass;
		this.tableNum = (byte) tableNum;
		this.field = (byte) field;
		this.row = row;
		init();
	}

	private void init() {
		mCode = 0x1F;
		mLength = 9;
	}

	private boolean isValid() {
		if (tableNum > MaxValues.MAX_TABLE_NUM) {
			return false;
		}
		if (sysAdminPass > MaxValues.MAX_PASSWORD_VALUE) {
			return false;
		}
		return true;
	}

	@Override
	protected byte[] setContent() throws IllegalArgumentException {
		if (isValid()) {
			// The eight data bytes are, in order: password (4, little-endian), table (1), row (2,
			// little-endian) and field (1). For example, row 3 is written as 03 00.
			byte[] content = new byte[mLength - 1];
			ByteBuffer buf = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);

			buf.putInt(sysAdminPass);
			buf.put(tableNum);
			buf.putShort(row);
			buf.put(field);

			buf.position(0);
			buf.get(content);
			return content;
		} else {
			throw new IllegalArgumentException();
		}
	}

}
