/*
 * Chooses a printer adapter from a type name. getPrinter matches the name case-insensitively
 * against the three known type strings and asks the matching adapter class for an instance through
 * its getInstance(context). Any other name gets one shared adapter that does nothing. That adapter
 * answers every call with null, false, 0 or an empty body, reports its type as UNKNOWN's name and
 * its session as UNAVALIBLE. Callers that might receive it must therefore expect null responses.
 */
package ru.valvovo.hardware.printer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.valvovo.hardware.printer.Atol.AtolAdapter;
import ru.valvovo.hardware.printer.ShtrihMobile.ShtrihMobileAdapter;
import ru.valvovo.hardware.printer.zebra.ZebraAdapter;

public class PrinterFactory {

	/**
	 * A null name throws NullPointerException inside fromString. Case is ignored, so
	 * "atol-fprint-11ptk" selects ATOL.
	 */
	public static IPrinterAdapter getPrinter(Context context, String name) {
		switch (PrinterTypes.fromString(name)) {
			case ATOL:
				return AtolAdapter.getInstance(context);
			case SHTRIH_MOBILE:
				return ShtrihMobileAdapter.getInstance(context);
			case ZEBRA:
				return ZebraAdapter.getInstance(context);
			case UNKNOWN:
				return unknown;
		}
		// Never reached, because all four constants return above. Java still needs it, since it
		// does not treat a switch over an enum as exhaustive.
		return unknown;
	}

