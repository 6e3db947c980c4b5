package example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.valvovo.hardware.BluetoothRig;
import ru.valvovo.hardware.printer.IPrinterAdapter.InvoiceTypes;
import ru.valvovo.hardware.printer.IPrinterAdapter.PayTypes;
import ru.valvovo.hardware.printer.PurchaseHolder;
import ru.valvovo.hardware.services.printer.IPrinterService;
import ru.valvovo.hardware.services.printer.PrinterService;
import standin.AtolPrinter;

/**
 * The library as an app uses it, hosted by Robolectric. Not one of the tests: run it with the
 * README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String PRINTER = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        BluetoothRig rig = new BluetoothRig(PRINTER);
        AtolPrinter atol = new AtolPrinter(rig.fromHost(), rig.toHost());
        atol.start();

        PrinterService service = Robolectric.buildService(PrinterService.class).create().get();
        IPrinterService printer = IPrinterService.Stub.asInterface(
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), PrinterService.class)));
        printer.setPrinter("ATOL-FPRINT-11PTK");
        System.out.println("Printer service bound, printer type: " + printer.getType());
        printer.setPasswords("1", "1E", "0");
        printer.setInvoiceStrings(Arrays.asList("EXAMPLE SHOP"), Arrays.asList("THANK YOU"), "Receipt", "Approval");
        System.out.println("Connected: " + printer.connect(PRINTER));
        System.out.println("Shift opened: " + !printer.openShift().isError());
        printer.openInvoice(InvoiceTypes.SALE, null);
        System.out.println("Receipt printed: " + !printer.closeInvoice(InvoiceTypes.SALE, "1", "-", PayTypes.CASH,
                Arrays.asList(new PurchaseHolder("Tea", 120.00, 1, null), new PurchaseHolder("Cake", 75.00, 2, null)),
                null, 270.00).isError());
        System.out.println("Printed lines:");
        for (String line : atol.lines())
            System.out.println("  | " + line);
        printer.disconnect();
        atol.stop();
    }
}
