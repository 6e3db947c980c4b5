/*
 * Checked exception thrown by adapter methods. It carries a Code whose numeric value follows
 * straight after SimpleError's negative range.
 */
package ru.valvovo.hardware.printer;

public class PrinterException extends Exception {


	private static final long serialVersionUID = -745923706767797356L;

	public enum Code {
		UNSUPPORTED_ENCODING, 
		PASSWORD_PARSE, 
		STRING_LENGTH, 
		IMAGE_HEIGHT, 
		TAXES_QUANTITY,
		ILLEGAL_ARGUMENT,
		OPERATION_UNSUPPORTED,
		UNKNOWN;

		public int getValue() {
			// SimpleError has five constants, so UNSUPPORTED_ENCODING gives -6 and UNKNOWN gives
			// -13.
			return -1 * (ordinal() + IPrinterAdapter.SimpleError.values().length + 1);
		}
	}

	/**
	 * Each constructor overwrites this default, so passing a null code leaves it null.
	 */
	private Code mCode = Code.UNKNOWN;

	public PrinterException(Code code) {
		mCode = code;
	}

	public PrinterException(Code code, String message) {
		super(message);
		mCode = code;
	}

	public PrinterException(Throwable throwable, Code code) {
		super(throwable);
		mCode = code;
	}

	public Code getCode() {
		return mCode;
	}

}
