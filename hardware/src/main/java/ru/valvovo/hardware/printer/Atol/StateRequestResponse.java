/*
 * Reads fields from the payload of an Atol state reply. The three serial-number getters and
 * getState parse only when byte 0 is 0x44. Otherwise they return -1 or UNAVALIBLE. Counters come
 * from BCDtoLong over fixed byte ranges, and the session state comes from single bits.
 */
package ru.valvovo.hardware.printer.Atol;

import ru.valvovo.hardware.printer.IPrinterAdapter;

public class StateRequestResponse extends AtolResponse {

    public StateRequestResponse(int errCode, byte[] content) {
        super(errCode, content);
    }

    public StateRequestResponse(byte[] content) {
        super(content);
    }

    public int getPrinterSN() {
        if (mContent[0] == 0x44) {
            // Passes the range 10 to 14 to BCDtoLong and narrows the long result to int.
            return (int) BCDtoLong(mContent, 10, 14);
        }
        return -1;
    }
    public int getLastInvoiceSN() {
        if (mContent[0] == 0x44) {
            return (int) BCDtoLong(mContent, 18, 20);
        }
        return -1;
    }

    /**
     * Returns -1 unless the first byte is 0x44. The BCD field at bytes 20 and 21, between the
     * receipt number and the receipt state, is narrowed to int.
     */
    public int getLastClosedShiftSN() {
        if (mContent[0] == 0x44) {
            return (int) BCDtoLong(mContent, 20, 22);
        }
        return -1;
    }

    public IPrinterAdapter.SessionStates getState() {
        if (mContent[0] == 0x44 && mContent.length >= 29) {
            // Bit 1 of byte 9 picks the branch. A value of 0x02 or 0x06 there gives 1. A value of
            // 0x00 or 0x01 gives 0, which means CLOSED.
            int fiscalState = (mContent[9] >> 1) & 0x01;

            switch (fiscalState) {
                case 0:
                    return IPrinterAdapter.SessionStates.CLOSED;
                case 1:
                    // Only the low nibble of byte 17 is compared with the REG mode value. Only in
                    // that mode does bit 1 of byte 22 turn OPENED into INVOICE_NOT_CLOSED.
                    int mode = mContent[17] & 0x000F;
                    if (mode == AtolAdapter.Modes.REG.getValue()) {
                        if (((mContent[22] >> 1) & 0x01) != 0) {
                            return IPrinterAdapter.SessionStates.INVOICE_NOT_CLOSED;
                        }

                        return IPrinterAdapter.SessionStates.OPENED;
                    }

                    return IPrinterAdapter.SessionStates.OPENED;
                default:
                    return IPrinterAdapter.SessionStates.UNAVALIBLE;
            }
        }
        return IPrinterAdapter.SessionStates.UNAVALIBLE;

    }

    @Override
    public boolean isError(){
        // A reply that starts with 0x44 and is longer than three bytes never counts as an error.
        // Every other reply is judged by super.isError().
        if(mContent.length > 3 && mContent[0] == 0x44){
            return false;
        }
        return super.isError();
    }
}
