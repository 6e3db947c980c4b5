/*
 * Drives the Zebra adapter against a ZebraPrinter on the streams of a BluetoothRig. The printer
 * records the properties it is sent, its printed lines, its cash and its document and shift state.
 * Setup switches the static tax calculation mode to FOR_EACH, connects, and sends a cashier and
 * two taxes through SetUserData. Teardown sets the mode back to FOR_TOTAL, so the static mode does
 * not carry over into other test classes. Most tests compare property values or printed lines
 * after adapter calls. The last three build messages directly to check frame length, checksum,
 * cp866 text and parameter layout.
 */
package ru.valvovo.hardware.printer.zebra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.valvovo.hardware.BluetoothRig;
import ru.valvovo.hardware.printer.FiscalStateResponse;
import ru.valvovo.hardware.printer.IPrinterAdapter;
import ru.valvovo.hardware.printer.IPrinterAdapter.InvoiceTypes;
import ru.valvovo.hardware.printer.IPrinterAdapter.PayTypes;
import ru.valvovo.hardware.printer.IPrinterAdapter.SessionStates;
import ru.valvovo.hardware.printer.PrinterFactory;
import ru.valvovo.hardware.printer.PurchaseHolder;
import ru.valvovo.hardware.printer.SlipParamEntry;
import ru.valvovo.hardware.printer.TaxHolder;
import standin.ZebraPrinter;

@RunWith(RobolectricTestRunner.class)
public class ZebraAdapterTest {
    private static final String MAC = "00:11:22:33:44:77";
    /**
     * The two rates are registered in SetUserData in this order, so they reach the printer as tax
     * 0 (18%) and tax 1 (10%).
     */
    private static final TaxHolder VAT18 = new TaxHolder(1, "НДС 18%", 0.18, 0);
    private static final TaxHolder VAT10 = new TaxHolder(2, "НДС 10%", 0.10, 0);
    private ZebraPrinter printer;
    private IPrinterAdapter adapter;

    @Before
    public void connect() throws Exception {
        // TaxHolder keeps this mode in static state, so it must be set before any receipt is built
        // and restored in teardown.
        TaxHolder.setTaxesCalcMode(IPrinterAdapter.TaxCalcModes.FOR_EACH);
        BluetoothRig rig = new BluetoothRig(MAC);
        printer = new ZebraPrinter(rig.fromHost(), rig.toHost());
        printer.start();
        adapter = PrinterFactory.getPrinter(RuntimeEnvironment.getApplication(), "ZEBRA");
        adapter.SetInvoiceStrings(Arrays.asList("SHOP", "MAIN STREET 1"), Arrays.asList("THANK YOU"), "Receipt", "Approval");
        assertTrue(adapter.Connect(MAC));
        Map<String, Object> data = new HashMap<>();
        data.put(IPrinterAdapter.UserParamsKeys.cashierName, "SIDOROVA");
        data.put(IPrinterAdapter.UserParamsKeys.taxes, new ArrayList<>(Arrays.asList(
                new AbstractMap.SimpleEntry<>("НДС 18%", 0.18), new AbstractMap.SimpleEntry<>("НДС 10%", 0.10))));
        assertFalse(adapter.SetUserData(data).isError());
    }

    @After
    public void disconnect() {
        TaxHolder.setTaxesCalcMode(IPrinterAdapter.TaxCalcModes.FOR_TOTAL);
        adapter.Disconnect();
        printer.stop();
    }

    /**
     * Each purchase takes its own mutable list of taxes.
     */
    private static ArrayList<TaxHolder> taxes(TaxHolder tax) {
        return new ArrayList<>(Collections.singletonList(tax));
    }

    /**
     * The 18% goods sum to 120.00 + 2 × 75.00 = 270.00 and the 10% juice to 50.00, 320.00 in all.
     */
    private static List<PurchaseHolder> purchases() {
        return Arrays.asList(new PurchaseHolder("Tea", 120.00, 1, taxes(VAT18)),
                new PurchaseHolder("Cake", 75.00, 2, taxes(VAT18)),
                new PurchaseHolder("Juice", 50.00, 1, taxes(VAT10)));
    }

