/*
 * Builds a reprint request on AtolMessage, passing it the fixed code byte 0x95 and a short
 * password.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import ru.valvovo.hardware.printer.Atol.AtolMessage;

public class ReprintInvoiceMessage extends AtolMessage {
	private final static byte CODE = (byte) 0x95;

	public ReprintInvoiceMessage(short password) {
		super(CODE, password);
	}
}
