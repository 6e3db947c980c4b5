/*
 * Builds a table-read body: the table as one byte, the row as 2 BCD bytes and the field as one
 * byte, so table 2, row 1, field 3 gives 02 00 01 03.
 */
package ru.valvovo.hardware.printer.Atol;

import java.nio.ByteBuffer;

public class ReadTableValueMessage extends AtolMessage {
    private static final byte CODE = 70;
    public ReadTableValueMessage(short password, int table, short row, int field) {
        super(CODE, password);
        mContent = new byte[4];
        ByteBuffer buffer = ByteBuffer.wrap(mContent);
        buffer.put((byte)table);
        buffer.put(DecToBCDArray(row, 2));
        buffer.put((byte)field);
    }
}