    @Test
    public void connectReportsAvailabilityAndStateThenDisconnects() throws Exception {
        assertFalse(adapter.isAvailable().isError());
        assertEquals(SessionStates.CLOSED, adapter.getSessionState());
        adapter.Disconnect();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void settingsSendTheHeaderLines() {
        // Setup's SetInvoiceStrings lines arrive at the printer joined by a newline.
        assertEquals("SHOP\nMAIN STREET 1", printer.header);
    }

    @Test
    public void openShiftThenSaleWithChangeAndPerTaxTotals() throws Exception {
        assertFalse(adapter.OpenShift().isError());
        adapter.isAvailable();
        assertEquals(SessionStates.OPENED, adapter.getSessionState());
        List<TaxHolder> applied = Arrays.asList(VAT18, VAT10);
        assertFalse(adapter.OpenInvoice(InvoiceTypes.SALE, applied).isError());
        // The customer hands over 400.00 for a 320.00 receipt. The printer gets 320.00 under 0x4F
        // and the difference, 80.00, under 0x5F. The per-tax totals go under 0x70 in tax order,
        // and only 32000 hundredths stay in the till.
        assertFalse(adapter.CloseInvoice(InvoiceTypes.SALE, "17", "A1", PayTypes.CASH, purchases(), applied, 400.00).isError());
        assertEquals(Arrays.asList("320.00"), printer.property(0x4F));
        assertEquals(Arrays.asList("80.00"), printer.property(0x5F));
        assertEquals(Arrays.asList("270.00 tax 0", "50.00 tax 1"), printer.property(0x70));
        assertEquals(32000, printer.cash);
        assertTrue(printer.lines().containsAll(Arrays.asList("SALE", "Tea", "Cake", "TOTAL 320.00")));

        assertFalse(adapter.OpenInvoice(InvoiceTypes.SALE, applied).isError());
        // The second sale is paid by card: the amount goes under 0x57 and the cash stays at 32000.
        assertFalse(adapter.CloseInvoice(InvoiceTypes.SALE, "18", "A2", PayTypes.CARD, purchases(), applied, 320.00).isError());
        assertEquals(Arrays.asList("320.00"), printer.property(0x57));
        assertEquals(32000, printer.cash);
    }

    @Test
    public void returnReceiptCashInAndCancel() throws Exception {
        adapter.OpenShift();
        assertFalse(adapter.Introduce(50000).isError());
        assertEquals(50000, printer.cash);
        List<TaxHolder> applied = Arrays.asList(VAT18, VAT10);
        assertFalse(adapter.OpenInvoice(InvoiceTypes.RETURN_SALE, applied).isError());
        assertFalse(adapter.CloseInvoice(InvoiceTypes.RETURN_SALE, "19", "", PayTypes.CASH, purchases(), applied, 320.00).isError());
        assertEquals(50000 - 32000, printer.cash);
        assertTrue(printer.lines().contains("RETURN"));
        adapter.OpenInvoice(InvoiceTypes.SALE, applied);
        assertFalse(adapter.CancelInvoice().isError());
        assertFalse(printer.documentOpen);
        // With no document open, a second cancel is reported as an error.
        assertTrue(adapter.CancelInvoice().isError());
    }

    @Test
    public void textPrintsAfterACancelledReceipt() throws Exception {
        adapter.OpenInvoice(InvoiceTypes.SALE);
        assertFalse(adapter.CancelInvoice().isError());
        assertFalse(adapter.PrintText("After", IPrinterAdapter.TextAlignment.LEFT).isError());
    }

    @Test
    public void headerLinesAreAsWideAsTheTape() throws Exception {
        assertFalse(adapter.PrintHeader(1, "SHOP", "*").isError());
        // The pause gives the printer time to record the printed lines before the test reads them.
        Thread.sleep(200);
        // The header line starts with the fill and the title and is filled out to exactly
        // getTapeWidth characters.
        assertTrue(printer.lines().stream().anyMatch(l -> l.startsWith("* SHOP") && l.length() == adapter.getTapeWidth()));
    }

    @Test
    public void xReportAndCloseShift() throws Exception {
        adapter.OpenShift();
        // Opening a shift that is already open is refused.
        assertTrue(adapter.OpenShift().isError());
        assertFalse(adapter.PrintXReport().isError());
        assertFalse(adapter.CloseShift().isError());
        assertFalse(printer.shiftOpen);
        assertTrue(printer.lines().containsAll(Arrays.asList("X REPORT", "Z REPORT 1")));
    }

    @Test
    public void slipAndFreeTextPrintAsRawLines() throws Exception {
        ArrayList<SlipParamEntry> slip = new ArrayList<>(Arrays.asList(
                new SlipParamEntry("Terminal", "T-1"), new SlipParamEntry(null, "ОДОБРЕНО")));
        assertFalse(adapter.PrintSlip(slip).isError());
        assertFalse(adapter.PrintText("Hello", IPrinterAdapter.TextAlignment.CENTER).isError());
        assertFalse(adapter.PrintDivider("=").isError());
        Thread.sleep(200);
        List<String> lines = printer.lines();
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Terminal") && l.endsWith("T-1")));
        // The Cyrillic value of the entry with no label comes through intact, with padding around
        // it.
        assertTrue(lines.stream().anyMatch(l -> l.trim().equals("ОДОБРЕНО")));
        // Centred text is padded on the left only, with no trailing spaces.
        assertTrue(lines.contains("                 Hello"));
    }

    @Test
    public void fiscalStateRegistersAndCash() throws Exception {
        adapter.OpenShift();
        adapter.Introduce(2500);
        FiscalStateResponse state = adapter.getFiscalState();
        assertFalse(state.isError());
        // The printer's serial number, shift number and fiscal ID come back in the
        // FiscalStateResponse. The registers XML holds 2500 as a sixteen-digit zero-padded value.
        assertEquals(20241001, state.getPrinterSN());
        assertEquals(1, state.getShiftSN());
        assertEquals(1, state.getFiscalID());
        assertEquals(2500, adapter.getCurrentCash().getAmount());
        assertTrue(adapter.getRegisters().getRegistersDOM().contains("Value=\"0000000000002500\""));
        // With confirmApart set, the serial number must still be read from the second call.
        printer.confirmApart = true;
        assertEquals(20241001, adapter.getFiscalState().getPrinterSN());
    }

    @Test
    public void fractionalQuantitiesSendTheirThousandths() throws Exception {
        adapter.OpenInvoice(InvoiceTypes.SALE);
        // The quantity 1500 is in thousandths, so 1.5 units are sent as whole part "1" under 0x12
        // and thousandths "500" under 0x13. At a price of 10000 hundredths (100.00) the line comes
        // to 150.00 on tax 0.
        assertFalse(adapter.Sale(1500, 10000, taxes(VAT18), "Apples").isError());
        assertEquals(Arrays.asList("1"), printer.property(0x12));
        assertEquals(Arrays.asList("500"), printer.property(0x13));
        assertEquals(Arrays.asList("150.00 tax 0"), printer.property(0x43));
        adapter.CancelInvoice();
    }

    @Test
    public void framesCarryTheirLengthAndSumToZero() {
        byte[] frame = new CloseShiftMessage("MBUS", 1).getRequest();
        // Bytes 2 and 3 hold the frame's own length, low byte first.
        assertEquals(frame.length, (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8);
        assertEquals(0x1B, frame[0]);
        int sum = 0;
        for (byte b : frame)
            sum += b;
        assertEquals(0, sum & 0xFF);
    }

    @Test
    public void textIsCp866() {
        // Text goes out in cp866: "К" is 0x8A, "а" is 0xA0 and the digit 1 is 0x31.
        assertArrayEquals(new byte[]{(byte) 0x8A, (byte) 0xA0, 0x31}, ZebraMessage.encode("Ка1"));
    }

    @Test
    public void longAddParamsAreKeptWhole() {
        byte[] block = new byte[23];
        block[6] = 1;
        block[7] = 1;
        // The 23-byte block follows four bytes in the parameters, giving 27 bytes. Its bytes 6 and
        // 7 therefore show up at 10 and 11, so a block this long is not cut short.
        byte[] params = new SetPropsMessage(0x1C, null, block, "MBUS", 1).getParams();
        assertEquals(27, params.length);
        assertEquals(1, params[10]);
        assertEquals(1, params[11]);
    }
}
