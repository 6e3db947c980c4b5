package ru.valvovo.hardware.printer.zebra;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.valvovo.hardware.IboxBluetoothDevice;
import ru.valvovo.hardware.printer.BluetoothPrinterAdapter;
import ru.valvovo.hardware.printer.FiscalStateResponse;
import ru.valvovo.hardware.printer.GetCurrentCashResponse;
import ru.valvovo.hardware.printer.GetRegistersResponse;
import ru.valvovo.hardware.printer.IPrinterAdapter;
import ru.valvovo.hardware.printer.PrinterException;
import ru.valvovo.hardware.printer.PrinterFactory;
import ru.valvovo.hardware.printer.PrinterResponse;
import ru.valvovo.hardware.printer.SlipParamEntry;
import ru.valvovo.hardware.printer.TaxHolder;
import ru.valvovo.hardware.reader.emv.Utils;

public class ZebraAdapter extends BluetoothPrinterAdapter {
	
	public static boolean DEBUG=false;
	
	private static final int RESPONSE_TIMEOUT = 20000;
	private static final int BYTE_TIMEOUT = 5000;
	
	private static final int SLEEP_STEP = 40;
	private static final int CRC_ERROR_MAX_RETRIES = 5;
	
	private static final String DEFAULT_PASS = "MBUS";
	private static final int DEF_OPERATOR_ID = 1;
	
	private static ZebraAdapter instance;
	
	private static final class Props{
		private static final short CASHBOX_NUM = 1;
		
		// length-prefixed card payment titles
		private static byte[] CARD_VISA = Utils.hexStringToByteArray("0B 8A 80 90 92 8E 89 20 56 49 53 41 00");
		private static byte[] CARD_MC = Utils.hexStringToByteArray("11 8A 80 90 92 8E 89 20 4D 41 53 54 45 52 43 41 52 44 00");
		private static byte[] CARD_UNKNOWN = Utils.hexStringToByteArray("06 8A 80 90 92 8E 89 00");
	}
	
	private static String CASHIER_NAME = "OPERATOR_NAME";
	
	private ArrayList<Map.Entry<String, Double>> taxesToSetup;

	private BigDecimal taxesAmount[] = new BigDecimal[7];
	
	private int articleCount;
	
	private Date invoiceCloseTime;

	private BigDecimal cashAmount;
	private double[] taxRates;
	
	private boolean isInvoiceOpen;
	private int invoiceNum;
	
	private final ZebraResponse okResponse = new ZebraResponse(0);
	private final ZebraResponse noResponse = new ZebraResponse(IPrinterAdapter.SimpleError.NO_RESPONSE.getValue());
	private final ZebraResponse crcErrorResponse = new ZebraResponse(47);
	
	private enum PrinterState{
		READY,
		IN_PROGRESS,
		WAITING_FOR_CONFIRM;
	}
	
	public static ZebraAdapter getInstance(Context context){
		if(instance==null){
			instance = new ZebraAdapter(context);
		}
		return instance;
	}
	
	protected ZebraAdapter(Context context) {
		super(context);
	}

	@Override
	public String getType() {
		return PrinterFactory.PrinterTypes.ZEBRA.getName();
	}

