/*
 * Close-shift command with an empty body and a wait of 40000, against the base default of 500.
 */
package ru.valvovo.hardware.printer.Atol;

public class CloseShiftMessage extends AtolMessage {
    private static final byte CODE = 90;
    public CloseShiftMessage(short password) {
        super(CODE, password);
        mContent = new byte[0];
    }

    @Override
    public int getTimeout() {
        return 40000;
    }
}
