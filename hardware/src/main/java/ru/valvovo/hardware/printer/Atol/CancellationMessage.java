/*
 * Command with code 89 and no body; only this package or subclasses can create it.
 */
package ru.valvovo.hardware.printer.Atol;

public class CancellationMessage extends AtolMessage{
    private final static byte CODE = 89;
    protected CancellationMessage(short password) {
        super(CODE, password);
    }
}
