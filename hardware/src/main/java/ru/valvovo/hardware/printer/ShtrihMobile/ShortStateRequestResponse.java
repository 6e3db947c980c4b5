/*
 * Interprets the reply to state query 0x10: it maps the mode byte to an IPrinterAdapter session
 * state and returns the submode byte raw. Indexes count from the reply data, where byte 0 is the
 * error code.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import ru.valvovo.hardware.printer.IPrinterAdapter;

public class ShortStateRequestResponse extends ShtrihMobileResponse {

	public static class Consts {
		/**
		 * These are offsets into mMessageContent. Only MODE and SUBMODE are read by this class.
		 */
		private class Bytes {// Нумерация байтов в массиве

			private static final int FLAGS = 2;

			private static final int MODE = 4;
			private static final int SUBMODE = 5;

			private static final int FM_ERROR = 9;
			private static final int ECTP_ERROR = 10;
		}

		/**
		 * This group is public, unlike the other groups, so callers can compare getSubState
		 * results against these values.
		 */
		public static class SubModes {// Доп режимы
			public static final byte READY = 0;// (принтер готов к печати)
			public static final byte WAIT_FOR_PRINT = 3;// (ожидание подтверждения печати)
			public static final byte ON_PRINT = 5;// (идет печать документа)
		}

		/**
		 * getSessionState tests these mode byte values. HARDWARE_ERROR has no case and falls to
		 * the default.
		 */
		private class Modes {// Режимы работы

			private static final byte OPEN_NOT_EXPIRED = 2;// (открыта смена 24 часа не кончились)
			private static final byte OPEN_EXPIRED = 3;// (открыта смена 24 часа кончились)
			private static final byte CLOSED = 4;// (закрыта смена)
			private static final byte LOCKED = 5;// (блокировка по ЭКЛЗ)
			private static final byte INVOICE_NOT_CLOSED_SALE = 8;
			private static final byte INVOICE_NOT_CLOSED_PURCHASE = 24;
			private static final byte INVOICE_NOT_CLOSED_RETURN_SALE = 40;
			private static final byte INVOICE_NOT_CLOSED_RETURN_PURCHASE = 56;
			private static final byte HARDWARE_ERROR = 9;// (ошибка ОЗУ или чего-то с программой)

		}
	}

	public ShortStateRequestResponse(int responseCode, byte[] messageContent) {
		super(responseCode, messageContent);
	}

	public IPrinterAdapter.SessionStates getSessionState() {
		// The mode byte picks the state. For example, 3 gives EXPIRED, and 8, 24, 40 and 56 all
		// give INVOICE_NOT_CLOSED. Any value without a case, such as 9, gives UNAVALIBLE, as
		// LOCKED does.
		switch (mMessageContent[Consts.Bytes.MODE]) {
		case Consts.Modes.OPEN_EXPIRED:
			return IPrinterAdapter.SessionStates.EXPIRED;
		case Consts.Modes.OPEN_NOT_EXPIRED:
			return IPrinterAdapter.SessionStates.OPENED;
		case Consts.Modes.CLOSED:
			return IPrinterAdapter.SessionStates.CLOSED;
		case Consts.Modes.LOCKED:
			return IPrinterAdapter.SessionStates.UNAVALIBLE;
		case Consts.Modes.INVOICE_NOT_CLOSED_SALE:
		case Consts.Modes.INVOICE_NOT_CLOSED_PURCHASE:
		case Consts.Modes.INVOICE_NOT_CLOSED_RETURN_PURCHASE:
		case Consts.Modes.INVOICE_NOT_CLOSED_RETURN_SALE:
			return IPrinterAdapter.SessionStates.INVOICE_NOT_CLOSED;
		default:
			return IPrinterAdapter.SessionStates.UNAVALIBLE;

		}
	}

	public byte getSubState() {
		return mMessageContent[Consts.Bytes.SUBMODE];
	}
}