	@Override
	public PrinterResponse OpenInvoice(IPrinterAdapter.InvoiceTypes invoiceType) throws PrinterException {
		// Per-invoice totals are reset before anything is sent, so a failed open still leaves
		// zeroed state.
		articleCount = 0;
		cashAmount = BigDecimal.ZERO;
		cashAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
		Arrays.fill(taxesAmount, BigDecimal.ZERO);
		taxRates = null;
		isInvoiceOpen = true;
		invoiceNum = 0;
		try {
			ZebraResponse response = sendMessage(new GetRegDataMessage(DEFAULT_PASS, DEF_OPERATOR_ID));
			if(response!=null && !response.isError()){
				GetRegDataResponse reg = new GetRegDataResponse(response.getContent());
				// Tax rates are read from the printer on every open. Sale and CloseInvoice match
				// against them when no tax table was supplied through SetUserData.
				taxRates = reg.getTaxRates();
				response = sendMessage(new ZebraMessage((byte) 28, DEFAULT_PASS, DEF_OPERATOR_ID, false) {
					@Override
					protected byte[] getParams() {
						return null;
					}
				});
				if(response!=null && !response.isError()){
					StateResponse stateResponse = new StateResponse(response);
					// The next document number is the printer's last document ID plus one. It is
					// sent again as a property when the invoice is closed.
					invoiceNum = stateResponse.getDocID()+1;
					ArrayList<ZebraMessage> queue = new ArrayList<ZebraMessage>();
					queue.add(new OpenInvoiceMessage(invoiceType, DEFAULT_PASS, DEF_OPERATOR_ID));
					// The same 23-byte parameter block, with bytes 6 and 7 set to 1, is used for
					// properties 1 and 28. Introduce sends an identical block for 28.
					byte[] params = new byte[23];
					params[6] = 1;
					params[7]=1;
					queue.add(new SetPropsMessage(1, " ", params, DEFAULT_PASS, DEF_OPERATOR_ID));
					queue.add(new SetPropsMessage(28, null, params, DEFAULT_PASS, DEF_OPERATOR_ID));
					// Messages are sent in order and the first failure ends the sequence. Steps
					// already accepted by the printer are not rolled back.
					for (int i = 0; i < queue.size(); i++) {
						response = sendMessage(queue.get(i));
						if(response==null || response.isError()){
							return response;
						}
					}
					return response;
				} else {
					return new ZebraResponse(IPrinterAdapter.SimpleError.FISCAL_DATA.getValue());
				}
			} else {
				return new ZebraResponse(IPrinterAdapter.SimpleError.TAXES_SYNCH.getValue());
			}
		} catch (Exception e) {
			isInvoiceOpen = false;
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}

	@Override	
	public PrinterResponse CloseInvoice(long cashAmount, long visaAmount, long mastercardAmount, long cardAmount, List<TaxHolder> appliedTaxes, String dividerSign) throws PrinterException {
		try {
			ArrayList<ZebraMessage> queue = new ArrayList<ZebraMessage>();
			queue.add(new SetPropsMessage(77, null, null, DEFAULT_PASS, DEF_OPERATOR_ID));
			// The running total accumulated by Sale is sent twice, under two property numbers,
			// before the payment-specific properties.
			queue.add(new SetPropsMessage(75, ZebraMessage.encode(this.cashAmount.doubleValue()), null, DEFAULT_PASS, DEF_OPERATOR_ID));
			queue.add(new SetPropsMessage(81, null, null, DEFAULT_PASS, DEF_OPERATOR_ID));
			queue.add(new SetPropsMessage(79, ZebraMessage.encode(this.cashAmount.doubleValue()), null, DEFAULT_PASS, DEF_OPERATOR_ID));
			
			if(cashAmount>0){
				queue.add(new SetPropsMessage(85, null, null, DEFAULT_PASS, DEF_OPERATOR_ID));
				queue.add(new SetPropsMessage(83, ZebraMessage.encode(cashAmount), null, DEFAULT_PASS, DEF_OPERATOR_ID));
				
				BigDecimal hundred = new BigDecimal(100);
				// The paid amount is in hundredths while this.cashAmount is in whole units. For
				// example, 150.00 paid against 123.45 gives 15000 - 12345 = 2655, sent as change.
				if(cashAmount-this.cashAmount.multiply(hundred).longValue()!=0){
					queue.add(new SetPropsMessage(97, null, null, DEFAULT_PASS, DEF_OPERATOR_ID));
					queue.add(new SetPropsMessage(95, ZebraMessage.encode(cashAmount-this.cashAmount.multiply(hundred).longValue()), null, DEFAULT_PASS, DEF_OPERATOR_ID));
				}
			} else {
				// A Visa amount takes precedence over Mastercard when choosing the title. The
				// amount sent is still the sum of all three card amounts.
				byte[] cardTitle = Props.CARD_UNKNOWN;
				if(visaAmount>0){
					cardTitle = Props.CARD_VISA;
				} else if(mastercardAmount>0){
					cardTitle = Props.CARD_MC;
				}
				queue.add(new SetPropsMessage(8, " ", null, DEFAULT_PASS, DEF_OPERATOR_ID));
				queue.add(new SetPropsMessage(9, cardTitle, null, DEFAULT_PASS, DEF_OPERATOR_ID));
				queue.add(new SetPropsMessage(89, " ", null, DEFAULT_PASS, DEF_OPERATOR_ID));
				
				//all card amounts are sent as a single sum
				queue.add(new SetPropsMessage(87, ZebraMessage.encode(visaAmount+mastercardAmount+cardAmount), null, DEFAULT_PASS, DEF_OPERATOR_ID));
			}
			
			queue.add(new SetPropsMessage(44, invoiceNum, null, DEFAULT_PASS, DEF_OPERATOR_ID));
			queue.add(new SetPropsMessage(45, Props.CASHBOX_NUM, null, DEFAULT_PASS, DEF_OPERATOR_ID));
			
			if(appliedTaxes!=null && appliedTaxes.size()>0){ 
					ByteBuffer buffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
					for (TaxHolder tax : appliedTaxes) {
						int taxIndex = -1;
						if(taxesToSetup!=null){
							for (int i = 0; i < taxesToSetup.size(); i++) {
								if(taxesToSetup.get(i).getValue().doubleValue()==tax.getValue()){
									taxIndex = i;
									break;
								}
							}
						} else if(taxRates!=null){
							for (int j = 0; j < taxRates.length; j++) {
								// The rate is a fraction, turned into a percent truncated to one
								// decimal place. For example, 0.18 × 1000 = 180, then 180 / 10 =
								// 18.0. It is compared exactly with the printer rates.
								double nextRate = (int)(tax.getValue()*1000)/10d;
								if(nextRate==taxRates[j]){
									taxIndex = j;
									break;
								}
							}
							// An unmatched rate falls back to the first zero-rate slot. Only when
							// none exists does the call fail with TAXES_SYNCH.
							if(taxIndex==-1){
								for (int j = 0; j < taxRates.length; j++) {
									if(taxRates[j]==0){
										taxIndex = j;
										break;
									}
								}
							}
						}
						if(taxIndex==-1){
							return new ZebraResponse(IPrinterAdapter.SimpleError.TAXES_SYNCH.getValue());
						}
						// The percent is split into integer and fraction strings. For example,
						// 0.18 becomes "18.00", split into "18" and "00". Locale.ENGLISH
						// guarantees the '.' separator.
						String[] rate = String.format(Locale.ENGLISH,"%.2f", (tax.getValue()*100)).split("\\.");
						buffer.clear();
						buffer.put((byte)0x00);
						// The tax slot index goes in the high nibble of the second byte, so slot 3
						// is sent as 0x30.
						buffer.put((byte)(taxIndex<<4));
						buffer.put(ZebraMessage.encode(rate[0]));
						buffer.put(ZebraMessage.encode(rate[1]));
						queue.add(new SetPropsMessage(112, ZebraMessage.encode(taxesAmount[taxIndex].doubleValue()), buffer.array(), DEFAULT_PASS, DEF_OPERATOR_ID));
					}
			}
			
			//footer
			char[] divider = new char[getTapeWidth()];
			// The footer is a full-width divider followed by at most 4 advice lines. Each line is
			// truncated to the tape width and centred with leading spaces only.
			Arrays.fill(divider, dividerSign.charAt(0));
			StringBuilder adviceBuilder = new StringBuilder(new String(divider));
			for(int i=0; i<(mAdviceStrings.size()>4?4:mAdviceStrings.size()); i++){	
				String nextAdviceString = mAdviceStrings.get(i).length()>getTapeWidth()?mAdviceStrings.get(i).substring(0, getTapeWidth()):mAdviceStrings.get(i);
				adviceBuilder.append("\n");
				for(int j=0; j<(getTapeWidth()-nextAdviceString.length())/2;j++){
					adviceBuilder.append(" ");
				}
				adviceBuilder.append(nextAdviceString);
			}
			queue.add(new SetPropsMessage(102, adviceBuilder.toString(), null, DEFAULT_PASS, DEF_OPERATOR_ID));

			ZebraResponse response = null;
			for (int i = 0; i < queue.size(); i++) {
				response = sendMessage(queue.get(i));
				if(response==null || response.isError()){
					return response;
				}
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		} finally {
			isInvoiceOpen = false;
			articleCount = 0;
			this.cashAmount = BigDecimal.ZERO;
			this.cashAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
			invoiceNum = 0;
			taxRates=null;
			Arrays.fill(taxesAmount, BigDecimal.ZERO);
			invoiceCloseTime = Calendar.getInstance().getTime();
		}
	}

	@Override
	public PrinterResponse CancelInvoice() throws PrinterException {
		try {
			return sendMessage(new ZebraMessage((byte) 36, DEFAULT_PASS, 1, true) {
				@Override
				protected byte[] getParams() {
					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse ReprintInvoice(String invoiceNumber, String approvalCode) throws PrinterException {
		throw new PrinterException(PrinterException.Code.OPERATION_UNSUPPORTED);
	}

	@Override
	public PrinterResponse Sale(long quantity, long price, List<TaxHolder> taxes, String description) throws PrinterException {
		try {
			ArrayList<ZebraMessage> queue = new ArrayList<ZebraMessage>();
			// The article number is incremented even if this sale later fails, so numbering can
			// skip.
			queue.add(new SetPropsMessage(10, String.valueOf(++articleCount), null, DEFAULT_PASS, DEF_OPERATOR_ID));
			if(description!=null && description.length()>0){
				queue.add(new SetPropsMessage(15, description, null, DEFAULT_PASS, DEF_OPERATOR_ID));
			}

			queue.add(new SetPropsMessage(12, "                    ", null, DEFAULT_PASS, DEF_OPERATOR_ID));
			queue.add(new SetPropsMessage(13, "   ", null, DEFAULT_PASS, DEF_OPERATOR_ID));
			if(quantity%1000==0){
				queue.add(new SetPropsMessage(19, (short)(quantity%1000), null, DEFAULT_PASS, DEF_OPERATOR_ID));
			} 
			queue.add(new SetPropsMessage(18, (short)(quantity/1000), null, DEFAULT_PASS, DEF_OPERATOR_ID));
			queue.add(new SetPropsMessage(21, ZebraMessage.encode(price), null, DEFAULT_PASS, DEF_OPERATOR_ID));
			BigDecimal amount = new BigDecimal(price);
			amount.setScale(2, BigDecimal.ROUND_HALF_UP);
			// Price is scaled down by 100000 and multiplied by the raw quantity. For example,
			// price 12345 with quantity 2000 gives 0.12345 × 2000 = 246.9. The divisor is a power
			// of ten, so divide() always terminates.
			amount = amount.divide(new BigDecimal(100000));
			amount = amount.multiply(new BigDecimal(quantity));
			ByteBuffer byteBuffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
			// Without taxes, the item goes to the first zero-rate slot with rate "0"."0". taxRates
			// must already be set by OpenInvoice, or this throws and is reported as UNKNOWN.
			if(taxes==null || taxes.size()<=0){
				int taxIndex = -1;
				for (int i = 0; i < taxRates.length; i++) {
					if(taxRates[i]==0){
						taxIndex = i;
						break;
					}
				}
				if(taxIndex==-1){
					return new ZebraResponse(IPrinterAdapter.SimpleError.TAXES_SYNCH.getValue());
				}
				byteBuffer.put((byte)0x00);
				byteBuffer.put((byte)(taxIndex<<4));
				byteBuffer.put(ZebraMessage.encode("0"));
				byteBuffer.put(ZebraMessage.encode("0"));
			} else {
				// Only the first tax of an item is used for matching and encoding.
				int taxIndex = -1;
				if(taxesToSetup!=null){
					for (int i = 0; i < taxesToSetup.size(); i++) {
						if(taxesToSetup.get(i).getValue().doubleValue()==taxes.get(0).getValue()){
							taxIndex = i;
							break;
						}
					}
				} else {
					double nextRate = (int)(taxes.get(0).getValue()*1000)/10d;
					for (int j = 0; j < taxRates.length; j++) {
						if(nextRate==taxRates[j]){
							taxIndex = j;
							break;
						}
					}
					if(taxIndex==-1){
						for (int j = 0; j < taxRates.length; j++) {
							if(taxRates[j]==0){
								taxIndex = j;
								break;
							}
						}
					}
				}
				if(taxIndex==-1){
					return new ZebraResponse(IPrinterAdapter.SimpleError.TAXES_SYNCH.getValue());
				}
				// Per-slot totals feed the tax properties sent by CloseInvoice.
				taxesAmount[taxIndex] = taxesAmount[taxIndex].add(amount);
				String[] rate = String.format(Locale.ENGLISH,"%.2f", (taxes.get(0).getValue()*100)).split("\\.");
				byteBuffer.put((byte)0x00);
				byteBuffer.put((byte)(taxIndex<<4));
				byteBuffer.put(ZebraMessage.encode(rate[0]));
				byteBuffer.put(ZebraMessage.encode(rate[1]));
			}
			queue.add(new SetPropsMessage(67, ZebraMessage.encode(amount.doubleValue()), byteBuffer.array(), DEFAULT_PASS, DEF_OPERATOR_ID));
			cashAmount = cashAmount.add(amount);
			ZebraResponse response = null;
			for (int i = 0; i < queue.size(); i++) {
				response = sendMessage(queue.get(i));
				if(response==null || response.isError()){
					return response;
				}
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse ReturnSale(long quantity, long price, List<TaxHolder> taxes, String description) throws PrinterException {
		// Returns are encoded exactly like sales.
		return Sale(quantity, price, taxes, description);
	}

	@Override
	public PrinterResponse Introduce(long amount) throws PrinterException {
		try {
			ArrayList<ZebraMessage> queue = new ArrayList<ZebraMessage>();
			// This is a standalone document, a cash deposit, opened with type byte 1 and closed
			// with property 102 without any footer text.
			queue.add(new OpenInvoiceMessage((byte) 1, DEFAULT_PASS, DEF_OPERATOR_ID));
			byte[] params = new byte[23];
			params[6] = 1;
			params[7] = 1;
			queue.add(new SetPropsMessage(28, null, params, DEFAULT_PASS, DEF_OPERATOR_ID));
			queue.add(new SetPropsMessage(81, null, null, DEFAULT_PASS, DEF_OPERATOR_ID));
			queue.add(new SetPropsMessage(79, ZebraMessage.encode(amount), null, DEFAULT_PASS, DEF_OPERATOR_ID));
			queue.add(new SetPropsMessage(102, null, null, DEFAULT_PASS, DEF_OPERATOR_ID));
			ZebraResponse response = null;
			for (int i = 0; i < queue.size(); i++) {
				response = sendMessage(queue.get(i));
				if(response==null || response.isError()){
					return response;
				}
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse OpenShift() throws PrinterException {
		try {
			OpenShiftMessage msg = new OpenShiftMessage(CASHIER_NAME, DEFAULT_PASS, DEF_OPERATOR_ID);
			ZebraResponse response = sendMessage(msg);
			if(response!=null){
				if(response.isError()){
					// Error 11 gets 3 more attempts here. The reader thread has already resent up
					// to 5 times, so the worst case is 24 sends.
					if(response.getErrorCode()==11){
						for (int i = 0; i < 3; i++) {
							response = sendMessage(msg);
							if(response!=null && response.getErrorCode()!=11){
								return response;
							}
						}
					}
				} else {
					return response;
				}
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse CloseShift() throws PrinterException {
		try {
			return sendMessage(new CloseShiftMessage(DEFAULT_PASS, DEF_OPERATOR_ID));
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse PrintXReport() throws PrinterException {
		return sendMessage(new ZebraMessage((byte) 11, DEFAULT_PASS, DEF_OPERATOR_ID, true) {
			@Override
			protected byte[] getParams() {
				return null;
			}
		});
	}

	@Override
	public PrinterResponse PrintImageSimple(int imgHeight) throws PrinterException {
		throw new PrinterException(PrinterException.Code.OPERATION_UNSUPPORTED);
	}

	@Override
	public PrinterResponse PrintText(String text, IPrinterAdapter.TextAlignment alignment) throws PrinterException {
		try {
			//truncate if necessary
			if(text.length()>getTapeWidth()){
				text = text.substring(0, getTapeWidth());
			}
			
			if(alignment==IPrinterAdapter.TextAlignment.RIGHT){
				StringBuilder builder = new StringBuilder(text);
				// Right alignment pads to the full tape width. Text was truncated above, so the
				// pad length is never negative.
				char[] spaces = new char[getTapeWidth()-text.length()];
				Arrays.fill(spaces, ' ');
				builder.insert(0, spaces);
				text = builder.toString();
			}
			if(alignment==IPrinterAdapter.TextAlignment.CENTER){
				StringBuilder builder = new StringBuilder(32);
				for (int i = 0; i < (getTapeWidth()-text.length())/2; i++) {
					builder.append(' ');
				}
				builder.append(text);
				text = builder.toString();
			}
			
			return sendMessage(new PrintLineMessage(text, DEFAULT_PASS, DEF_OPERATOR_ID, isInvoiceOpen));
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}
	
	@Override
	public PrinterResponse PrintDivider(String dividerSign) throws PrinterException {
		try {
			StringBuilder dividerLine = new StringBuilder();
			for (int i = 0; i < getTapeWidth(); i++) {
				dividerLine.append(dividerSign);
			}
			return sendMessage(new PrintLineMessage(dividerLine.toString(), DEFAULT_PASS, DEF_OPERATOR_ID, isInvoiceOpen));
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}
	
	@Override
	public PrinterResponse PrintHeader(int tabulation, String content, String boundSign) throws PrinterException {
		try {
			// The header line is boundSign, then the tabulation spaces, the content, padding up to
			// getHeaderMaxLength(), and a closing boundSign.
			final int SPACES_TO_BOUND=tabulation;
			if(content.length()>getHeaderMaxLength()){
				throw new PrinterException(PrinterException.Code.STRING_LENGTH);
			}
			StringBuilder line = new StringBuilder(boundSign);
			for(int i=0; i<SPACES_TO_BOUND; i++){
				line.append(' ');
			}
			line.append(content);
			for(int i=0; i < (getHeaderMaxLength()-SPACES_TO_BOUND-content.length()); i++){
				line.append(' ');
			}
			line.append(boundSign);
			return sendMessage(new PrintLineMessage(line.toString(), DEFAULT_PASS, DEF_OPERATOR_ID, isInvoiceOpen));
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}
	
	@Override
	public PrinterResponse PrintInvoiceNumber(String title, String invoiceNumber) throws PrinterException {
		try {
			if(invoiceNumber==null){
				throw new PrinterException(PrinterException.Code.ILLEGAL_ARGUMENT);
			}
			StringBuilder line = new StringBuilder(title);
			// When title and number do not fit on one line, they are printed as the title line
			// followed by the number right-aligned on its own line.
			int spaces = getTapeWidth()-(title.length()+invoiceNumber.length());
			for(int i=0; i<spaces;i++){
				line.append(' ');
			}
			line.append(invoiceNumber);
			if(line.length() > getTapeWidth()){
				PrinterResponse response = sendMessage(new PrintLineMessage(title.toString(), DEFAULT_PASS, DEF_OPERATOR_ID, isInvoiceOpen));
				if(response==null || response.isError()){
					return response;
				} else {
					return PrintText(invoiceNumber.toString(), IPrinterAdapter.TextAlignment.RIGHT);
				}
			} else {
				return sendMessage(new PrintLineMessage(line.toString(), DEFAULT_PASS, DEF_OPERATOR_ID, isInvoiceOpen));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse Scroll(int lines) throws PrinterException {
		return okResponse;
	}

	@Override
	public PrinterResponse ContinuePrint() throws PrinterException {
		throw new PrinterException(PrinterException.Code.OPERATION_UNSUPPORTED);
	}

	@Override
	public PrinterResponse isAvailable() throws PrinterException {
		try {
			ZebraResponse response = sendMessage(new ZebraMessage((byte) 28, DEFAULT_PASS, DEF_OPERATOR_ID, false) {
				@Override
				protected byte[] getParams() {
					return null;
				}
			});
			if(response!=null && !response.isError()){
				StateResponse stateResponse = new StateResponse(response);
				mState = stateResponse.getState();
			} else {
				mState = IPrinterAdapter.SessionStates.UNAVALIBLE;
			}
			return response;
		} catch (Exception e) {
			mState = IPrinterAdapter.SessionStates.UNAVALIBLE;
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}

	@Override
	public FiscalStateResponse getFiscalState() throws PrinterException {
		try {
			ZebraResponse response = sendMessage(new ZebraMessage((byte) 28, DEFAULT_PASS, DEF_OPERATOR_ID, false) {
				@Override
				protected byte[] getParams() {
					return null;
				}
			});
			FiscalStateResponse fiscalStateResponse=null;
			if(response!=null && !response.isError()){
				StateResponse stateResponse = new StateResponse(response);
				response = sendMessage(new ZebraMessage((byte) 56, DEFAULT_PASS, DEF_OPERATOR_ID, false) {
					@Override
					protected byte[] getParams() {
						return null;
					}
				});
				if(response!=null && !response.isError()){
					// The first 8 bytes of the reply are read as a little-endian long and then
					// narrowed to int.
					long cvc = ByteBuffer.wrap(response.getContent()).order(ByteOrder.LITTLE_ENDIAN).getLong();
					fiscalStateResponse = new FiscalStateResponse(stateResponse.getDeviceID(), stateResponse.getShiftID(), (int)cvc, stateResponse.getDocID());
				} else {
					return new FiscalStateResponse(response);
				}				
			} else {
				fiscalStateResponse =  new FiscalStateResponse(response);
			}
			return fiscalStateResponse;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}

	@Override
	public boolean isOnPrintNow() throws PrinterException {
		return false;
	}

	@Override
	public Boolean synchronizeTaxes(List<TaxHolder> taxRates) throws PrinterException {
		for (TaxHolder taxHolder : taxRates) {
			// Every tax index is reset to -1. Tax slots are resolved per item by rate matching
			// instead.
			taxHolder.setPrinterTaxIndex(-1);
		}
		return true;
	}

	@Override
	public Boolean synchronizeTaxCalcMode(int taxMode) throws PrinterException {
		return taxMode==IPrinterAdapter.TaxCalcModes.FOR_EACH.ordinal();
	}

	@Override
	public int getTapeWidth() {
		return 40;
	}

	@Override
	public int getHeaderMaxLength() {
		return getTapeWidth()-1;
	}

	@Override
	public int getHeaderMinTabulation() {
		return 0;
	}

	@Override
	public int getHeaderMaxTabulation() {
		return 6;
	}

	@Override
	public PrinterResponse SetUserData(Map<String, Object> params) throws PrinterException {
		//set header 
		try{
			// The cashier name is static, so it is shared by all adapters. A missing key sets it
			// to null for the next OpenShift.
			CASHIER_NAME = (String)params.get("CashierName");
			
			ArrayList<Map.Entry<String, Double>> taxes = (ArrayList<Map.Entry<String, Double>>) params.get("Taxes");
			if(taxes!=null && taxes.size()>0){
				// The printer has 7 tax slots, matching the size of taxesAmount. A taxes list that
				// is null or empty leaves the previous table in place.
				if(taxes.size()>7){
					throw new PrinterException(PrinterException.Code.ILLEGAL_ARGUMENT, "only 7 taxes supported");
				} 
				taxesToSetup = taxes;
			}
			
			final StringBuilder headerBuilder = new StringBuilder(256);
			// At most 5 header strings are sent, joined by newlines with no trailing newline.
			int size = Math.min(mHeaderStrings.size(), 5);
			for (int i = 0; i < size; i++) {
				headerBuilder.append(mHeaderStrings.get(i)).append((i==size-1?"":"\n"));
			}
			ZebraResponse result = sendMessage(new ZebraMessage((byte) 33, DEFAULT_PASS, DEF_OPERATOR_ID, true) {
				@Override
				protected byte[] getParams() {
					return encode(headerBuilder.toString());
				}
			});
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}

	@Override
	public int getTaxCalcModeValue(IPrinterAdapter.TaxCalcModes mode) {
		return mode.ordinal();
	}
	
	@Override
	protected void manageConnectedSocket(BluetoothSocket connectedSocket){
		// Only one reader thread may own the socket, so the previous one is interrupted before a
		// new one is started.
		if(deviceThread!=null) deviceThread.interrupt();
		deviceThread = new ZebraThread(connectedSocket);
		deviceThread.start();
	}
	
	private ZebraResponse mResponse;
	private Object printerMonitor = new Object(); 
	private boolean isBusy = false;
	
	/**
	 * This blocks the calling thread until ZebraThread reports a result through mResponse. It
	 * returns null without sending when either thread is not connected. Interrupting the wait also
	 * returns null, and the request may still be in flight.
	 */
	private ZebraResponse sendMessage(ZebraMessage message) throws PrinterException{
		if(deviceThread!=null && deviceThread.isConnected() && connectThread.isConnected()){
			isBusy = true;
			((ZebraThread) deviceThread).sendMessage(message);
			
			synchronized (printerMonitor) {
				while(isBusy){
					try {
						printerMonitor.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						isBusy=false;
						return null;
					}
				}
			}
			return mResponse;
		} else {
			return null;
		}
	}

	private class ZebraThread extends IboxBluetoothDevice.DeviceThread{
	
		private int responseSize = -1;
		private ByteArrayOutputStream response;
		
		private PrinterState printerState = PrinterState.READY;
		
		private ZebraMessage request;
		private Object requestMonitor = new Object();
		
		private int byteTimeout;
		private int responseTimeout;
		
		private int crcRetries=0;
		private int openShiftErrorDateCount=0;
		
		public ZebraThread(BluetoothSocket socket) {
			super(socket);
			response = new ByteArrayOutputStream();
		}
		
		/**
		 * A new request replaces any pending one. The previous response is cleared so that a stale
		 * mResponse cannot be returned.
		 */
		private void sendMessage(ZebraMessage message){
			synchronized (requestMonitor) {
				mResponse = null;
				request = message; 
				requestMonitor.notifyAll();
			}
		}
		
		/**
		 * This completes the current request and wakes the caller blocked in
		 * ZebraAdapter.sendMessage. A CRC mismatch resends the same request up to
		 * CRC_ERROR_MAX_RETRIES times without waking the caller. After that, the caller gets
		 * crcErrorResponse. Retry counters are reset only when a result is actually delivered.
		 */
		private void onResponse(ZebraResponse response, byte crc){
			if(DEBUG){
				String log = "null";
				if(response==okResponse) log="ok";
				else if(response==noResponse) log="no response";
				else if(response==crcErrorResponse) log="crc error";
				else if(response!=null && response.getContent()!=null) log = Utils.byteArrayToHexString(response.getContent());
				Log.i(getClass().getSimpleName()+" RESPONSE", log);
			}
			responseSize = -1;
			// isBusy is cleared before mResponse is set and before the notify. The caller
			// re-checks isBusy only under printerMonitor, and that notify happens after mResponse
			// is assigned.
			isBusy = false;
			byteTimeout = 0;
			responseTimeout=0;
			this.response.reset();
			if(response!=null){
				mResponse = response;
				if(!isCRCValid(response, crc)){
					if(crcRetries++ < CRC_ERROR_MAX_RETRIES){
						sendMessage(request);
						return;
					} else {
						mResponse = crcErrorResponse;
					}
				}
			} else {
				mResponse = noResponse;
			}
			crcRetries = 0;
			openShiftErrorDateCount=0;
			request = null;
			synchronized (printerMonitor) {
				printerMonitor.notifyAll();
			}
		}
		
		/**
		 * Error code 11 on an OpenShiftMessage is resent up to 5 times here before the caller ever
		 * sees it. OpenShift then adds its own 3 retries on top of this.
		 */
		private void onResponse(int errorCode){
			if(DEBUG) Log.e(getClass().getSimpleName()+" RESPONSE", Utils.byteArrayToHexString(new byte[]{(byte)errorCode}));
			responseSize = -1;
			isBusy = false;
			byteTimeout = 0;
			responseTimeout = 0;
			this.response.reset();
			if(request instanceof OpenShiftMessage && errorCode==11 && openShiftErrorDateCount++ < 5){
				sendMessage(request);
				return;
			}
			mResponse = new ZebraResponse(errorCode);
			crcRetries = 0;
			openShiftErrorDateCount=0;
			request = null;
			synchronized (printerMonitor) {
				printerMonitor.notifyAll();
			}
		}
		
		/**
		 * Проверка CRC
		 */
		private boolean isCRCValid(ZebraResponse response, byte crc){
			if(request.isResponseSimple() || response==okResponse || response==noResponse || response==crcErrorResponse){
				return true;
			}
			if(response.getContent()==null || response.getContent().length<=1){
				return false;
			}
			byte msgCrc=0;
			for (int i = 0; i < response.getContent().length; i++) {
				msgCrc += response.getContent()[i];
				msgCrc = (byte) (msgCrc%256);
			}
			return msgCrc==crc;
		}
		
		@Override
		public  void run(){
			byte[] buffer = new byte[1024];
			int bytes = 0;
			try {
				while (true) {
					sleep(SLEEP_STEP);
					
					if(printerState==PrinterState.WAITING_FOR_CONFIRM){
						byteTimeout+=SLEEP_STEP;
						// If no confirmation byte arrives within BYTE_TIMEOUT, the thread returns
						// to READY anyway so the next request is not blocked.
						if(byteTimeout>BYTE_TIMEOUT){
							printerState = PrinterState.READY;
							continue;
						}  
						
						bytes = mmInStream.read(buffer);
						if(bytes!=0 && buffer[0]==0x00){
							printerState = PrinterState.READY;
							byteTimeout = 0;
						}
						continue;
					} else 
						
					if(printerState==PrinterState.IN_PROGRESS){
						responseTimeout+=SLEEP_STEP;
						// Whole-reply timeout: about RESPONSE_TIMEOUT / SLEEP_STEP = 500 polls
						// without completion. A null response is reported, which becomes
						// noResponse for the waiting caller.
						if(responseTimeout>RESPONSE_TIMEOUT){
							onResponse(null, (byte)0x00);
							printerState = PrinterState.READY;
						}
						
						bytes = mmInStream.read(buffer);
						if(bytes==0){
							Log.i(getClass().getSimpleName(), "empty");
						}
						if(bytes==0){
							// The byte timeout only runs once part of a reply has arrived, so a
							// printer that has not started answering is governed by
							// RESPONSE_TIMEOUT alone.
							if(response.size()>0){
								byteTimeout+=SLEEP_STEP;
								if(byteTimeout>BYTE_TIMEOUT){
									onResponse(null, (byte)0x00);
									printerState = PrinterState.READY;
								}
							}
							continue;
						}
						byteTimeout = 0;
						
						byte[] responseArray = null; 
						
						// The first chunk of a reply decides its kind. For simple-response
						// requests, a single byte is the whole answer, with 0 meaning success. For
						// framed requests, a non-zero first byte is an error code and no frame
						// follows.
						if(response.size()==0){
							if(request.isResponseSimple()){
								if(buffer[0]==0){
									onResponse(okResponse, (byte)0x00);
								} else {
									onResponse(buffer[0]);
								}
								printerState = PrinterState.READY;
								continue;
							}
							
							if(buffer[0]!=0){
								printerState = PrinterState.READY;
								onResponse(buffer[0]);
								continue;
							}
							
							response.write(buffer, 0, bytes);
							responseArray = response.toByteArray();
							if(responseArray.length>2){
								ByteBuffer byteBuffer = ByteBuffer.wrap(responseArray).order(ByteOrder.LITTLE_ENDIAN);
								// The frame is one status byte, a little-endian 16-bit payload
								// length at offset 1, then the payload, then one CRC byte. For
								// example, a length of 0x000A gives 3 + 10 + 1 = 14 bytes in all.
								responseSize = 3+byteBuffer.getShort(1) + 1; //+1 byte crc
							} else {
								// Fewer than three bytes do not yet hold the length field, so more
								// bytes are awaited before a size can be known.
								continue;
							}
						} else {
							// This writes the whole 1024-byte buffer, not just the bytes read. Any
							// bytes past the frame end therefore come from earlier reads, which is
							// why the frame is trimmed to responseSize below.
							response.write(buffer);
							if(responseSize<0){
								responseArray = response.toByteArray();
								if(responseArray.length>2){
									ByteBuffer byteBuffer = ByteBuffer.wrap(responseArray).order(ByteOrder.LITTLE_ENDIAN);
									responseSize = 3+byteBuffer.getShort(1) + 1; //+1 byte crc
								}
							} else {
								responseArray = response.toByteArray();
							}
						}
						
						if(responseArray!=null && responseArray.length>=responseSize){
							// More bytes than the frame size means the byte after the CRC has
							// already arrived. The header and CRC are stripped, leaving
							// responseSize - 4 payload bytes.
							if(responseArray.length>responseSize){
								byte[] trimmedResponse = new byte[responseSize-4]; //3 byte header + 1 byte crc
								System.arraycopy(responseArray, 3, trimmedResponse, 0, responseSize-4);
								if(responseArray[responseSize]==0){
									printerState=PrinterState.READY;
								} 
								onResponse(new ZebraResponse(trimmedResponse), responseArray[responseSize-1]);
								printerState = PrinterState.READY;
								continue;
							} else {
								// When exactly the frame arrived, the untrimmed array is handed on
								// and the confirmation byte is still pending. The next state
								// consumes it so that it is not mistaken for the start of the next
								// reply.
								onResponse(new ZebraResponse(responseArray), responseArray[responseSize-1]);
								printerState = PrinterState.WAITING_FOR_CONFIRM;
							}
						}
						continue;
					} 
					
					///ready
					if(printerState==PrinterState.READY){
						synchronized (requestMonitor) {
							while(request==null){
								requestMonitor.wait();
							}
						}
						if(DEBUG)Log.i(getClass().getSimpleName()+" REQUEST", Utils.byteArrayToHexString(request.getRequest()));
						write(request.getRequest());
						// Messages without a reply are reported as okResponse after one short
						// pause, with no read at all.
						if(request.hasReponse()){
							printerState = PrinterState.IN_PROGRESS;
						} else {
							Thread.sleep(SLEEP_STEP);
							onResponse(okResponse, (byte)0);
							continue;
						}
					} 
				}
			} catch (Exception e) {
				// A pending caller is released with noResponse before disconnecting. Otherwise the
				// caller in sendMessage would wait on printerMonitor forever.
				if(request!=null){
					onResponse(null, (byte)0x00);
					printerState = PrinterState.READY;
				}
				e.printStackTrace();
				ZebraAdapter.this.Disconnect();
			} finally {
				if(response!=null){
					try {
						response.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	protected PrinterResponse printHeader() throws PrinterException {
		return okResponse;
	}

	@Override
	protected void printAdvice(int startTimeoutMs) {
		
	}
	

	@Override
	public PrinterResponse PrintSlip(ArrayList<SlipParamEntry> params) throws PrinterException {
		//wait until 5 s have passed since the invoice was closed
		try {
			
			Date current = Calendar.getInstance().getTime();
			// A slip is delayed until 5000 ms after the last invoice close. For example, a close
			// 1200 ms ago means a 3800 ms sleep. The mark is cleared so only the first slip waits.
			long timeout = invoiceCloseTime==null?0:current.getTime()-invoiceCloseTime.getTime()>5000?0 : 5000-(current.getTime()-invoiceCloseTime.getTime());
			invoiceCloseTime = null;
			if(timeout>0){
				Thread.sleep(timeout);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		} 
		return super.PrintSlip(params);
	}

	@Override
	public GetRegistersResponse getRegisters() throws PrinterException {
		try {
			ZebraResponse response = sendMessage(new GetRegDataMessage(DEFAULT_PASS, DEF_OPERATOR_ID));
			if(response!=null && !response.isError()){
				GetRegDataResponse registers = new GetRegDataResponse(response.getContent());
				Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element root = document.createElement("ZReport");
				document.appendChild(root);
				Node regsNode = document.createElement("Registers");
				root.appendChild(regsNode);
				
				ByteBuffer content = ByteBuffer.wrap(registers.getContent()).order(ByteOrder.LITTLE_ENDIAN);
				// A 274-byte register block is read as 58 registers, and any other size as 40.
				// Each register's width is chosen by its number in the condition below. Reading
				// past the buffer end throws and is reported as UNKNOWN.
				int size = content.capacity()==274?58:40;
				for (int i = 1; i <= size ; i++) {
					String value = "";
					// Registers 1 to 4 are always read as 16-bit values. From 5 on, the number's
					// position and parity choose between a 32-bit int and 8 raw bytes shown as
					// hex. Register 58 is also a 16-bit value.
					if(i>=5 && (i<23 || i > (size-5) || i%2!=1) && i!=58){
						if(i>=24 && i<=(size-4) && i%2==0){
							value = String.valueOf(content.getInt());
						} else {
							byte[] baValue = new byte[8];
							content.get(baValue, 0, 8);
							value = Utils.byteArrayToHexString(baValue).replaceAll(" ", "");
						}
					} else {
						value = String.valueOf(content.getShort());
					}
					Element nextRegister = document.createElement("Register");
					nextRegister.setAttribute("Number", String.valueOf(i));
					nextRegister.setAttribute("Value", value);
					regsNode.appendChild(nextRegister);
				}
				
				DOMSource domSource = new DOMSource(document);
				StringWriter writer = new StringWriter();
				StreamResult result = new StreamResult(writer);
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer transformer = tf.newTransformer();
				transformer.transform(domSource, result);			
				return new GetRegistersResponse(writer.toString());
			} else {
				return response==null?null:new GetRegistersResponse(response.getErrorCode(), response.getErrorMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}

	@Override
	public GetCurrentCashResponse getCurrentCash() throws PrinterException {
		try {
			ZebraResponse response = sendMessage(new GetRegDataMessage(DEFAULT_PASS, DEF_OPERATOR_ID));
			if(response!=null && !response.isError()){
				ByteBuffer content = ByteBuffer.wrap(response.getContent()).order(ByteOrder.LITTLE_ENDIAN);
				// The current cash register starts at byte offset 96 of the register data.
				content.position(96);
				byte[] value = new byte[8];
				content.get(value, 0, 8);
				// The 8 bytes are printed as hex digits and then read as a decimal number. For
				// example, 00 00 00 00 00 01 23 45 becomes "0000000000012345", which is 12345. A
				// byte with hex digits A to F makes parseLong throw, which is reported as UNKNOWN.
				long amount = Long.parseLong(Utils.byteArrayToHexString(value).replaceAll(" ", ""));
				return new GetCurrentCashResponse(amount);
			} else {
				return response==null?null:new GetCurrentCashResponse(response.getErrorCode(), response.getErrorMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(PrinterException.Code.UNKNOWN);
		}
	}
}
