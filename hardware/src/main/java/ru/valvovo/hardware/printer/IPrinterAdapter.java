/*
 * Declares the contract a printer driver implements, together with the value types it passes
 * around. A caller sets the listeners, connects by MAC address, then works through the shift,
 * invoice, printing and tax methods, each of which returns a PrinterResponse or throws
 * PrinterException. Four nested enums are Parcelable: each is written as its ordinal and restored
 * by indexing values(), so the order of their constants is part of the parcel format. SimpleError
 * and PrinterException.Code together form one negative error numbering, and the two ranges do not
 * overlap.
 */
package ru.valvovo.hardware.printer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IPrinterAdapter {

	/**
	 * This is a plain enum, not Parcelable, so unlike the session, invoice, payment and tax-mode
	 * enums it cannot be written to a Parcel directly.
	 */
	enum DialogActions {
		CONFIRM(), SELECT(), CANCEL()
	}

	/**
	 * Callback for connection and tape events. Because it extends Parcelable, each implementation
	 * supplies its own readFromParcel to restore state into an existing object.
	 */
	interface PrinterStateListener extends Parcelable {
		Parcelable.Creator<PrinterStateListener> CREATOR = null;

		void readFromParcel(Parcel source);
		void onConnected();
		void onRequestInsertTape();
		void onTapeInserted();
		void onDisconnected();
	}

	/**
	 * Receives the search results as two parallel arrays, one of names and one of MAC addresses.
	 */
	interface PrinterSearchListener extends Parcelable {
		Parcelable.Creator<PrinterSearchListener> CREATOR = null;

		void readFromParcel(Parcel source);
		void onSearchFinished(String[] printersNames, String[] printersMacAddresses);
	}

	/**
	 * These are the values getSessionState returns. The unknown adapter in PrinterFactory returns
	 * UNAVALIBLE and nothing else.
	 */
	enum SessionStates implements Parcelable {
		OPENED(), CLOSED(), EXPIRED(), INVOICE_NOT_CLOSED(), UNAVALIBLE(), CASHIER_MODE(), ADMIN_MODE();


		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Only the ordinal is written. Inserting or reordering constants therefore changes
			// what an already written parcel decodes to.
			dest.writeInt(ordinal());

		}

		public static final Creator<SessionStates> CREATOR = new Creator<SessionStates>() {

			@Override
			public SessionStates[] newArray(int size) {
				return new SessionStates[size];
			}

			@Override
			public SessionStates createFromParcel(Parcel source) {
				// An int outside 0 to 6 throws ArrayIndexOutOfBoundsException. For example,
				// reading 7 fails because there are seven constants.
				return values()[source.readInt()];
			}
		};
	}

	enum TextAlignment {
		LEFT(), CENTER(), RIGHT()
	}

	enum InvoiceTypes implements Parcelable {
		SALE(), RETURN_SALE();

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Uses the same ordinal encoding: SALE is written as 0 and RETURN_SALE as 1.
			dest.writeInt(ordinal());
		}

		public static final Creator<InvoiceTypes> CREATOR = new Creator<InvoiceTypes>() {

			@Override
			public InvoiceTypes[] newArray(int size) {
				return new InvoiceTypes[size];
			}

			@Override
			public InvoiceTypes createFromParcel(Parcel source) {
				return values()[source.readInt()];
			}
		};
	}

	enum PayTypes implements Parcelable {
		CASH(), VISA, MASTERCARD, CARD;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Ordinal encoding: CASH is 0, VISA 1, MASTERCARD 2 and CARD 3.
			dest.writeInt(ordinal());
		}

		public static final Creator<PayTypes> CREATOR = new Creator<PayTypes>() {

			@Override
			public PayTypes[] newArray(int size) {
				return new PayTypes[size];
			}

			@Override
			public PayTypes createFromParcel(Parcel source) {
				return values()[source.readInt()];
			}
		};
	}

	enum TaxCalcModes implements Parcelable {
		FOR_EACH(), FOR_TOTAL;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writes the ordinal. For this enum the ordinal happens to equal getValue, but that
			// holds only while the constants keep their current order.
			dest.writeInt(ordinal());
		}

		public static final Creator<TaxCalcModes> CREATOR = new Creator<TaxCalcModes>() {

			@Override
			public TaxCalcModes[] newArray(int size) {
				return new TaxCalcModes[size];
			}

			@Override
			public TaxCalcModes createFromParcel(Parcel source) {
				return values()[source.readInt()];
			}
		};

		/**
		 * Maps the mode explicitly, independent of the ordinal: FOR_EACH gives 0 and FOR_TOTAL
		 * gives 1. A null mode throws NullPointerException at the switch.
		 */
		public static int getValue(TaxCalcModes mode) {
			switch (mode) {
				case FOR_EACH:
					return 0;
				case FOR_TOTAL:
					return 1;
			}
			// A non-null mode returns before reaching this line, because both constants are
			// handled above. The compiler still requires a return here.
			return 0;
		}

		/**
		 * Inverse of getValue. Any other int, such as 2 or -1, yields null, so callers must check
		 * the result.
		 */
		public static TaxCalcModes fromInt(int mode) {
			switch (mode) {
				case 0:
					return FOR_EACH;
				case 1:
					return FOR_TOTAL;
			}
			return null;
		}

	}

	enum SimpleError {
		CONNECTION_LOST, NO_RESPONSE, TAX_MODE_SYNCH, TAXES_SYNCH, FISCAL_DATA;
		/**
		 * Turns the ordinal into a negative code: CONNECTION_LOST is -1, NO_RESPONSE -2, and so on
		 * down to FISCAL_DATA at -5.
		 */
		public int getValue() {
			return -1 * (ordinal() + 1);
		}

		/**
		 * The result does not depend on which constant this is called on. For example, value -3
		 * gives index 2, which is TAX_MODE_SYNCH. Any value outside -1 to -5, including 0, throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public SimpleError fromValue(int value) {
			return values()[-value - 1];
		}
	}

	/**
	 * Holds fixed string keys. Some constant names differ from their values; for example, payVisa
	 * holds "Visa".
	 */
	class UserParamsKeys {
		public static final String cashierName = "CashierName";
		public static final String taxCalcMode = "TaxCalcMode";
		public static final String taxes = "Taxes";
		public static final String payVisa = "Visa";
		public static final String payMasterCard = "Mastercard";
		public static final String payCard = "Card";

	}

	public void setPrinterStateListener(PrinterStateListener listener);

	public void setPrinterSearchListener(PrinterSearchListener listener);

	/**
	 * Reports success as a boolean rather than through PrinterResponse or an exception.
	 */
	public boolean Connect(String printerMacAddress);

	public void Disconnect();

	public String getType();

	public String getName();

	public String getAddress();

	public String getCashierPass();

	public String getAdminPass();

	public SessionStates getSessionState();

	public boolean Enable();

	public void onEnabled();

	public boolean Disable();

	public boolean isEnabled();

	public void SetPasswords(String cashierPwd, String administratorPwd, String accessPwd);

	public void SetHeaderAndFooter(String headerString, String footerString);

	public void SetInvoiceStrings(List<String> inDocHeaderStrings, List<String> inDocFooterStrings, String inNumberFieldName, String inPropertiesFieldName);

	public PrinterResponse OpenInvoice(InvoiceTypes invoiceType) throws PrinterException;

	/**
	 * Overload that also passes the taxes to apply to the invoice being opened.
	 */
	public PrinterResponse OpenInvoice(InvoiceTypes invoiceType, List<TaxHolder> appliedTaxes) throws PrinterException;

	/**
	 * This form takes the purchase lines, one payment type and a double pay amount.
	 */
	public PrinterResponse CloseInvoice(InvoiceTypes invoiceType, String invoiceNumber, String invoiceProperties,
                                        PayTypes payType, List<PurchaseHolder> purchases, List<TaxHolder> appliedTaxes, double payAmount) throws PrinterException;

	/**
	 * This form instead splits the payment into four long amounts, one per payment kind, plus the
	 * applied taxes and a divider sign.
	 */
	public PrinterResponse CloseInvoice(long cashAmount, long visaAmount, long masterCardAmount, long cardAmount, List<TaxHolder> appliedTaxes,
                                        String dividerSign) throws PrinterException;

	public PrinterResponse CancelInvoice() throws PrinterException;

	public PrinterResponse ReprintInvoice(final String invoiceNumberTitle, final String propertiesTitle) throws PrinterException;

	public PrinterResponse PrintSlip(ArrayList<SlipParamEntry> params) throws PrinterException;

	public PrinterResponse Sale(long quantity, long price, List<TaxHolder> AppliedTaxes, String description) throws PrinterException;

	public PrinterResponse ReturnSale(long quantity, long price, List<TaxHolder> AppliedTaxes, String description) throws PrinterException;

	public PrinterResponse Introduce(long amount) throws PrinterException;

	public PrinterResponse OpenShift() throws PrinterException;

	public PrinterResponse CloseShift() throws PrinterException;

	public PrinterResponse PrintXReport() throws PrinterException;

	public PrinterResponse PrintImageSimple(int imgHeight) throws PrinterException;

	public PrinterResponse PrintText(String text, TextAlignment alignment) throws PrinterException;

	public PrinterResponse PrintDivider(String dividerSign) throws PrinterException;

	public PrinterResponse PrintHeader(int Tabulation, String HeaderString, String divider) throws PrinterException;

	public PrinterResponse PrintInvoiceNumber(String fullInvoiceNumberTitle, String invoiceNumber) throws PrinterException;

	public PrinterResponse Scroll(int lines) throws PrinterException;

	public PrinterResponse ContinuePrint() throws PrinterException;


	public PrinterResponse isAvailable() throws PrinterException;

	public FiscalStateResponse getFiscalState() throws PrinterException;

	public boolean isOnPrintNow() throws PrinterException;

	/**
	 * Returns a boxed Boolean. The unknown adapter in PrinterFactory returns false rather than
	 * null.
	 */
	public Boolean synchronizeTaxes(List<TaxHolder> taxes) throws PrinterException;

	public Boolean synchronizeTaxCalcMode(int mode) throws PrinterException;

	public int getTapeWidth();

	public int getHeaderMaxLength();

	public int getHeaderMinTabulation();

	public int getHeaderMaxTabulation();

	public PrinterResponse SetUserData(Map<String, Object> params) throws PrinterException;

	public int getTaxCalcModeValue(TaxCalcModes mode);

	public GetRegistersResponse getRegisters() throws PrinterException;

	public GetCurrentCashResponse getCurrentCash() throws PrinterException;


}
