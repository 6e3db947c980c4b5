package example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.valvovo.hardware.services.printer.IPrinterService;
import ru.valvovo.hardware.services.printer.PrinterService;

/**
 * The library as an app uses it, hosted by Robolectric. Not one of the tests: run it with the
 * README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        PrinterService service = Robolectric.buildService(PrinterService.class).create().get();
        IPrinterService printer = IPrinterService.Stub.asInterface(
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), PrinterService.class)));
        printer.setPrinter("ATOL-FPRINT-11PTK");
        System.out.println("Printer service bound, printer type: " + printer.getType());
    }
}
