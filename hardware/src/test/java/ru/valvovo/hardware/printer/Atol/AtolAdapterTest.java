package ru.valvovo.hardware.printer.Atol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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
import standin.AtolPrinter;

@RunWith(RobolectricTestRunner.class)
public class AtolAdapterTest {
    private static final String MAC = "00:11:22:33:44:55";
    private AtolPrinter printer;
    private IPrinterAdapter adapter;

    @Before
    public void connect() throws Exception {
        BluetoothRig rig = new BluetoothRig(MAC);
        printer = new AtolPrinter(rig.fromHost(), rig.toHost());
        printer.start();
        adapter = PrinterFactory.getPrinter(RuntimeEnvironment.getApplication(), "ATOL-FPRINT-11PTK");
        adapter.SetPasswords("1", "1E", "0");
        adapter.SetInvoiceStrings(Arrays.asList("SHOP"), Arrays.asList("THANK YOU"), "Receipt", "Approval");
        assertTrue(adapter.Connect(MAC));
    }

    @After
    public void disconnect() {
        adapter.Disconnect();
        printer.stop();
    }

    private static Map<String, Object> userData() {
        Map<String, Object> data = new HashMap<>();
        data.put(IPrinterAdapter.UserParamsKeys.cashierName, "IVANOVA");
        data.put(IPrinterAdapter.UserParamsKeys.payVisa, "VISA");
        data.put(IPrinterAdapter.UserParamsKeys.payMasterCard, "MASTERCARD");
        data.put(IPrinterAdapter.UserParamsKeys.payCard, "CARD");
        data.put(IPrinterAdapter.UserParamsKeys.taxes, new ArrayList<>(Collections.singletonList(
                new AbstractMap.SimpleEntry<>("НДС 18%", 0.18))));
        return data;
    }

    private static List<PurchaseHolder> purchases() {
        return Arrays.asList(new PurchaseHolder("Tea", 120.00, 1, null), new PurchaseHolder("Cake", 75.00, 2, null));
    }

    @Test
    public void connectReportsAvailabilityAndStateThenDisconnects() throws Exception {
        assertTrue(adapter.isEnabled());
        PrinterResponse state = adapter.isAvailable();
        assertFalse(state.isError());
        assertEquals(SessionStates.CLOSED, adapter.getSessionState());
        assertFalse(adapter.isOnPrintNow());
        adapter.Disconnect();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void aConnectWithoutTheBluetoothPermissionFailsWithoutACrash() throws Exception {
        adapter.Disconnect();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        device.setShouldThrowSecurityExceptions(true);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            assertFalse(adapter.Connect(MAC));
            Thread.sleep(500);
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            device.setShouldThrowSecurityExceptions(false);
        }
    }

    @Test
    public void settingsAreWrittenAndTaxesSynchronised() throws Exception {
        assertFalse(adapter.SetUserData(userData()).isError());
        assertEquals("IVANOVA", new String(printer.table(3, 1, 2), "IBM866").trim());
        assertTrue(adapter.synchronizeTaxCalcMode(1));
        TaxHolder vat = new TaxHolder(1, "НДС 18%", 0.18, 0);
        assertTrue(adapter.synchronizeTaxes(Collections.singletonList(vat)));
        assertEquals(1, vat.getPrinterTaxIndex());
        assertFalse(adapter.synchronizeTaxes(Collections.singletonList(new TaxHolder(2, "НДС 10%", 0.10, 0))));
    }

    @Test
    public void openShiftThenSaleReceiptPaidInCashAndCard() throws Exception {
        adapter.SetUserData(userData());
        assertFalse(adapter.OpenShift().isError());
        assertTrue(printer.shiftOpen);
        adapter.isAvailable();
        assertEquals(SessionStates.OPENED, adapter.getSessionState());

        List<TaxHolder> taxes = Collections.singletonList(new TaxHolder(1, "НДС 18%", 0.18, 0));
        assertFalse(adapter.OpenInvoice(InvoiceTypes.SALE, taxes).isError());
        assertTrue(printer.receiptOpen);
        assertFalse(adapter.CloseInvoice(InvoiceTypes.SALE, "17", "A1", PayTypes.CASH, purchases(), taxes, 270.00).isError());
        assertFalse(printer.receiptOpen);
        assertEquals(27000, printer.cash);
        assertTrue(printer.lines().contains("TOTAL 270.00"));
        assertTrue(printer.lines().contains("TAX 1: 41.19"));

        assertFalse(adapter.OpenInvoice(InvoiceTypes.SALE, null).isError());
        assertFalse(adapter.CloseInvoice(InvoiceTypes.SALE, "18", "A2", PayTypes.CARD, purchases(), null, 270.00).isError());
        assertEquals(27000, printer.cash);
    }

    @Test
    public void reprintPrintsTheLastReceiptAgain() throws Exception {
        adapter.OpenShift();
        adapter.OpenInvoice(InvoiceTypes.SALE, null);
        adapter.CloseInvoice(InvoiceTypes.SALE, "17", "A1", PayTypes.CASH, purchases(), null, 270.00);
        List<String> before = printer.lines();
        assertFalse(adapter.ReprintInvoice("17", "A1").isError());
        List<String> after = printer.lines();
        assertEquals(before.subList(before.indexOf("SALE"), before.indexOf("TOTAL 270.00") + 1), after.subList(before.size(), after.size()));
    }

