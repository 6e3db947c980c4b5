/*
 * Base class for request commands. A subclass sets mCode and mLength in its constructor and
 * implements setContent. writeByteCommand then frames that content with a start byte, the length,
 * the code and an XOR checksum.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.io.UnsupportedEncodingException;

import ru.valvovo.hardware.printer.PrinterRequest;

public abstract class ShtrihMobileMessage implements PrinterRequest {

	protected byte mCode;
	/**
	 * Counts the code byte plus the data, so each subclass returns mLength - 1 data bytes. As a
	 * signed byte it caps at 127.
	 */
	protected byte mLength;
	public static final String CHARSET_WIN1251 = "cp1251";

	/**
	 * Filled only by writeByteCommand, so getContent returns null before the first call.
	 */
	private byte[] mContent;

	public static final class MaxValues {
		public static final int MAX_TABLE_NUM = 11;
		public static final int MAX_PASSWORD_VALUE = 99999999;
		public static final long MAX_QUATITY_VALUE = 9999999999L;
		public static final long MAX_PRICE_VALUE = 9999999999L;
		public static final int MAX_DEP_VALUE = 16;
		public static final int MAX_DESCRIPTION_LENGTH = 48;
		public static final int MAX_PRINT_LINE_LENGTH = 48;
		public static final int MAX_TABLE_VALUE_LENGTH = 57;
		public static final int MAX_GRAPHICS_LINES = 199;
		public static final int MAX_DETAILS_LENGTH = 21;

	}

	protected ShtrihMobileMessage() {

	}

	// Этот метод надо переопределять
	protected abstract byte[] setContent() throws UnsupportedEncodingException, IllegalArgumentException;

	public byte getLength() {
		return mLength;
	}

	public byte getCode() {
		return mCode;
	}

	public byte[] getContent() {
		return mContent;
	}

	public byte[] writeByteCommand() throws UnsupportedEncodingException {
		mContent = setContent();
		// Формат <02H><Length><Code><Data><CS>
		byte[] byteCommand = new byte[1 + 2 + mContent.length + 1];
		byteCommand[0] = (byte) 0x02;
		byteCommand[1] = mLength;
		byteCommand[2] = mCode;
		System.arraycopy(mContent, 0, byteCommand, 3, mContent.length);
		// XORs from the length byte through the last data byte, skipping 0x02. Example: password
		// 30 sent with code 0x10 frames 02 05 10 1E 00 00 00, with checksum 05^10^1E = 0B.
		byteCommand[byteCommand.length - 1] = getCommandCRC(byteCommand);
		return byteCommand;
	}

	protected static byte getCommandCRC(final byte[] _command) {
		byte CRC = _command[1];
		for (int i = 2; i < _command.length - 1; i++)
			CRC ^= _command[i];
		return CRC;
	}
}
