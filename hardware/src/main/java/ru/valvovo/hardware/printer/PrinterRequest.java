package ru.valvovo.hardware.printer;

/**
 * A command for a printer.
 */
public interface PrinterRequest {

    /**
     * Milliseconds to wait for the reply; 0 where the request sets none.
     */
    default int getTimeout() {
        return 0;
    }
}
