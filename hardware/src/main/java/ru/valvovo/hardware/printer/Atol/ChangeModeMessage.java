/*
 * Builds a mode-change body: the mode byte, then the user password as a 4-byte big-endian binary
 * int rather than BCD.
 */
package ru.valvovo.hardware.printer.Atol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChangeModeMessage extends AtolMessage {
    private static final byte CODE = 86;
    public ChangeModeMessage(short password, AtolAdapter.Modes mode, int userPassword) {
        super(CODE, password);
        mContent = new byte[5];
        ByteBuffer buffer = ByteBuffer.wrap(mContent);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(mode.getValue());
        buffer.putInt(userPassword);
    }
}
