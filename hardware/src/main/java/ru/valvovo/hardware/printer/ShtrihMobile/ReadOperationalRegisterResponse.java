/*
 * Wraps the reply to command code 0x1B and reads one unsigned 16-bit value from its data.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

public class ReadOperationalRegisterResponse extends ShtrihMobileResponse {

	public ReadOperationalRegisterResponse(int responseCode, byte[] messageContent) {
		super(responseCode, messageContent);
	}

	public int getValue() {
		// The value is little-endian: 0x34 at index 2 and 0x12 at index 3 give 0x1234. Masking
		// stops sign extension.
		return ((mMessageContent[3] & 0xff) << 8) | ((int) mMessageContent[2] & 0xff);
	}
}
