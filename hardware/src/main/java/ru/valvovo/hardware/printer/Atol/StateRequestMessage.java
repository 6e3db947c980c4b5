/*
 * State request: command code '?' with an empty body.
 */
package ru.valvovo.hardware.printer.Atol;

public class StateRequestMessage extends AtolMessage {
    private static final byte CODE = '?';

    public StateRequestMessage(short password) {
        super(CODE, password);
        mContent = new byte[0];
    }
}
