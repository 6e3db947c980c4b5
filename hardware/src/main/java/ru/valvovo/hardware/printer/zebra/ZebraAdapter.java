/*
 * Drives a receipt printer over a Bluetooth socket by turning each adapter call (invoice, sale,
 * shift, report, text line, register query) into one or more ZebraMessage requests. Every request
 * passes through the private sendMessage, which hands it to the ZebraThread I/O loop and blocks on
 * printerMonitor until that thread stores a ZebraResponse in mResponse and clears isBusy. The
 * thread runs a small state machine: it writes a request, collects a framed reply with its length
 * and checksum, then waits for a trailing 0 byte before the next write. Between OpenInvoice and
 * CloseInvoice the adapter keeps the invoice totals, tax slot sums and document number in fields,
 * and Sale relies on the tax rates that OpenInvoice reads.
 */
package ru.valvovo.hardware.printer.zebra;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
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
import ru.valvovo.hardware.printer.PrinterException;
import ru.valvovo.hardware.printer.PrinterFactory;
import ru.valvovo.hardware.printer.PrinterResponse;
import ru.valvovo.hardware.printer.SlipParamEntry;
import ru.valvovo.hardware.printer.TaxHolder;
import ru.valvovo.hardware.reader.emv.Utils;

/**
 * getInstance hands out one shared instance, so the invoice fields below are shared by all
 * callers, and the I/O thread writes mResponse and isBusy, which the calling thread then reads.
 */
public class ZebraAdapter extends BluetoothPrinterAdapter {

    /**
     * When true, the I/O thread logs each request and reply as hex under tags ending in REQUEST
     * and RESPONSE.
     */
    public static boolean DEBUG = false;

    /**
     * Longest time in milliseconds a reply may take once a request is written. It is counted in
     * SLEEP_STEP ticks, so 20000 / 50 gives 400 polling rounds before the caller gets noResponse.
     */
    private static final int RESPONSE_TIMEOUT = 20000;
    /**
     * Longest silence in milliseconds inside a reply that has started, and also the longest wait
     * for the confirming 0 byte; 5000 / 50 is 100 polling rounds.
     */
    private static final int BYTE_TIMEOUT = 5000;
    /**
     * Pause in milliseconds at the top of every round of ZebraThread.run; each timeout counter
     * grows by this amount per round.
     */
    private static final int SLEEP_STEP = 50;
    /**
     * Number of times a reply with a bad checksum makes the thread resend the same request before
     * the caller gets crcErrorResponse.
     */
    private static final int CRC_ERROR_MAX_RETRIES = 5;

    /**
     * Password and operator number passed to every message this adapter builds.
     */
    private static final String DEFAULT_PASS = "MBUS";
    private static final int DEF_OPERATOR_ID = 1;

    private static ZebraAdapter instance;

    /**
     * Constants used only by CloseInvoice: the cash-box number sent with property 0x2D, and three
     * fixed card titles, one of which is sent with property 0x09 when the payment is not cash.
     */
    private static final class Props {
        private static final short CASHBOX_NUM = 1;
        private static byte[] CARD_VISA = Utils.hexStringToByteArray("0B 8A 80 90 92 8E 89 20 56 49 53 41 00");
        private static byte[] CARD_MC = Utils.hexStringToByteArray("11 8A 80 90 92 8E 89 20 4D 41 53 54 45 52 " +
                "43 41 52 44 00");
        private static byte[] CARD_UNKNOWN = Utils.hexStringToByteArray("06 8A 80 90 92 8E 89 00");
    }

    /**
     * Overwritten by SetUserData and read by OpenShift. Because it is static, its value outlives
     * any single adapter call.
     */
    private static String CASHIER_NAME = "OPERATOR_NAME";

    /**
     * Phases of ZebraThread: READY writes the next request, IN_PROGRESS gathers reply bytes, and
     * WAITING_FOR_CONFIRM discards input until a 0 byte arrives or BYTE_TIMEOUT passes.
     */
    private enum PrinterState {
        READY, IN_PROGRESS, WAITING_FOR_CONFIRM
    }

    /**
     * Result of the last exchange. The I/O thread writes it in onResponse, and sendMessage reads
     * it after its wait ends; it is reset to null each time a request is handed over.
     */
    private ZebraResponse mResponse;
    /**
     * True from the moment sendMessage hands over a request until onResponse finishes with it;
     * sendMessage keeps waiting while it holds.
     */
    private boolean isBusy = false;
    /**
     * Monitor the caller waits on and onResponse notifies once mResponse holds the final result.
     */
    private Object printerMonitor = new Object();

    /**
     * Running amount per printer tax index for the open invoice. Sale fills it and CloseInvoice
     * reports it per tax; its seven slots match the seven-tax limit in SetUserData.
     */
    private double[] taxesAmount = new double[7];
    /**
     * Tax list from SetUserData. When it is set, a tax's index is its position in this list, found
     * by exact value match, instead of a search in taxRates.
     */
    private ArrayList<Map.Entry<String, Double>> taxesToSetup;
    /**
     * Rates read from the register data in OpenInvoice, compared against percent values such as
     * 20.0 for a tax of 0.2; null outside an invoice.
     */
    private double[] taxRates;
    /**
     * Article counter sent as each line's number. Sale pre-increments it, so the first article is
     * 1.
     */
    private int articleCount;
    /**
     * Document id from the state reply plus one. OpenInvoice sets it, and it is sent with property
     * 0x2C on close.
     */
    private int invoiceNum;
    /**
     * Sum of the Sale amounts, e.g. 123.45 for two articles of 100.00 and 23.45. CloseInvoice
     * multiplies it by 100 and rounds it to compare it with the cash handed in.
     */
    private double cashAmount; //in default notation
    /**
     * Passed to each PrintLineMessage. It is cleared by CloseInvoice, by a successful
     * CancelInvoice, or by an exception in OpenInvoice.
     */
    private boolean isInvoiceOpen;
    /**
     * Time CloseInvoice finished. PrintSlip uses it to delay the first slip after a close, then
     * clears it.
     */
    private Date invoiceCloseTime;