    @Test
    public void returnReceiptTakesCashOut() throws Exception {
        adapter.OpenShift();
        adapter.Introduce(50000);
        assertFalse(adapter.OpenInvoice(InvoiceTypes.RETURN_SALE, null).isError());
        assertFalse(adapter.CloseInvoice(InvoiceTypes.RETURN_SALE, "19", "", PayTypes.CASH, purchases(), null, 270.00).isError());
        assertEquals(50000 - 27000, printer.cash);
        assertTrue(printer.lines().contains("RETURN"));
    }

    @Test
    public void cancelledReceiptLeavesNoReceiptOpen() throws Exception {
        adapter.OpenShift();
        adapter.OpenInvoice(InvoiceTypes.SALE, null);
        assertTrue(printer.receiptOpen);
        assertFalse(adapter.CancelInvoice().isError());
        assertFalse(printer.receiptOpen);
        assertTrue(adapter.CancelInvoice().isError());
    }

    @Test
    public void receiptOpenedTwiceIsAnError() throws Exception {
        adapter.OpenShift();
        assertFalse(adapter.OpenInvoice(InvoiceTypes.SALE).isError());
        PrinterResponse second = adapter.OpenInvoice(InvoiceTypes.SALE);
        assertTrue(second.isError());
        assertEquals(AtolPrinter.ERR_RECEIPT_OPEN, second.getErrorCode());
    }

    @Test
    public void cashInXReportAndCloseShift() throws Exception {
        adapter.OpenShift();
        assertFalse(adapter.Introduce(12345).isError());
        assertEquals(12345, adapter.getCurrentCash().getAmount());
        assertFalse(adapter.PrintXReport().isError());
        assertTrue(printer.lines().contains("X REPORT"));
        assertFalse(adapter.CloseShift().isError());
        assertFalse(printer.shiftOpen);
        assertEquals(1, printer.lastClosedShift);
    }

    @Test
    public void cashEndingInAnEscapedDleIsRead() throws Exception {
        printer.cash = 1210;
        assertEquals(1210, adapter.getCurrentCash().getAmount());
    }

    @Test
    public void slipAndFreeText() throws Exception {
        ArrayList<SlipParamEntry> slip = new ArrayList<>(Arrays.asList(
                new SlipParamEntry("Terminal", "T-1"), new SlipParamEntry(null, "APPROVED")));
        assertFalse(adapter.PrintSlip(slip).isError());
        assertFalse(adapter.PrintText("Hello", IPrinterAdapter.TextAlignment.RIGHT).isError());
        assertFalse(adapter.PrintHeader(4, "Header", "*").isError());
        assertFalse(adapter.PrintDivider("=").isError());
        assertFalse(adapter.Scroll(2).isError());
        List<String> lines = printer.lines();
        assertTrue(lines.contains("                           Hello"));
        assertTrue(lines.contains("================================"));
        assertTrue(lines.stream().anyMatch(l -> l.contains("Terminal") && l.contains("T-1")));
        assertTrue(lines.stream().anyMatch(l -> l.trim().equals("APPROVED")));
    }

    @Test
    public void fiscalStateRegistersAndCash() throws Exception {
        printer.lastClosedShift = 11;
        adapter.OpenShift();
        adapter.Introduce(2500);
        FiscalStateResponse state = adapter.getFiscalState();
        assertFalse(state.isError());
        assertEquals(12345678, state.getPrinterSN());
        assertEquals(12, state.getShiftSN());
        assertEquals(printer.documentNumber, state.getFiscalID());
        assertEquals(2500, adapter.getCurrentCash().getAmount());
        String xml = adapter.getRegisters().getRegistersDOM();
        assertTrue(xml.contains("<Register Number=\"10\" Param_1=\"0\" Param_2=\"0\" Value=\"0000000000002500\"/>"));
    }

    @Test
    public void framesEscapeDleAndEtxAndEndWithXorChecksum() {
        byte[] frame = new PrintLineMessage((short) 0, "\u0010\u0003").getByteCommand();
        assertArrayEquals(new byte[]{0x02, 0, 0, 0x4C, 0x10, 0x10, 0x10, 0x03, 0x03, 0x5C}, frame);
        byte[] password3 = new PrintLineMessage((short) 3, "").getByteCommand();
        assertArrayEquals(new byte[]{0x02, 0, 0x10, 0x03, 0x4C}, Arrays.copyOf(password3, 5));
        ChangeTableValueMessage<String> longName = new ChangeTableValueMessage<>((short) 0, 12, 1, 1, "A NAME OF MORE THAN THIRTY-TWO LETTERS");
        assertFalse(longName.isValid());
    }

    @Test
    public void amountsAndPasswordsAreBcd() {
        assertArrayEquals(new byte[]{0, 0, 0x01, 0x23, 0x45}, AtolMessage.DecToBCDArray(12345, 5));
        assertArrayEquals(new byte[]{0, 0x30}, AtolMessage.DecToBCDArray(30, 2));
        assertEquals(12345, AtolMessage.BCDtoLong(new byte[]{0x01, 0x23, 0x45}, 0, 3));
    }

    @Test
    public void errorRepliesBecomeErrorResponses() {
        AtolResponse error = ResponseFactory.getResponse('R', new byte[]{0x55, (byte) 0x87, 0x03, 0});
        assertTrue(error.isError());
        assertEquals(135, error.getErrorCode());
        assertFalse(ResponseFactory.getResponse('R', new byte[]{0x55, 0, 0x03, 0}).isError());
        assertTrue(ResponseFactory.getNoResponse().isError());
    }
}
