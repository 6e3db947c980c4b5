/*
 * Decodes the 28-byte status reply: flag bits in byte 0, a device serial stored as text, and shift
 * and document counters as little-endian shorts. With no content or any other length, each getter
 * returns its fallback value of 0, false or UNAVALIBLE.
 */
package ru.valvovo.hardware.printer.zebra;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.valvovo.hardware.charsets.Cp866;
import ru.valvovo.hardware.printer.IPrinterAdapter;

public class StateResponse extends ZebraResponse {

    private static Cp866 cp866 = new Cp866();

    /**
     * Takes the content and error code of a generic response so its status fields can be read.
     */
    public StateResponse(ZebraResponse zr) {
        this.content = zr.content;
        this.errorCode = zr.errorCode;
    }

    public StateResponse(byte[] content) {
        super(content);
    }

    public StateResponse(int errorCode) {
        super(errorCode);
    }

    public short getShiftID() {
        if(this.getContent() != null && this.getContent().length == 28) {
            return (ByteBuffer.wrap(this.getContent()).order(ByteOrder.LITTLE_ENDIAN).getShort(24));
        }
        return 0;
    }

    public short getDocID() {
        if(this.getContent() != null && this.getContent().length == 28){
            return (ByteBuffer.wrap(this.getContent()).order(ByteOrder.LITTLE_ENDIAN).getShort(26));
        }
        return 0;
    }

    public int getDeviceID() {
        if(this.getContent() != null && this.getContent().length == 28){
            // Decodes 16 bytes from offset 9 as CP866 text and parses characters 6 to 13, eight
            // digits, as the device number.
            return Integer.parseInt(String.valueOf(cp866.decode(ByteBuffer.wrap(this.getContent(),9, 16).order(ByteOrder.LITTLE_ENDIAN))).substring(6,14));
        }
        return 0;
    }

    public boolean isFiscal() {
        if(this.getContent() != null && this.getContent().length == 28){
            // Reads bit 1 of the first byte: 0x02 or 0x03 reads as fiscal, 0x01 does not.
            return ((this.getContent()[0]>>1)&1) == 1;
        }
        return false;
    }

    public IPrinterAdapter.SessionStates getState() {
        if(this.getContent() != null && this.getContent().length == 28){
            // Bit 0 of the first byte tells whether the shift is open.
            return (this.getContent()[0]&1) == 1 ? IPrinterAdapter.SessionStates.OPENED : IPrinterAdapter.SessionStates.CLOSED;
        }
        return IPrinterAdapter.SessionStates.UNAVALIBLE;
    }
}
