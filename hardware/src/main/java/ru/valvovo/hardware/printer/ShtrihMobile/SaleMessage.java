/*
 * Encodes a sale line for command code 0x80, using the same field layout as the return-sale
 * request. isValid checks every field before packing.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SaleMessage extends ShtrihMobileMessage {
	private int password;
	private long quantity; // 5 byte
	private long price; // 5 byte
	private byte tax1 = 0x00, tax2 = 0x00, tax3 = 0x00, tax4 = 0x00;
	private int department;
	private String description;

	public SaleMessage(int password, long quantity, long price, int tax1Group, int tax2Group, int tax3Group,
			int tax4Group, int department, String description) {
		init();
		this.password = password;
		this.quantity = quantity;
		this.price = price;
		this.department = department;
		this.description = description;
		this.tax1 = (byte) tax1Group;
		this.tax2 = (byte) tax2Group;
		this.tax3 = (byte) tax3Group;
		this.tax4 = (byte) tax4Group;

	}

	private void init() {
		mCode = (byte) 0x80;
		mLength = 68;
	}

	@Override
	protected byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException {
		if (isValid()) {
			byte[] content = new byte[mLength - 1];
			// The data is 67 bytes (mLength 68 minus the code byte). Spaces pad the tail after a
			// short description.
			Arrays.fill(content, (byte) 0x20);
			ByteBuffer buf = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);

			buf.putInt(password);
			buf.putLong(quantity);
			// Only five of the eight written bytes stay: the position steps back three so that
			// price overwrites the high ones. Quantity 1000 gives E8 03 00 00 00, and 9999999999
			// still fits in five bytes.
			buf.position(buf.position() - 3);// Have only 5 byte
			buf.putLong(price);
			// The department byte and the four tax bytes overwrite price's three extra bytes.
			buf.position(buf.position() - 3);// Have only 5 byte
			buf.put((byte) department);
			buf.put(tax1);
			buf.put(tax2);
			buf.put(tax3);
			buf.put(tax4);
			// The description begins at offset 19, which leaves 48 bytes. That equals
			// MAX_DESCRIPTION_LENGTH cp1251 characters at one byte each.
			buf.put(description.getBytes("cp1251"));
			buf.position(0);
			buf.get(content);
			return content;
		} else {
			throw new IllegalArgumentException();
		}
	}

	protected boolean isValid() {

		if (password > MaxValues.MAX_PASSWORD_VALUE || password < 0) {
			return false;
		}
		if (quantity > MaxValues.MAX_QUATITY_VALUE || quantity < 0) {
			return false;
		}
		if (price > MaxValues.MAX_PRICE_VALUE || price < 0) {
			return false;
		}
		if (department > MaxValues.MAX_DEP_VALUE || department < 0) {
			return false;
		}
		if (description.length() > MaxValues.MAX_DESCRIPTION_LENGTH) {
			return false;
		}
		if (tax1 > 4 || tax2 > 4 || tax3 > 4 || tax4 > 4) {
			return false;
		}
		return true;
	}
}