    /**
     * Shared replies compared by identity. onResponse and isCRCValid skip the checksum for these
     * three, and DEBUG logging names them.
     */
    private final ZebraResponse okResponse = new ZebraResponse(0);
    private final ZebraResponse noResponse = new ZebraResponse(SimpleError.NO_RESPONSE.getValue());
    private final ZebraResponse crcErrorResponse = new ZebraResponse(0x2F);

    /**
     * Creates the adapter on the first call; later calls return that same object and ignore their
     * context.
     */
    public static ZebraAdapter getInstance(Context context) {
        if (instance == null) {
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
    public PrinterResponse OpenInvoice(InvoiceTypes invoiceType) throws PrinterException {
        articleCount = 0;
        cashAmount = 0.0;
        Arrays.fill(taxesAmount, 0.0);
        taxRates = null;
        isInvoiceOpen = true;
        invoiceNum = 0;
        ZebraResponse response = null;
        try {
            // prepare invoice print
            response = sendMessage(new GetRegDataMessage(DEFAULT_PASS, DEF_OPERATOR_ID));
            if (response == null || response.isError()) {
                return new ZebraResponse(SimpleError.TAXES_SYNCH.getValue());
            }
            // Parsed register payload, kept for its tax rates, which Sale and CloseInvoice search
            // for a slot index.
            GetRegDataResponse reg = new GetRegDataResponse(response.getContent());
            taxRates = reg.getTaxRates();

            // Message 28 is the state query that isAvailable and getFiscalState also send; its
            // reply carries the last document id.
            response = sendMessage(new ZebraMessage((byte) 28,
                    DEFAULT_PASS, DEF_OPERATOR_ID, false) {
                @Override
                protected byte[] getParams() {
                    return null;
                }
            });
            if (response == null || response.isError()) {
                return new ZebraResponse(SimpleError.FISCAL_DATA.getValue());
            }
            StateResponse stateResponse = new StateResponse(response);
            // The next document takes the printer's last document id plus one, e.g. 41 gives 42,
            // which is sent when the invoice closes.
            invoiceNum = stateResponse.getDocID() + 1;
            ArrayList<ZebraMessage> queue = new ArrayList<>();
            queue.add(new OpenInvoiceMessage(invoiceType, DEFAULT_PASS, DEF_OPERATOR_ID));
            // A 23-byte parameter block, all zero except bytes 6 and 7 set to 1, shared by both
            // property messages below.
            byte[] params = new byte[23];
            params[6] = 1;
            params[7] = 1;
            queue.add(new SetPropsMessage(0x01, " ", params, DEFAULT_PASS, DEF_OPERATOR_ID));
            queue.add(new SetPropsMessage(0x1C, null, params, DEFAULT_PASS, DEF_OPERATOR_ID));
            // Sends the queue in order and stops at the first null or error. The returned response
            // is therefore that failure or the reply to the last message; CloseInvoice, Sale and
            // Introduce end with the same loop.
            for (int i = 0; i < queue.size(); i++) {
                response = sendMessage(queue.get(i));
                if (response == null || response.isError()) {
                    break;
                }
            }
            return response;
        } catch (Exception e) {
            isInvoiceOpen = false;
            e.printStackTrace();
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }

    @Override
    public PrinterResponse CloseInvoice(long cashAmount, long visaAmount, long mastercardAmount,
                                        long cardAmount, List<TaxHolder> appliedTaxes,
                                        String dividerSign) throws PrinterException {
        try {
            ArrayList<ZebraMessage> queue = new ArrayList<>();
            // The total (0x4B) and a second copy (0x4F) both carry the invoice sum built by Sale,
            // each preceded by its own empty property message.
            queue.add(new SetPropsMessage(0x4D, null, null, DEFAULT_PASS, DEF_OPERATOR_ID));
            queue.add(new SetPropsMessage(0x4B,
                    ZebraMessage.encode(this.cashAmount), null, DEFAULT_PASS, DEF_OPERATOR_ID));
            queue.add(new SetPropsMessage(0x51, null, null, DEFAULT_PASS, DEF_OPERATOR_ID));
            queue.add(new SetPropsMessage(0x4F,
                    ZebraMessage.encode(this.cashAmount), null, DEFAULT_PASS, DEF_OPERATOR_ID));
            // Positive cash selects the cash branch; otherwise the payment is treated as card,
            // even when all card amounts are zero.
            if (cashAmount > 0) {
                queue.add(new SetPropsMessage(0x55, null, null, DEFAULT_PASS, DEF_OPERATOR_ID));
                queue.add(new SetPropsMessage(0x53,
                        ZebraMessage.encode(cashAmount), null, DEFAULT_PASS, DEF_OPERATOR_ID));
                // Change is the cash handed in minus the rounded total in hundredths. A total of
                // 123.45 gives 12345, so 15000 handed in gives 2655; nothing is sent when the two
                // are equal.
                if ((cashAmount - Math.round(this.cashAmount * 100)) != 0) {
                    queue.add(new SetPropsMessage(0x61, null, null, DEFAULT_PASS, DEF_OPERATOR_ID));
                    queue.add(new SetPropsMessage(0x5F, ZebraMessage.encode(cashAmount - Math.round(this.cashAmount * 100)),
                            null, DEFAULT_PASS, DEF_OPERATOR_ID));
                }
            } else {
                // The title follows the first positive amount in the order visa, then mastercard;
                // CARD_UNKNOWN remains when only cardAmount is positive.
                byte[] cardTitle = Props.CARD_UNKNOWN;
                if (visaAmount > 0) {
                    cardTitle = Props.CARD_VISA;
                } else if (mastercardAmount > 0) {
                    cardTitle = Props.CARD_MC;
                }
                queue.add(new SetPropsMessage(0x08, " ", null, DEFAULT_PASS, DEF_OPERATOR_ID));
                queue.add(new SetPropsMessage(0x09, cardTitle, null, DEFAULT_PASS, DEF_OPERATOR_ID));
                queue.add(new SetPropsMessage(0x59, " ", null, DEFAULT_PASS, DEF_OPERATOR_ID));
                // One card sum covers all three card amounts, e.g. 500 + 0 + 250 is sent as 750.
                queue.add(new SetPropsMessage(0x57, ZebraMessage.encode(visaAmount +
                        mastercardAmount + cardAmount), null, DEFAULT_PASS, DEF_OPERATOR_ID));
            }
            queue.add(new SetPropsMessage(0x2C, invoiceNum, null, DEFAULT_PASS, DEF_OPERATOR_ID));
            queue.add(new SetPropsMessage(0x2D, Props.CASHBOX_NUM, null, DEFAULT_PASS, DEF_OPERATOR_ID));

            // One 0x70 message per applied tax, each carrying that tax's sum from taxesAmount. A
            // tax that matches no slot ends the whole close with TAXES_SYNCH before anything is
            // sent, and finally still clears the invoice state.
            if (appliedTaxes != null && appliedTaxes.size() > 0) {
                // Six-byte little-endian parameter block, cleared and refilled for each tax.
                ByteBuffer buffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
                for (TaxHolder tax : appliedTaxes) {
                    int taxIndex = -1;
                    if (taxesToSetup != null) {
                        for (int i = 0; i < taxesToSetup.size(); i++) {
                            // Exact double comparison of the configured rate with the applied one;
                            // the index is the position in the SetUserData list.
                            if (taxesToSetup.get(i).getValue() == tax.getValue()) {
                                taxIndex = i;
                                break;
                            }
                        }
                    } else if (taxRates != null) {
                        for (int j = 0; j < taxRates.length; j++) {
                            // Converts the fraction to percent with one decimal, truncated: 0.2
                            // gives (int) 200.0 / 10.0 = 20.0, which must equal a printer rate
                            // exactly.
                            double nextRate = ((int) (tax.getValue() * 1000)) / 10.0;
                            if (nextRate == taxRates[j]) {
                                taxIndex = j;
                                break;
                            }
                        }
                        // With no rate match, falls back to the first slot whose printer rate is
                        // 0.
                        if (taxIndex == -1) {
                            for (int j = 0; j < taxRates.length; j++) {
                                if (taxRates[j] == 0) {
                                    taxIndex = j;
                                    break;
                                }
                            }
                        }
                    }
                    if (taxIndex == -1) {
                        return new ZebraResponse(SimpleError.TAXES_SYNCH.getValue());
                    }
                    // Percent with two decimals, split at the point: 0.2 gives "20.00", so rate[0]
                    // is "20" and rate[1] is "00". Locale.ENGLISH keeps the point as the
                    // separator.
                    String[] rate = String.format(Locale.ENGLISH, "%.2f",
                            tax.getValue() * 100).split("\\.");
                    buffer.clear();
                    buffer.put((byte) 0);
                    // The slot index goes into the high nibble of the second byte, so index 2 is
                    // sent as 0x20; the first byte stays 0.
                    buffer.put((byte) (taxIndex << 4));
                    buffer.put(ZebraMessage.encode(rate[0]));
                    buffer.put(ZebraMessage.encode(rate[1]));

                    queue.add(new SetPropsMessage(0x70, ZebraMessage.encode(taxesAmount[taxIndex]),
                            buffer.array(), DEFAULT_PASS, DEF_OPERATOR_ID));
                }
            }

            // Footer text is a full-width divider followed by at most four advice lines. Each line
            // is cut to the tape width and centred with (40 - length) / 2 leading spaces, so a
            // 30-character line gets 5.
            char[] divider = new char[getTapeWidth()];
            Arrays.fill(divider, dividerSign.charAt(0));
            StringBuilder adviceBuilder = new StringBuilder(new String(divider));
            for (int i = 0; i < (mAdviceStrings.size() > 4 ? 4 : mAdviceStrings.size()); i++) {

                String nextAdviceString = mAdviceStrings.get(i).length() > getTapeWidth() ?
                        mAdviceStrings.get(i).substring(0, getTapeWidth()) : mAdviceStrings.get(i);
                adviceBuilder.append("\n");
                for (int j = 0; j < (getTapeWidth() - nextAdviceString.length()) / 2; j++) {
                    adviceBuilder.append(" ");
                }
                adviceBuilder.append(nextAdviceString);
            }
            queue.add(new SetPropsMessage(0x66, adviceBuilder.toString(), null, DEFAULT_PASS, DEF_OPERATOR_ID));

            ZebraResponse response = null;
            for (int i = 0; i < queue.size(); i++) {
                response = sendMessage(queue.get(i));
                if (response == null || response.isError()) {
                    break;
                }
            }
            return response;

        } catch (Exception e) {
            e.printStackTrace();
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        } finally {
            // Runs after every return path and after the exception above, so a failed close still
            // ends the invoice locally and starts the PrintSlip delay.
            isInvoiceOpen = false;
            articleCount = 0;
            this.cashAmount = 0;
            invoiceNum = 0;
            taxRates = null;
            Arrays.fill(taxesAmount, 0);
            invoiceCloseTime = Calendar.getInstance().getTime();
        }
    }

    @Override
    public PrinterResponse CancelInvoice() throws PrinterException {
        try {
            PrinterResponse response = sendMessage(new ZebraMessage((byte) 36, DEFAULT_PASS, DEF_OPERATOR_ID, true) {
                @Override
                protected byte[] getParams() {
                    return null;
                }
            });
            if (response != null && !response.isError())
                isInvoiceOpen = false;
            return response;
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
    public PrinterResponse Sale(long quantity, long price, List<TaxHolder> taxes, String description)
            throws PrinterException {
        try {
            ArrayList<ZebraMessage> queue = new ArrayList<>();
            // Pre-increment numbers articles from 1; the counter advances even when the sale later
            // fails.
            String id = String.valueOf(++articleCount);
            queue.add(new SetPropsMessage(0x0A, id, null, DEFAULT_PASS, DEF_OPERATOR_ID));
            if (description != null && description.length() > 0) {
                queue.add(new SetPropsMessage(0x0F, description, null, DEFAULT_PASS, DEF_OPERATOR_ID));
            }
            // Fixed blank values: 20 spaces for property 0x0C and 3 spaces for property 0x0D.
            queue.add(new SetPropsMessage(0x0C, "                    ", null, DEFAULT_PASS, DEF_OPERATOR_ID));
            queue.add(new SetPropsMessage(0x0D, "   ", null, DEFAULT_PASS, DEF_OPERATOR_ID));
            if (quantity % 1000 != 0) {
                queue.add(new SetPropsMessage(0x13, (short) (quantity % 1000), null, DEFAULT_PASS, DEF_OPERATOR_ID));
            }
            queue.add(new SetPropsMessage(0x12, (short) (quantity / 1000), null, DEFAULT_PASS, DEF_OPERATOR_ID));
            queue.add(new SetPropsMessage(0x15, ZebraMessage.encode(price), null, DEFAULT_PASS, DEF_OPERATOR_ID));

            // Amount in whole currency units, computed in double, so fractions such as 308.625
            // carry into both totals.
            double amount = (price / 100.0) * quantity / 1000;
            ByteBuffer byteBuffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
            // With no taxes, the article is booked to the first zero-rate slot with rate digits
            // "0" and "0", and its amount is not added to taxesAmount. This path needs taxRates
            // from OpenInvoice.
            if (taxes == null || taxes.size() <= 0) {
                int zeroTaxIndex = -1;
                for (int j = 0; j < taxRates.length; j++) {
                    if (taxRates[j] == 0) {
                        zeroTaxIndex = j;
                        break;
                    }
                }
                if (zeroTaxIndex == -1) {
                    return new ZebraResponse(SimpleError.TAXES_SYNCH.getValue());
                }
                byteBuffer.put((byte) 0);
                byteBuffer.put((byte) (zeroTaxIndex << 4));
                byteBuffer.put(ZebraMessage.encode("0"));
                byteBuffer.put(ZebraMessage.encode("0"));

            } else {
                int taxIndex = -1;
                // Same lookup as in CloseInvoice, so the slot chosen here is the one whose sum
                // CloseInvoice later reports.
                if (taxesToSetup != null) {
                    for (int i = 0; i < taxesToSetup.size(); i++) {
                        if (taxesToSetup.get(i).getValue() == taxes.get(0).getValue()) {
                            taxIndex = i;
                            break;
                        }
                    }
                } else {
                    double nextRate = ((int) (taxes.get(0).getValue() * 1000)) / 10.0;
                    for (int j = 0; j < taxRates.length; j++) {
                        if (nextRate == taxRates[j]) {
                            taxIndex = j;
                            break;
                        }
                    }
                    if (taxIndex == -1) {
                        for (int j = 0; j < taxRates.length; j++) {
                            if (taxRates[j] == 0) {
                                taxIndex = j;
                                break;
                            }
                        }
                    }
                }
                if (taxIndex == -1) {
                    return new ZebraResponse(SimpleError.TAXES_SYNCH.getValue());
                }
                // The slot sums the amounts of the articles with that tax, which CloseInvoice
                // later reports for that tax index.
                taxesAmount[taxIndex] += amount;
                String[] rate = String.format(Locale.ENGLISH, "%.2f",
                        taxes.get(0).getValue() * 100).split("\\.");
                byteBuffer.put((byte) 0);
                byteBuffer.put((byte) (taxIndex << 4));
                byteBuffer.put(ZebraMessage.encode(rate[0]));
                byteBuffer.put(ZebraMessage.encode(rate[1]));
            }

            // The article amount is sent as property 0x43 together with the tax block built above.
            queue.add(new SetPropsMessage(0x43, ZebraMessage.encode(amount), byteBuffer.array(),
                    DEFAULT_PASS, DEF_OPERATOR_ID));

            cashAmount += amount; // add current article amount to invoice total

            ZebraResponse response = null;
            for (int i = 0; i < queue.size(); i++) {
                response = sendMessage(queue.get(i));
                if (response == null || response.isError()) {
                    break;
                }
            }
            return response;

        } catch (Exception e) {
            e.printStackTrace();
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }

    @Override
    public PrinterResponse ReturnSale(long quantity, long price, List<TaxHolder> taxes, String description)
            throws PrinterException {
        return Sale(quantity, price, taxes, description);
    }

    @Override
    public PrinterResponse Introduce(long amount) throws PrinterException {
        try {
            ArrayList<ZebraMessage> queue = new ArrayList<>();
            queue.add(new OpenInvoiceMessage((byte) 1, DEFAULT_PASS, DEF_OPERATOR_ID));
            byte[] params = new byte[23];
            params[6] = 1;
            params[7] = 1;
            queue.add(new SetPropsMessage(28, null, params, DEFAULT_PASS, DEF_OPERATOR_ID));
            queue.add(new SetPropsMessage(0x51, null, null, DEFAULT_PASS, DEF_OPERATOR_ID));
            queue.add(new SetPropsMessage(0x4F, ZebraMessage.encode(amount), null, DEFAULT_PASS, DEF_OPERATOR_ID));
            queue.add(new SetPropsMessage(0x66, null, null, DEFAULT_PASS, DEF_OPERATOR_ID));

            ZebraResponse response = null;
            for (int i = 0; i < queue.size(); i++) {
                response = sendMessage(queue.get(i));
                if (response == null || response.isError()) {
                    break;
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
            if (response != null) {
                if (!response.isError()) {
                    return response;
                } else if (response.getErrorCode() == 11) {
                    for (int i = 0; i < 3; i++) {
                        response = sendMessage(msg);
                        if (response != null && response.getErrorCode() != 11) {
                            return response;
                        }
                    }
                    return response; // no success even with retries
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
    public PrinterResponse PrintText(String text, TextAlignment alignment) throws PrinterException {
        try {
            if (text.length() > getTapeWidth()) {
                text = text.substring(0, getTapeWidth());
            }
            if (alignment == TextAlignment.RIGHT) {
                StringBuilder builder = new StringBuilder(text);
                char[] spaces = new char[getTapeWidth() - text.length()];
                Arrays.fill(spaces, ' ');
                builder.insert(0, spaces);
                text = builder.toString();
            }
            if (alignment == TextAlignment.CENTER) {
                StringBuilder builder = new StringBuilder(32);
                for (int i = 0; i < (getTapeWidth() - text.length()) / 2; i++) {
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
            return sendMessage(new PrintLineMessage(dividerLine.toString(),
                    DEFAULT_PASS, DEF_OPERATOR_ID, isInvoiceOpen));
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }

    @Override
    public PrinterResponse PrintHeader(int tabulation, String content, String boundSign)
            throws PrinterException {
        try {
            final int SPACES_TO_BOUND = tabulation;
            if (content.length() > getHeaderMaxLength()) {
                throw new PrinterException(PrinterException.Code.STRING_LENGTH);
            }
            StringBuilder line = new StringBuilder(boundSign);
            for (int i = 0; i < SPACES_TO_BOUND; i++) {
                line.append(' ');
            }
            line.append(content);
            for (int i = 0; i < getHeaderMaxLength() - SPACES_TO_BOUND - content.length(); i++) {
                line.append(' ');
            }
            line.append(boundSign);
            return sendMessage(new PrintLineMessage(line.toString(),
                    DEFAULT_PASS, DEF_OPERATOR_ID, isInvoiceOpen));
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }

    @Override
    public PrinterResponse PrintInvoiceNumber(String title, String invoiceNumber) throws PrinterException {
        try {
            if (invoiceNumber == null) {
                throw new PrinterException(PrinterException.Code.ILLEGAL_ARGUMENT);
            }
            StringBuilder line = new StringBuilder(title);
            int spaces = getTapeWidth() - (title.length() + invoiceNumber.length());
            for (int i = 0; i < spaces; i++) {
                line.append(' ');
            }
            line.append(invoiceNumber);

            if (line.length() > getTapeWidth()) {
                PrinterResponse response = sendMessage(new PrintLineMessage(title.toString(),
                        DEFAULT_PASS, DEF_OPERATOR_ID, isInvoiceOpen));
                if (response != null && !response.isError()) {
                    response = PrintText(invoiceNumber.toString(), TextAlignment.RIGHT);
                }
                return response;
            } else {
                return sendMessage(new PrintLineMessage(line.toString(),
                        DEFAULT_PASS, DEF_OPERATOR_ID, isInvoiceOpen));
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
            ZebraResponse response = sendMessage(new ZebraMessage((byte) 28,
                    DEFAULT_PASS, DEF_OPERATOR_ID, false) {
                @Override
                protected byte[] getParams() {
                    return null;
                }
            });
            if (response == null || response.isError()) {
                mState = SessionStates.UNAVALIBLE;
            } else {
                StateResponse stateResponse = new StateResponse(response);
                mState = stateResponse.getState();
            }
            return response;
        } catch (Exception e) {
            mState = SessionStates.UNAVALIBLE;
            e.printStackTrace();
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }

    @Override
    public FiscalStateResponse getFiscalState() throws PrinterException {
        try {
            ZebraResponse response = sendMessage(new ZebraMessage((byte) 28,
                    DEFAULT_PASS, DEF_OPERATOR_ID, false) {
                @Override
                protected byte[] getParams() {
                    return null;
                }
            });
            FiscalStateResponse fiscalStateResponse = null;
            if (response == null || response.isError()) {
                fiscalStateResponse = new FiscalStateResponse(response);
            } else {
                StateResponse stateResponse = new StateResponse(response);
                final ZebraResponse cvcResponse = sendMessage(new ZebraMessage((byte) 0x38, DEFAULT_PASS, DEF_OPERATOR_ID, false) {
                    @Override
                    protected byte[] getParams() {
                        return null;
                    }
                });
                if (cvcResponse == null || cvcResponse.isError()) {
                    fiscalStateResponse = new FiscalStateResponse(cvcResponse);
                } else {
                    long cvc = ByteBuffer.wrap(cvcResponse.getContent())
                            .order(ByteOrder.LITTLE_ENDIAN).getLong();
                    fiscalStateResponse = new FiscalStateResponse(stateResponse.getDeviceID(),
                            stateResponse.getShiftID(),
                            (int) cvc,
                            stateResponse.getDocID());
                }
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
            taxHolder.setPrinterTaxIndex(-1);
        }
        return true;
    }

    @Override
    public Boolean synchronizeTaxCalcMode(int taxMode) throws PrinterException {
        return taxMode == TaxCalcModes.FOR_EACH.ordinal();
    }

    @Override
    public int getTapeWidth() {
        return 40;
    }

    @Override
    public int getHeaderMaxLength() {
        // Two columns fewer than the tape, which leaves room for a one-character bound on each
        // side in PrintHeader.
        return getTapeWidth() - 2;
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
    public PrinterResponse SetUserData(final Map<String, Object> params) throws PrinterException {
        try {
            CASHIER_NAME = (String) params.get("CashierName");
            ArrayList<Map.Entry<String, Double>> taxes = (ArrayList<Map.Entry<String, Double>>)
                    params.get("Taxes");
            if (taxes != null && taxes.size() > 0) {
                if (taxes.size() > 7) {
                    throw new PrinterException(PrinterException.Code.ILLEGAL_ARGUMENT,
                            "only 7 taxes supported");
                }
                taxesToSetup = taxes;
            }

            final StringBuilder headerBuilder = new StringBuilder(256);
            final int size = Math.min(mHeaderStrings.size(), 5);
            for (int i = 0; i < size; i++) {
                headerBuilder.append(mHeaderStrings.get(i))
                        .append(i == (size - 1) ? "" : "\n");
            }
            ZebraResponse result = sendMessage(new ZebraMessage((byte) 33,
                    DEFAULT_PASS, DEF_OPERATOR_ID, true) {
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
    public int getTaxCalcModeValue(TaxCalcModes mode) {
        return mode.ordinal();
    }

    @Override
    protected void manageConnectedSocket(BluetoothSocket connectedSocket) {
        if (deviceThread != null) {
            deviceThread.interrupt();
        }
        deviceThread = new ZebraThread(connectedSocket);
        deviceThread.start();
    }

    /**
     * Returns null at once without a live connection. Otherwise it marks the adapter busy, hands
     * the message to the I/O thread, waits on printerMonitor until onResponse clears isBusy, and
     * returns mResponse. mResponse and isBusy describe a single exchange at a time.
     */
    private ZebraResponse sendMessage(ZebraMessage message) throws PrinterException {
        if (deviceThread == null || !deviceThread.isConnected() || !connectThread.isConnected()) {
            return null;
        }
        // Raised before the hand-over so that a fast reply, which clears the flag, is seen by the
        // wait loop below instead of being overwritten afterwards.
        isBusy = true;
        ((ZebraThread) deviceThread).sendMessage(message);
        synchronized (printerMonitor) {
            while (isBusy) {
                try {
                    printerMonitor.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isBusy = false;
                    return null;
                }
            }
        }
        return mResponse;
    }

    /**
     * Owns the socket streams. One loop writes requests and parses replies, and it reaches callers
     * only through request, mResponse, isBusy and the two monitors.
     */
    private class ZebraThread extends IboxBluetoothDevice.DeviceThread {

        /**
         * Reply bytes gathered so far. It is reset after every finished exchange, which also drops
         * any bytes that followed the reply in the same read.
         */
        private ByteArrayOutputStream response;
        /**
         * Full reply length in bytes once the header is read; -1 before that.
         */
        private int responseSize;
        private PrinterState printerState;
        private int byteTimeout;
        private int responseTimeout;
        private ZebraMessage request;
        private Object requestMonitor;
        /**
         * Resends caused by bad checksums for the current request; reset when an exchange
         * finishes.
         */
        private int crcRetries;
        /**
         * Resends caused by status 11 on an OpenShiftMessage; reset together with crcRetries.
         */
        private int openShiftErrorDateCount;

        public ZebraThread(BluetoothSocket socket) {
            super(socket);
            responseSize = -1;
            printerState = PrinterState.READY;
            crcRetries = 0;
            openShiftErrorDateCount = 0;
            requestMonitor = new Object();
            response = new ByteArrayOutputStream();
        }

        /**
         * Stores the request and wakes the run loop waiting in READY. onResponse also uses it to
         * resend the same request.
         */
        private void sendMessage(ZebraMessage message) {
            synchronized (requestMonitor) {
                mResponse = null;
                request = message;
                requestMonitor.notifyAll();
            }
        }

        /**
         * Ends an exchange with a framed reply, or with noResponse when given null. A bad checksum
         * resends the request and returns without notifying printerMonitor, and after five resends
         * crcErrorResponse is delivered. Counters, request and buffer are cleared before the
         * notify.
         */
        private void onResponse(ZebraResponse response, byte crc) {
            if (DEBUG) {
                String log = "null";
                if (response == okResponse) {
                    log = "ok";
                } else if (response == noResponse) {
                    log = "no response";
                } else if (response == crcErrorResponse) {
                    log = "crc error";
                } else if (response != null && response.getContent() != null) {
                    log = Utils.byteArrayToHexString(response.getContent());
                }
                Log.i(getClass().getSimpleName()+" RESPONSE", log);
            }
            responseSize = -1;
            isBusy = false;
            byteTimeout = 0;
            responseTimeout = 0;
            this.response.reset();
            if (response != null) {
                mResponse = response;
                if (!isCRCValid(response, crc)) {
                    if (crcRetries++ < CRC_ERROR_MAX_RETRIES) {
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
            openShiftErrorDateCount = 0;
            request = null;
            synchronized (printerMonitor) {
                printerMonitor.notifyAll();
            }
        }

        /**
         * Ends an exchange with a one-byte status from the printer. For an OpenShiftMessage,
         * status 11 resends the request up to five times before the status is delivered; any other
         * status is wrapped in a ZebraResponse at once.
         */
        private void onResponse(int errorCode) {
            if (DEBUG) {
                Log.i(getClass().getSimpleName()+" RESPONSE", Utils.byteArrayToHexString(new byte[]{(byte)errorCode}));
            }
            responseSize = -1;
            isBusy = false;
            byteTimeout = 0;
            responseTimeout = 0;
            this.response.reset();
            if (request instanceof OpenShiftMessage && errorCode == 11) { // date error on open shift
                if (openShiftErrorDateCount++ < 5) {
                    sendMessage(request);
                    return;
                }
            }
            mResponse = new ZebraResponse(errorCode);
            crcRetries = 0;
            openShiftErrorDateCount = 0;
            request = null;
            synchronized (printerMonitor) {
                printerMonitor.notifyAll();
            }
        }

        /**
         * Only framed replies are checked. The checksum is the byte sum of the payload modulo 256,
         * so payload 01 02 03 needs checksum 06. A payload shorter than two bytes fails, while
         * simple replies and the three shared responses always pass.
         */
        private boolean isCRCValid(ZebraResponse response, byte crc) {
            if (!request.isResponseSimple() && response != okResponse && response != noResponse
                    && response != crcErrorResponse) {
                if (response.getContent() != null && response.getContent().length > 1) {
                    byte msgCrc = 0;
                    for (int i = 0; i < response.getContent().length; i++) {
                        msgCrc = (byte) ((msgCrc + response.getContent()[i]) % 256);
                    }
                    return msgCrc == crc;
                } else {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes = 0;
            try {
                while (true) {
                    sleep(SLEEP_STEP);
                    if (printerState == PrinterState.WAITING_FOR_CONFIRM) { //waiting for 0
                        byteTimeout += SLEEP_STEP;
                        // After BYTE_TIMEOUT the thread stops waiting for the confirming byte and
                        // goes on to the next request anyway.
                        if (byteTimeout > BYTE_TIMEOUT) {
                            printerState = PrinterState.READY;
                            continue;
                        }
                        bytes = mmInStream.read(buffer);
                        // Only the first byte of the chunk is checked; a 0 there counts as the
                        // confirmation, and anything else is discarded.
                        if (bytes != 0 && buffer[0] == (byte) 0) {
                            printerState = PrinterState.READY;
                            byteTimeout = 0;
                        }
                        continue;
                    }
                    if (printerState == PrinterState.IN_PROGRESS) { //waiting for the rest of the response
                        responseTimeout += SLEEP_STEP;
                        // Overall limit for one reply; onResponse here wakes the caller with
                        // noResponse.
                        if (responseTimeout > RESPONSE_TIMEOUT) {
                            onResponse(null, (byte)0);
                            printerState = PrinterState.READY;
                        }
                        bytes = mmInStream.read(buffer);
                        if (bytes == 0) {
                            Log.i(getClass().getSimpleName(), "empty");
                        }
                        if (bytes == 0) {
                            // An empty read before any reply byte counts only toward
                            // RESPONSE_TIMEOUT; once bytes have arrived, BYTE_TIMEOUT also limits
                            // the silence.
                            if (response.size() > 0) {
                                byteTimeout += SLEEP_STEP;
                                if (byteTimeout > BYTE_TIMEOUT) {
                                    onResponse(null, (byte)0);
                                    printerState = PrinterState.READY;
                                }
                            }
                        } else {
                            byteTimeout = 0;
                            byte[] responseArray = null;
                            // First chunk of a reply. For simple requests its first byte is the
                            // whole answer, with 0 meaning success; for framed requests a nonzero
                            // first byte is an error status, and 0 starts a frame.
                            if (response.size() == 0) {
                                if (request.isResponseSimple()) {
                                    if (buffer[0] == 0) {
                                        onResponse(okResponse, (byte)0);
                                    } else {
                                        onResponse(buffer[0]);
                                    }
                                    printerState = PrinterState.READY;
                                    continue;
                                } else if (buffer[0] != 0) {
                                    printerState = PrinterState.READY;
                                    onResponse(buffer[0]);
                                    continue;
                                } else {
                                    //got response info, try to get response size
                                    response.write(buffer, 0, bytes);
                                    responseArray = response.toByteArray();
                                }
                                // The length field sits in bytes 1 and 2, so at least three bytes
                                // are needed before the size is known; shorter chunks wait for the
                                // next read.
                                if (responseArray.length <= 2) {
                                    continue;
                                }
                                //got response size
                                ByteBuffer byteBuffer = ByteBuffer.wrap(responseArray)
                                        .order(ByteOrder.LITTLE_ENDIAN);
                                //size + info + crc
                                responseSize = 3 + byteBuffer.getShort(1) + 1;
                            } else {
                                response.write(buffer, 0, bytes);
                                if (responseSize < 0) { //response size not known yet
                                    responseArray = response.toByteArray();
                                    if (responseArray.length > 2) {
                                        //got response size
                                        ByteBuffer byteBuffer = ByteBuffer.wrap(responseArray)
                                                .order(ByteOrder.LITTLE_ENDIAN);
                                        //size + info + crc
                                        responseSize = 3 + byteBuffer.getShort(1) + 1;
                                    }
                                } else {
                                    responseArray = response.toByteArray();
                                }
                            }
                            // Frame layout: status 0, a two-byte little-endian length n, n payload
                            // bytes and one checksum byte, so responseSize is n + 4. With header
                            // 00 05 00 the frame is 9 bytes, with the payload at indexes 3 to 7
                            // and the checksum at index 8.
                            if (responseArray != null) {
                                if (responseArray.length >= responseSize) {
                                    // When there are bytes past the frame, a 0 right after it is
                                    // taken as the confirmation. Either way the state ends READY,
                                    // and the extra bytes are dropped when onResponse resets the
                                    // buffer.
                                    if (responseArray.length > responseSize) {
                                        //got all response and more data for the next message
                                        byte[] trimmedResponse = new byte[responseSize - 4];
                                        System.arraycopy(responseArray, 3, trimmedResponse,
                                                0, responseSize - 4);
                                        if (responseArray[responseSize] == 0) {
                                            printerState = PrinterState.READY;
                                        }
                                        // The payload is responseSize - 4 bytes copied from index
                                        // 3, and the checksum is the frame's last byte.
                                        onResponse(new ZebraResponse(trimmedResponse),
                                                responseArray[responseSize - 1]);
                                        printerState = PrinterState.READY;
                                    } else {
                                        //got all response
                                        onResponse(new ZebraResponse(Arrays.copyOfRange(responseArray,
                                                3, responseSize - 1)), responseArray[responseSize - 1]);
                                        // Only the payload is passed on here too. The confirming
                                        // 0 byte is still to come, so the thread waits for it
                                        // before writing the next request.
                                        printerState = PrinterState.WAITING_FOR_CONFIRM;
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    if (printerState == PrinterState.READY) {
                        synchronized (requestMonitor) {
                            // Blocks until sendMessage stores a request; the loop guards against
                            // wakeups that arrive with no request.
                            while (request == null) {
                                requestMonitor.wait();
                            }
                        }
                        if (DEBUG) {
                            Log.i(getClass().getSimpleName()+" REQUEST", Utils.byteArrayToHexString(request.getRequest()));
                        }
                        write(request.getRequest());
                        // A request with no reply is reported as okResponse one SLEEP_STEP after
                        // the write, and the state stays READY.
                        if (request.hasReponse()) {
                            printerState = PrinterState.IN_PROGRESS;
                        } else {
                            Thread.sleep(SLEEP_STEP);
                            onResponse(okResponse, (byte)0);
                        }
                    }
                }
            } catch (Exception e) {
                // A caller may be waiting, so it is woken with noResponse before Disconnect is
                // called.
                if (request != null) {
                    onResponse(null, (byte)0);
                }
                e.printStackTrace();
                Disconnect();
            } finally {
                // Closes the reply buffer on every exit from the loop.
                if (response != null) {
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
        try {
            Date current = Calendar.getInstance().getTime();
            long timeout = invoiceCloseTime == null ? 0 :
                    (current.getTime() - invoiceCloseTime.getTime()) > 5000 ? 0 :
                            5000 - (current.getTime() - invoiceCloseTime.getTime());
            invoiceCloseTime = null;
            if (timeout > 0) {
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
            if (response == null || response.isError()) {
                return response == null ? null : new GetRegistersResponse(response.getErrorCode(),
                        response.getErrorMessage());
            }

            GetRegDataResponse registers = new GetRegDataResponse(response.getContent());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.newDocument();
            Element root = document.createElement("ZReport");
            document.appendChild(root);
            Node regsNode = document.createElement("Registers");
            root.appendChild(regsNode);
            ByteBuffer content = ByteBuffer.wrap(registers.getContent()).order(ByteOrder.LITTLE_ENDIAN);
            // A 274-byte block holds 58 registers, and any other size is read as 40. For 274
            // bytes: registers 1-4 are shorts (8), 5-22 are eight-byte values (144), odd 23-53 are
            // shorts (32), even 24-54 are ints (64), 55-57 are eight-byte values (24) and 58 is a
            // short (2), which sums to 274. The 40-register layout consumes 226 bytes.
            int size = content.capacity() == 274 ? 58 : 40;
            for (int i = 1; i <= size; i++) {
                String value = "";
                if (i < 5 || (i >= 23 && i <= size - 5 && i % 2 == 1) || i == 58) {
                    value = String.valueOf(content.getShort());
                } else if (i >= 24 && i <= size - 4 && i % 2 == 0) {
                    value = String.valueOf(content.getInt());
                } else {
                    // Any register that is neither a short nor an int is eight raw bytes, written
                    // as hex digits with no spaces.
                    byte[] baValue = new byte[8];
                    content.get(baValue, 0, 8);
                    value = Utils.byteArrayToHexString(baValue).replaceAll(" ", "");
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
            // Serialises the document into the string carried by the response.
            transformer.transform(domSource, result);
            return new GetRegistersResponse(writer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }

    @Override
    public GetCurrentCashResponse getCurrentCash() throws PrinterException {
        try {
            ZebraResponse response = sendMessage(new GetRegDataMessage(DEFAULT_PASS, DEF_OPERATOR_ID));
            if (response == null || response.isError()) {
                return response == null ? null : new GetCurrentCashResponse(response.getErrorCode(),
                        response.getErrorMessage());
            }

            ByteBuffer content = ByteBuffer.wrap(response.getContent()).order(ByteOrder.LITTLE_ENDIAN);
            content.position(96);
            byte[] value = new byte[8];
            content.get(value, 0, 8);
            long amount = Long.parseLong(Utils.byteArrayToHexString(value).replaceAll(" ", ""));
            return new GetCurrentCashResponse(amount);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }
}
