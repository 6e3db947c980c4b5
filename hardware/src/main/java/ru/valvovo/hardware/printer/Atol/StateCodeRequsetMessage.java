/*
 * State-code request: command code 'E' with an empty body.
 */
package ru.valvovo.hardware.printer.Atol;

public class StateCodeRequsetMessage extends AtolMessage {
    private static final byte CODE = 'E';

    public StateCodeRequsetMessage(short password) {
        super(CODE, password);
        mContent = new byte[0];
    }
}
