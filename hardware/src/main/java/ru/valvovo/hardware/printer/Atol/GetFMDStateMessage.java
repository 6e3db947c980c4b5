/*
 * Request with an empty body; its code is public so that ResponseFactory can match replies to it.
 */
package ru.valvovo.hardware.printer.Atol;

public class GetFMDStateMessage extends AtolMessage {
    public static final byte CODE = -82;

    public GetFMDStateMessage(short password) {
        super(CODE, password);
        mContent = new byte[0];
    }
}