	/**
	 * A single stateless instance shared by every caller that asks for an unrecognised type. None
	 * of its methods touches a device.
	 */
	private static final IPrinterAdapter unknown = new IPrinterAdapter() {

		@Override
		public void SetHeaderAndFooter(String headerString, String footerString) { }

		@Override
		public void SetPasswords(String cashierPwd, String administratorPwd, String accessPwd) { }

		@Override
		public void setPrinterStateListener(PrinterStateListener listener) { }

		@Override
		public void setPrinterSearchListener(PrinterSearchListener listener) { }

		@Override
		public void SetInvoiceStrings(List<String> inDocHeaderStrings,
									  List<String> inDocFooterStrings, String inNumberFieldName,
									  String inPropertiesFieldName) {



		}

		@Override
		public boolean Enable() {
			// Always reports failure, and isEnabled likewise returns false, so this adapter never
			// appears enabled.
			return false;
		}

		@Override
		public void onEnabled() {

		}

		@Override
		public boolean Disable() {
			return false;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public String getType() {
			// Returns UNKNOWN's name instead of null, so its type can be compared against
			// PrinterTypes names without a null check.
			return PrinterTypes.UNKNOWN.getName();
		}


		@Override
		public String getName() {
			// Name and address are null, so callers must guard before using them.
			return null;
		}

		@Override
		public int getTapeWidth() {
			// Tape width and all header limits are 0, which any layout computed from them has to
			// allow for.
			return 0;
		}

		@Override
		public int getHeaderMaxLength() {
			return 0;
		}

		@Override
		public int getHeaderMaxTabulation() {
			return 0;
		}

		@Override
		public int getHeaderMinTabulation() {
			return 0;
		}

		@Override
		public boolean isOnPrintNow() throws PrinterException {
			// Always reports that the printer is not printing.
			return false;
		}

		@Override
		public FiscalStateResponse getFiscalState() throws PrinterException {
			// The fiscal state and availability queries return null rather than a response object.
			return null;
		}

		@Override
		public PrinterResponse isAvailable() throws PrinterException {
			return null;
		}

		@Override
		public boolean Connect(String printerMacAddress) {
			// Fails for any address, including null.
			return false;
		}

		@Override
		public PrinterResponse OpenInvoice(InvoiceTypes invoiceType) throws PrinterException {
			// This and every other invoice, sale, print and shift method returns null and never
			// throws. A caller that calls isError() on the result will get a NullPointerException.
			return null;
		}

		@Override
		public PrinterResponse CancelInvoice() throws PrinterException {
			return null;
		}

		@Override
		public PrinterResponse Sale(long quantity, long price, List<TaxHolder> AppliedTaxes, String description)
				throws PrinterException {
			return null;
		}

		@Override
		public PrinterResponse PrintImageSimple(int imgHeight) throws PrinterException {
			return null;
		}

		@Override
		public PrinterResponse PrintText(String text, TextAlignment alignment) throws PrinterException {
			return null;
		}

		@Override
		public PrinterResponse PrintDivider(String dividerSign) throws PrinterException {
			return null;
		}

		@Override
		public PrinterResponse PrintHeader(int Tabulation, String HeaderString, String divider) throws PrinterException {
			return null;
		}



		@Override
		public PrinterResponse CloseInvoice(long cashAmount, long visaAmount, long masterCardAmount, long cardAmount,
				List<TaxHolder> appliedTaxes, String dividerSign) throws PrinterException {
			return null;
		}

		@Override
		public int getTaxCalcModeValue(TaxCalcModes mode) {
			return 0;
		}

		@Override
		public PrinterResponse PrintInvoiceNumber(String fullInvoiceNumberTitle, String invoiceNumber) throws PrinterException {
			return null;
		}

		@Override
		public SessionStates getSessionState() {
			// The only session state this adapter ever reports.
			return SessionStates.UNAVALIBLE;
		}

		@Override
		public PrinterResponse ReturnSale(long quantity, long price, List<TaxHolder> AppliedTaxes, String description)
				throws PrinterException {
			return null;
		}

		@Override
		public PrinterResponse OpenShift() throws PrinterException {
			return null;
		}

		@Override
		public PrinterResponse CloseShift() throws PrinterException {
			return null;
		}

		@Override
		public PrinterResponse Introduce(long amount) throws PrinterException {
			return null;
		}

		@Override
		public PrinterResponse PrintXReport() throws PrinterException {
			return null;
		}

		@Override
		public PrinterResponse Scroll(int lines) throws PrinterException {
			return null;
		}

		@Override
		public PrinterResponse ContinuePrint() throws PrinterException {
			return null;
		}

		@Override
		public Boolean synchronizeTaxes(List<TaxHolder> taxesArray) throws PrinterException {
			// Returns a boxed false, not null, so a caller can unbox the result without a check.
			return false;
		}

		@Override
		public Boolean synchronizeTaxCalcMode(int mode) throws PrinterException {
			return false;
		}

		@Override
		public String getCashierPass() {
			return null;
		}

		@Override
		public String getAdminPass() {
			return null;
		}

		@Override
		public PrinterResponse PrintSlip(ArrayList<SlipParamEntry> mSlipParams)
				throws PrinterException {
			return null;
		}

		@Override
		public void Disconnect() {

		}

		@Override
		public String getAddress() {
			return null;
		}

		@Override
		public PrinterResponse ReprintInvoice(String invoiceNumber, String encodedString)
				throws PrinterException {
			return null;
		}

		@Override
		public GetRegistersResponse getRegisters() throws PrinterException {
			return null;
		}

		@Override
		public GetCurrentCashResponse getCurrentCash() {
			// Leaves out the throws clause the interface declares. Java allows an override to
			// throw less.
			return null;
		}

		@Override
		public PrinterResponse SetUserData(Map<String, Object> params)
				throws PrinterException {
			return null;
		}

		@Override
		public PrinterResponse OpenInvoice(InvoiceTypes invoiceType, List<TaxHolder> appliedTaxes)
				throws PrinterException {
			return null;
		}

		@Override
		public PrinterResponse CloseInvoice(InvoiceTypes invoiceType, String invoiceNumber,
				String invoiceProperties, PayTypes payType, List<PurchaseHolder> purchases,
				List<TaxHolder> appliedTaxes, double payAmount) throws PrinterException {
			return null;
		}

	};
	/**
	 * The type names getPrinter recognises. Each constant carries the string that fromString
	 * compares against.
	 */
	public enum PrinterTypes {
		SHTRIH_MOBILE("SHTRIKH-MOBILE-PTK"), ATOL("ATOL-FPRINT-11PTK"), ZEBRA("ZEBRA"), UNKNOWN("");

		private String name;


		PrinterTypes(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Private, so only getPrinter calls it. It tests the names in declared order and falls
		 * back to UNKNOWN for any other string. UNKNOWN's own name is never compared, so UNKNOWN
		 * is reached only through the final else.
		 */
		private static PrinterTypes fromString(String name){
			if (name.equalsIgnoreCase(SHTRIH_MOBILE.name))
				return SHTRIH_MOBILE;
			else if (name.equalsIgnoreCase(ATOL.name))
				return ATOL;
			else if (name.equalsIgnoreCase(ZEBRA.name))
				return ZEBRA;
			else
				return UNKNOWN;

		}


	}

}
