package ru.valvovo.hardware.services.printer;

import ru.valvovo.hardware.printer.IPrinterAdapter;
import ru.valvovo.hardware.printer.PrinterException;
import ru.valvovo.hardware.printer.PrinterResponse;
import ru.valvovo.hardware.printer.SimpleErrorResponse;

/**
 * Base for queued printer operations. Subclasses do the adapter call in action(), and doAction()
 * turns adapter failures into responses.
 */
abstract public class PrinterServiceMessage {
    protected abstract PrinterResponse action(IPrinterAdapter printer) throws PrinterException;

    /**
     * A PrinterException becomes an error response carrying the exception's code, any other
     * exception one with the UNKNOWN code. A null from
     * action() is passed through unchanged, which release() reads as a lost connection.
     */
    public final PrinterResponse doAction(IPrinterAdapter printer) {
        try {
            return action(printer);

        } catch (final PrinterException e) {
            return new SimpleErrorResponse() {
                @Override
                public int getErrorCode() {
                    return e.getCode().getValue();
                }
            };
        } catch (RuntimeException e) {
            return new SimpleErrorResponse() {
                @Override
                public int getErrorCode() {
                    return PrinterException.Code.UNKNOWN.getValue();
                }
            };
        }
    }
}
