/*
 * Checks that PrinterFactory.getPrinter picks an adapter by model name, matching names without
 * regard to case, and returns an adapter that does nothing for a name it does not know.
 */
package ru.valvovo.hardware.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.valvovo.hardware.printer.Atol.AtolAdapter;
import ru.valvovo.hardware.printer.ShtrihMobile.ShtrihMobileAdapter;
import ru.valvovo.hardware.printer.zebra.ZebraAdapter;

@RunWith(RobolectricTestRunner.class)
public class PrinterFactoryTest {

    @Test
    public void namesGiveTheirAdaptersAndAnUnknownNameTheDoNothingOne() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(PrinterFactory.getPrinter(ctx, "ATOL-FPRINT-11PTK") instanceof AtolAdapter);
        // The lower-case name still yields the Shtrih adapter; ShtrihMobileAdapterTest asks for
        // the same model in upper case.
        assertTrue(PrinterFactory.getPrinter(ctx, "shtrikh-mobile-ptk") instanceof ShtrihMobileAdapter);
        assertTrue(PrinterFactory.getPrinter(ctx, "ZEBRA") instanceof ZebraAdapter);
        // An unmatched name gives an adapter whose type is empty, whose session state is
        // UNAVALIBLE and whose OpenShift returns null rather than a response.
        IPrinterAdapter unknown = PrinterFactory.getPrinter(ctx, "EPSON");
        assertEquals("", unknown.getType());
        assertEquals(IPrinterAdapter.SessionStates.UNAVALIBLE, unknown.getSessionState());
        assertNull(unknown.OpenShift());
    }
}
