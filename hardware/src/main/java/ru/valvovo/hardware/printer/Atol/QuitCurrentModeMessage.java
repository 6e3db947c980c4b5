/*
 * Command with code 72 and no body; mContent stays null.
 */
package ru.valvovo.hardware.printer.Atol;

public class QuitCurrentModeMessage extends AtolMessage{
    private static final byte CODE = 72;
    public QuitCurrentModeMessage(short password) {
        super(CODE, password);
    }
}
