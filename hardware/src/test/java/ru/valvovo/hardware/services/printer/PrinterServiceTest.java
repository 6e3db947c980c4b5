/*
 * Binds PrinterService under Robolectric and drives it through its IPrinterService binder against
 * an AtolPrinter on a BluetoothRig stream pair. Before each test a fresh device and service are
 * set up, with printer model, passwords and receipt strings configured, and the connection made;
 * after each test the printer is disconnected and the device stopped. The tests run a full shift,
 * then check how a failed step stays queued, along with the steps after it, until release replays
 * it.
 */
package ru.valvovo.hardware.services.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.Collections;

import ru.valvovo.hardware.BluetoothRig;
import ru.valvovo.hardware.printer.IPrinterAdapter;
import ru.valvovo.hardware.printer.IPrinterAdapter.InvoiceTypes;
import ru.valvovo.hardware.printer.IPrinterAdapter.PayTypes;
import ru.valvovo.hardware.printer.PrinterResponse;
import ru.valvovo.hardware.printer.PurchaseHolder;
import ru.valvovo.hardware.printer.SlipParamEntry;
import standin.AtolPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterServiceTest {
    private static final String MAC = "00:11:22:33:44:88";
    private PrinterService service;
    private IPrinterService printer;
    private AtolPrinter device;

    @Before
    public void bindAndConnect() throws Exception {
        BluetoothRig rig = new BluetoothRig(MAC);
        device = new AtolPrinter(rig.fromHost(), rig.toHost());
        device.start();
        // The service is created through Robolectric, and the interface wraps the binder from its
        // first onBind.
        service = Robolectric.buildService(PrinterService.class).create().get();
        printer = IPrinterService.Stub.asInterface(service.onBind(intent()));
        printer.setPrinter("ATOL-FPRINT-11PTK");
        printer.setPasswords("1", "1E", "0");
        printer.setInvoiceStrings(Arrays.asList("SHOP"), Arrays.asList("THANK YOU"), "Receipt", "Approval");
        assertTrue(printer.connect(MAC));
    }

    @After
    public void disconnect() throws Exception {
        printer.disconnect();
        device.stop();
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), PrinterService.class);
    }

    @Test
    public void aReceiptRoundTripThroughTheBoundService() throws Exception {
        // A second onBind returns null, so the binder obtained in setup is the only one handed
        // out.
        assertNull(service.onBind(intent()));
        assertFalse(printer.openShift().isError());
        assertFalse(printer.isAvailable().isError());
        assertEquals(IPrinterAdapter.SessionStates.OPENED, printer.getSessionState());
        assertFalse(printer.openInvoice(InvoiceTypes.SALE, null).isError());
        assertFalse(printer.closeInvoice(InvoiceTypes.SALE, "1", "A1", PayTypes.CASH,
                Arrays.asList(new PurchaseHolder("Tea", 120.00, 1, null)), null, 120.00).isError());
        assertFalse(printer.printXReport().isError());
        assertFalse(printer.introduce(1000).isError());
        assertFalse(printer.PrintSlip(Collections.singletonList(new SlipParamEntry("Card", "*1234"))).isError());
        // The 120.00 sale counts as 12000 and the introduce adds 1000, giving 13000, which the
        // registers report zero-padded to sixteen digits.
        assertEquals(13000, printer.getCurrentCash().getAmount());
        assertEquals(12345678, printer.getFiscalState().getPrinterSN());
        assertTrue(printer.getRegisters().getRegistersDOM().contains("Value=\"0000000000013000\""));
        assertFalse(printer.closeShift().isError());
        assertFalse(device.shiftOpen);
        assertTrue(device.lines().contains("TOTAL 120.00"));
    }

    @Test
    public void aLostLinkQueuesAReconnectInFrontOfTheFailedStep() throws Exception {
        assertFalse(printer.isAvailable().isError());
        // The device is stopped and given time for the link to drop, so the next step fails and
        // release reports CONNECTION_LOST.
        device.stop();
        Thread.sleep(100);
        assertTrue(printer.introduce(500).isError());
        PrinterResponse lost = printer.release();
        assertEquals(IPrinterAdapter.SimpleError.CONNECTION_LOST.getValue(), lost.getErrorCode());

        // Robolectric's Bluetooth device state is reset before a new device is set up at the same
        // address.
        ShadowBluetoothDevice.reset();
        BluetoothRig rig = new BluetoothRig(MAC);
        device = new AtolPrinter(rig.fromHost(), rig.toHost());
        device.start();
        // release first reconnects, then replays the queued introduce; cash becomes 500, and a
        // further release returns null because nothing is left queued.
        assertFalse(printer.release().isError());
        assertEquals(500, device.cash);
        assertNull(printer.release());
    }

    @Test
    public void aFailedStepStaysQueuedWithWhatFollows() throws Exception {
        // cancelInvoice fails with no receipt open. The introduce that follows is held behind it,
        // so its response carries the cancel's ERR_NO_RECEIPT and no cash moves.
        assertTrue(printer.cancelInvoice().isError());
        PrinterResponse blocked = printer.introduce(700);
        assertEquals(AtolPrinter.ERR_NO_RECEIPT, blocked.getErrorCode());
        assertEquals(0, device.cash);
        // Once the device has a receipt open and mode set, release replays the cancel and then the
        // introduce; cash reaches 700 and the queue is empty.
        device.receiptOpen = true;
        device.mode = 1;
        assertFalse(printer.release().isError());
        assertEquals(700, device.cash);
        assertNull(printer.release());
    }
}
