/*
 * Turns a received frame, held as a byte list, into a response object chosen by its command code.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.util.ArrayList;

public class ResponseFactory {

	private ResponseFactory() {

	}

	public static ShtrihMobileResponse getResponse(ArrayList<Byte> response) {
		byte code = response.get(1);
		// Entry 0 is the length and entry 1 the code, and the last entry is skipped. So [5, 0x10,
		// a, b, c, d, x] yields a, b, c, d.
		byte[] responseData = new byte[response.get(0) - 1];
		int i = 2;
		int j = 0;
		while (i < response.size() - 1) {
			responseData[j++] = response.get(i++);
		}

		switch (code) {
		case 0x10:
			return new ShortStateRequestResponse(code, responseData);
		case 0x11:
			return new LongStateRequestResponse(code, responseData);
		case 0x1A:
			return new ReadCashRegisterResponse(code, responseData);

		case 0x1B:
			return new ReadOperationalRegisterResponse(
					code, responseData);

		// The cast is required because code is a signed byte and 0xAD lies above 127.
		case (byte) 0xAD:
			return new GetFMDStateRespone(code, responseData);

		default:
			return new ShtrihMobileResponse(code, responseData);
		}
	}

	public static String getErrorDescriprion(byte errorCode) {

		switch (errorCode) {

		default:
			// Prints the signed value, so error byte 0x80 reads "ERROR -128".
			return String.format("ERROR %d", errorCode);
		}
	}

	public static ShtrihMobileResponse getConnectionLostResponse() {
		// Content is null here, so the error accessors are overridden instead of reading content
		// byte 0.
		return new ShtrihMobileResponse(-1, null) {
			@Override
			public boolean isError() {
				return true;
			}

			@Override
			public String getErrorMessage() {
				return "no response";
			}

			@Override
			public int getErrorCode() {
				return -1;
			}
		};
	}
}
