/*
 * Sends one line of text, encoded in Cp866, as the command body.
 */
package ru.valvovo.hardware.printer.Atol;

import java.nio.ByteBuffer;

import ru.valvovo.hardware.charsets.Cp866;

public class PrintLineMessage extends AtolMessage {
    public final static byte CODE = 0x4c;//L
    public PrintLineMessage(short password, String message) {
        super(CODE, password);
        // The body is sized by character count, so if the encoded text is longer, put throws.
        mContent = new byte[message.length()];
        ByteBuffer buffer = ByteBuffer.wrap(mContent);
        ByteBuffer chars = new Cp866().encode(message);
        buffer.put(chars);
    }
}
