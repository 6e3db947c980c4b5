/*
 * Drives the Shtrih mobile adapter against a ShtrihPrinter that reads from and writes to the two
 * streams of a BluetoothRig. Each test connects in setup and disconnects in teardown, so every
 * test starts with a connected adapter and a closed shift. The tests reach the printer only
 * through IPrinterAdapter calls. They then read the printer object's fields (cash, receiptOpen,
 * shiftOpen, paused, resends) and its printed lines to check what arrived. The last two tests
 * build frames and responses directly to pin down the byte layout and the error mapping.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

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
import ru.valvovo.hardware.printer.PrinterResponse;
import ru.valvovo.hardware.printer.PurchaseHolder;
import ru.valvovo.hardware.printer.SlipParamEntry;
import ru.valvovo.hardware.printer.TaxHolder;
import standin.ShtrihPrinter;

@RunWith(RobolectricTestRunner.class)
public class ShtrihMobileAdapterTest {
    private static final String MAC = "00:11:22:33:44:66";
    private ShtrihPrinter printer;
    private IPrinterAdapter adapter;

    @Before
    public void connect() throws Exception {
        BluetoothRig rig = new BluetoothRig(MAC);
        // The 30 given to ShtrihPrinter is the same value passed to the adapter as its first two
        // passwords just below.
        printer = new ShtrihPrinter(rig.fromHost(), rig.toHost(), 30);
        printer.start();
        adapter = PrinterFactory.getPrinter(RuntimeEnvironment.getApplication(), "SHTRIKH-MOBILE-PTK");
        // Passwords and invoice strings are set before Connect, so the adapter has them before the
        // first command goes out.
        adapter.SetPasswords("30", "30", "0");
        adapter.SetInvoiceStrings(Arrays.asList("SHOP"), Arrays.asList("THANK YOU"), "Receipt", "Approval");
        assertTrue(adapter.Connect(MAC));
    }

    @After
    public void disconnect() {
        adapter.Disconnect();
        printer.stop();
    }

    /**
     * Settings map for SetUserData. It names the cashier and the card payment labels, sets tax
     * calculation mode 1, and lists one tax named "НДС 18%" at rate 0.18. Later tests check taxes
     * against this entry.
     */
    private static Map<String, Object> userData() {
        Map<String, Object> data = new HashMap<>();
        data.put(IPrinterAdapter.UserParamsKeys.cashierName, "PETROVA");
        data.put(IPrinterAdapter.UserParamsKeys.payVisa, "VISA");
        data.put(IPrinterAdapter.UserParamsKeys.payMasterCard, "MASTERCARD");
        data.put(IPrinterAdapter.UserParamsKeys.payCard, "CARD");
        data.put(IPrinterAdapter.UserParamsKeys.taxCalcMode, 1);
        data.put(IPrinterAdapter.UserParamsKeys.taxes, new ArrayList<>(Collections.singletonList(
                new AbstractMap.SimpleEntry<>("НДС 18%", 0.18))));
        return data;
    }

    /**
     * Two lines of goods worth 120.00 × 1 + 75.00 × 2 = 270.00. That is why the tests pass a total
     * of 270.00 and expect the printer's cash to move by 27000 hundredths.
     */
    private static List<PurchaseHolder> purchases() {
        return Arrays.asList(new PurchaseHolder("Чай", 120.00, 1, null), new PurchaseHolder("Cake", 75.00, 2, null));
    }

    @Test
    public void connectReportsAvailabilityAndStateThenDisconnects() throws Exception {
        assertFalse(adapter.isAvailable().isError());
        assertEquals(SessionStates.CLOSED, adapter.getSessionState());
        assertFalse(adapter.isOnPrintNow());
        // After an explicit Disconnect the adapter reports itself not enabled. The teardown then
        // calls Disconnect a second time.
        adapter.Disconnect();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void settingsAreWrittenAndTaxesSynchronised() throws Exception {
        assertFalse(adapter.SetUserData(userData()).isError());
        // The cashier name from SetUserData lands in printer table 2, row 1, field 2. It is read
        // back as cp1251 text, and trim removes the field's padding.
        assertEquals("PETROVA", new String(printer.table(2, 1, 2), "cp1251").trim());
        assertTrue(adapter.synchronizeTaxCalcMode(1));
        TaxHolder vat = new TaxHolder(1, "НДС 18%", 0.18, 0);
        assertTrue(adapter.synchronizeTaxes(Collections.singletonList(vat)));
        // Synchronising a tax whose name and rate match the one sent by SetUserData stores the
        // printer's tax index in the holder, here 1.
        assertEquals(1, vat.getPrinterTaxIndex());
        // The same name with rate 0.10 instead of 0.18 does not match, so synchronisation fails.
        assertFalse(adapter.synchronizeTaxes(Collections.singletonList(new TaxHolder(2, "НДС 18%", 0.10, 0))));
    }

    @Test
    public void openShiftThenSaleReceiptWithTaxes() throws Exception {
        adapter.SetUserData(userData());
        assertFalse(adapter.OpenShift().isError());
        // The result is ignored. The call refreshes the adapter's view of the printer so that
        // getSessionState reports the shift opened just before.
        adapter.isAvailable();
        assertEquals(SessionStates.OPENED, adapter.getSessionState());
        List<TaxHolder> taxes = Collections.singletonList(new TaxHolder(1, "НДС 18%", 0.18, 0));
        assertFalse(adapter.OpenInvoice(InvoiceTypes.SALE, taxes).isError());
        assertTrue(printer.receiptOpen);
        assertFalse(adapter.CloseInvoice(InvoiceTypes.SALE, "17", "A1", PayTypes.CASH, purchases(), taxes, 270.00).isError());
        assertFalse(printer.receiptOpen);
        assertEquals(27000, printer.cash);
        // The receipt line shows the quantity with three decimals and the price with two, as "Чай
        // 1.000 x 120.00".
        assertTrue(printer.lines().contains("Чай 1.000 x 120.00"));
        assertTrue(printer.lines().contains("TOTAL 270.00"));
    }

    @Test
    public void returnReceiptAndCancel() throws Exception {
        adapter.OpenShift();
        // Cash is put in first, so the return has money to pay out: 50000 − 27000 hundredths
        // remain afterwards.
        adapter.Introduce(50000);
        assertFalse(adapter.OpenInvoice(InvoiceTypes.RETURN_SALE, null).isError());
        assertFalse(adapter.CloseInvoice(InvoiceTypes.RETURN_SALE, "19", "", PayTypes.CASH, purchases(), null, 270.00).isError());
        assertEquals(50000 - 27000, printer.cash);
        // The response is not checked here. The receipt is opened only so that CancelInvoice has
        // something to cancel.
        adapter.OpenInvoice(InvoiceTypes.SALE, null);
        assertFalse(adapter.CancelInvoice().isError());
        assertFalse(printer.receiptOpen);
    }

    @Test
    public void receiptOpenedTwiceIsAnError() throws Exception {
        assertFalse(adapter.OpenInvoice(InvoiceTypes.SALE).isError());
        PrinterResponse second = adapter.OpenInvoice(InvoiceTypes.SALE);
        assertTrue(second.isError());
        // The second open is refused by the printer, and its own error code comes back unchanged
        // in the PrinterResponse.
        assertEquals(ShtrihPrinter.ERR_RECEIPT_OPEN, second.getErrorCode());
    }

    @Test
    public void cashInXReportAndCloseShift() throws Exception {
        adapter.OpenShift();
        assertFalse(adapter.Introduce(12345).isError());
        // getCurrentCash reads the amount back in the same hundredths that Introduce was given,
        // 12345.
        assertEquals(12345, adapter.getCurrentCash().getAmount());
        assertFalse(adapter.PrintXReport().isError());
        assertFalse(adapter.CloseShift().isError());
        assertFalse(printer.shiftOpen);
        // The Z report printed on closing carries shift number 1, the first shift in this test.
        assertTrue(printer.lines().containsAll(Arrays.asList("X REPORT", "Z REPORT 1")));
    }

    @Test
    public void slipTextReprintAndImage() throws Exception {
        ArrayList<SlipParamEntry> slip = new ArrayList<>(Arrays.asList(
                new SlipParamEntry("Terminal", "T-1"), new SlipParamEntry(null, "APPROVED")));
        assertFalse(adapter.PrintSlip(slip).isError());
        assertFalse(adapter.PrintText("Hello", IPrinterAdapter.TextAlignment.RIGHT).isError());
        assertFalse(adapter.PrintHeader(6, "Header", "*").isError());
        assertFalse(adapter.PrintDivider("=").isError());
        assertFalse(adapter.Scroll(2).isError());
        assertFalse(adapter.ReprintInvoice("17", "A1").isError());
        assertFalse(adapter.PrintImageSimple(40).isError());
        List<String> lines = printer.lines();
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Terminal") && l.endsWith("T-1")));
        // Right alignment pads "Hello" with leading spaces only, so its last letter ends the line.
        assertTrue(lines.contains("                                           Hello"));
        assertTrue(lines.contains("REPRINT 0"));
        assertTrue(lines.contains("IMAGE 1-40"));
    }

    @Test
    public void pausedPrintIsContinued() throws Exception {
        // The printer stops at the next printed line, so PrintText returns error code 88 and the
        // adapter then reports a print still in progress.
        printer.pauseNextLine();
        PrinterResponse paused = adapter.PrintText("Line", IPrinterAdapter.TextAlignment.LEFT);
        assertEquals(88, paused.getErrorCode());
        assertTrue(adapter.isOnPrintNow());
        assertFalse(adapter.ContinuePrint().isError());
        assertFalse(printer.paused);
        // After ContinuePrint has cleared the pause, the same print goes through without error.
        assertFalse(adapter.PrintText("Line", IPrinterAdapter.TextAlignment.LEFT).isError());
    }

    /**
     * The timeout makes a hang in reading a missing reply fail the test rather than block it.
     */
    @Test(timeout = 20000)
    public void aStaleReplyIsReadAndTheRequestStillSent() throws Exception {
        // The acknowledgement for the next command is dropped. The adapter must still read the
        // reply left over from PrintText and then send Introduce, whose 100 does reach the
        // printer.
        printer.loseNextAck();
        adapter.PrintText("First", IPrinterAdapter.TextAlignment.LEFT);
        assertFalse(adapter.Introduce(100).isError());
        assertEquals(100, printer.cash);
    }

    @Test(timeout = 20000)
    public void aReplyInTwoPiecesOrWithABadChecksumIsStillRead() throws Exception {
        // A reply delivered in two pieces is put back together without asking for a resend, so
        // resends stays 0.
        printer.splitNextReply();
        assertFalse(adapter.Introduce(100).isError());
        assertEquals(0, printer.resends);
        // A reply with a bad checksum triggers exactly one resend. Both cash-ins then count: 100 +
        // 50 = 150.
        printer.corruptNextReply();
        assertFalse(adapter.Introduce(50).isError());
        assertEquals(1, printer.resends);
        assertEquals(150, printer.cash);
    }

    @Test
    public void fiscalStateRegistersAndCash() throws Exception {
        adapter.OpenShift();
        adapter.Introduce(2500);
        FiscalStateResponse state = adapter.getFiscalState();
        assertFalse(state.isError());
        assertEquals(87654321, state.getPrinterSN());
        assertEquals(2, state.getFiscalID());
        assertEquals(2, state.getCVC());
        assertEquals(2500, adapter.getCurrentCash().getAmount());
        // Register 241 in the XML from getRegisters holds the 2500 put in by Introduce.
        assertTrue(adapter.getRegisters().getRegistersDOM().contains("Number=\"241\" Value=\"2500\""));
    }

    @Test
    public void framesCarryLengthCodeLittleEndianDataAndXor() throws Exception {
        // Expected frame, traced: 0x02 leads; the length 10 counts the code byte 0x50, the four
        // bytes of password 30 and the five bytes 05 04 03 02 01 of the amount 0x0102030405 (low
        // byte first); the last byte 0x45 is the XOR of every byte from the length through the
        // data.
        byte[] frame = new IntroduceMessage(30, 0x0102030405L).writeByteCommand();
        assertArrayEquals(new byte[]{0x02, 10, 0x50, 30, 0, 0, 0, 5, 4, 3, 2, 1, 0x45}, frame);
        byte[] line = new PrintLineMessage(30, "Ж").writeByteCommand();
        // "Ж" must be sent in cp1251, where it is the single byte 0xC6.
        assertEquals((byte) 0xC6, line[8]);
    }

    @Test
    public void errorCodesBecomeErrorResponses() {
        // The first data byte, 0x4A, becomes the error code. The Parcel round trip keeps it, and a
        // zero first byte means no error.
        ShtrihMobileResponse error = new ShtrihMobileResponse(0x8D, new byte[]{0x4A, 0});
        assertTrue(error.isError());
        assertEquals(0x4A, error.getErrorCode());
        Parcel parcel = Parcel.obtain();
        error.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(0x4A, ShtrihMobileResponse.CREATOR.createFromParcel(parcel).getErrorCode());
        assertFalse(new ShtrihMobileResponse(0x8D, new byte[]{0, 0}).isError());
        assertTrue(ResponseFactory.getConnectionLostResponse().isError());
    }
}
