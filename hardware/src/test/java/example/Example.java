/*
 * Runs a card payment end to end and then prints its receipt, all within one Robolectric test
 * method. The payment half sets the server address and credentials, picks the reader, waits for it
 * to connect, swipes, and waits for the payment to end. The printer half binds PrinterService,
 * configures and connects it, and prints a sale invoice whose lines are then read back from the
 * printer. The two halves share only the transaction, whose ID, card and amount go onto the
 * receipt.
 */
package example;

import static ibox.pro.sdk.external.RecordingPaymentListener.until;

import android.content.Context;
import android.content.Intent;

import com.bbpos.emvswipe.EmvSwipeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.RecordingPaymentListener;
import ibox.pro.sdk.external.entities.TransactionItem;
import ru.valvovo.hardware.BluetoothRig;
import ru.valvovo.hardware.printer.IPrinterAdapter.InvoiceTypes;
import ru.valvovo.hardware.printer.IPrinterAdapter.PayTypes;
import ru.valvovo.hardware.printer.PurchaseHolder;
import ru.valvovo.hardware.services.printer.IPrinterService;
import ru.valvovo.hardware.services.printer.PrinterService;
import standin.AtolPrinter;
import standin.PaymentServer;

/**
 * The library as an app uses it, hosted by Robolectric: a card payment through PaymentController
 * (stand-in payment server and EMVSwipe reader), then its receipt printed through PrinterService
 * on a stand-in ATOL printer. Not one of the tests: run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String PRINTER = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PaymentServer server = new PaymentServer("cashier@shop.example", "s3cret");
        // Set before PaymentController is used, so the SDK sends its requests to this server.
        System.setProperty("ibox.pro.sdk.external.dispatchServers", server.url());

        PaymentController payments = PaymentController.getInstance();
        payments.setCredentials("cashier@shop.example", "s3cret");
        payments.setReaderType(ctx, PaymentController.ReaderType.EMV_SWIPE, 0);
        RecordingPaymentListener listener = new RecordingPaymentListener();
        payments.setPaymentControllerListener(listener);
        payments.enable();
        EmvSwipeController.device().plugIn(90);
        // until keeps polling until the reader reports itself connected.
        until(payments::isConnected);
        PaymentContext payment = new PaymentContext();
        payment.setAmount(270.00);
        payment.setDescription("Tea and cake");
        payments.startPayment(ctx, payment);
        // The swipe is repeated until it returns true, that is, until the reader takes it.
        until(() -> EmvSwipeController.device().swipe("FFFF9876543210E00001", "B4276123456789012^CARDHOLDER^2512", "4276123456789012=2512"));
        until(() -> !listener.finished.isEmpty() || !listener.errors.isEmpty());
        // Assumes success: if an error came instead, finished is empty and get(0) throws.
        TransactionItem transaction = listener.finished.get(0).getTransactionItem();
        System.out.println("Payment " + transaction.getID() + ": " + transaction.getAmount() + " " + transaction.getCurrencyId()
                + ", card " + transaction.getCard().getPanMasked() + ", status " + transaction.getStatus());

        BluetoothRig rig = new BluetoothRig(PRINTER);
        // The printer reads what the host sends through the rig and answers through it.
        AtolPrinter atol = new AtolPrinter(rig.fromHost(), rig.toHost());
        atol.start();
        PrinterService service = Robolectric.buildService(PrinterService.class).create().get();
        // Binding in the same process returns the Stub itself, which asInterface can cast.
        IPrinterService printer = IPrinterService.Stub.asInterface(service.onBind(new Intent(ctx, PrinterService.class)));
        printer.setPrinter("ATOL-FPRINT-11PTK");
        printer.setPasswords("1", "1E", "0");
        printer.setInvoiceStrings(Arrays.asList("EXAMPLE SHOP"), Arrays.asList("THANK YOU"), "Receipt", "Card");
        printer.connect(PRINTER);
        printer.openShift();
        printer.openInvoice(InvoiceTypes.SALE, null);
        // The purchases add up to the paid amount, 120.00 × 1 + 75.00 × 2 = 270.00, which is
        // passed again as the total.
        printer.closeInvoice(InvoiceTypes.SALE, transaction.getID(), transaction.getCard().getPanMasked(), PayTypes.CARD,
                Arrays.asList(new PurchaseHolder("Tea", 120.00, 1, null), new PurchaseHolder("Cake", 75.00, 2, null)),
                null, transaction.getAmount());
        System.out.println("Receipt printed on " + printer.getType() + ":");
        // Prints every line the printer has collected.
        for (String line : atol.lines())
            System.out.println("  | " + line);
        // Teardown runs in reverse: the printer side first, then the payment side and the server.
        printer.disconnect();
        atol.stop();
        payments.disable();
        server.stop();
    }
}
