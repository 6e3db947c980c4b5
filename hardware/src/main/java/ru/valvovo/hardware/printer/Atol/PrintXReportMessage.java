/*
 * Report command whose one-byte body is the report type.
 */
package ru.valvovo.hardware.printer.Atol;

public class PrintXReportMessage extends AtolMessage {
    private final static byte CODE = 103;
    public enum XReportTypes{
        DAILY,
        BY_SECTIONS,
        BY_CASHIERS,
        BY_GOODS,
        BY_TIME,
        BY_NUMBER,
        OFFICIAL
    }
    public PrintXReportMessage(short password, XReportTypes reportType) {
        super(CODE, password);
        mContent = new byte[1];
        // Sends the enum ordinal plus one, so DAILY sends 1 and OFFICIAL sends 7; reordering the
        // enum changes the codes.
        mContent[0] = (byte)(reportType.ordinal() + 1);
    }
}
