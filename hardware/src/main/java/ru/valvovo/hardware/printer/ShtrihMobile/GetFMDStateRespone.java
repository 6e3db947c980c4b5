/*
 * Interprets the reply to command 0xAD by reading one little-endian int at a fixed offset of its
 * content.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GetFMDStateRespone extends ShtrihMobileResponse {
    public GetFMDStateRespone(int errorCode, byte[] messageContent) {
        super(errorCode, messageContent);
    }

    public int getLastClosedDocCVC(){
        ByteBuffer cbuf = ByteBuffer.wrap(this.mMessageContent).order(ByteOrder.LITTLE_ENDIAN);
        // Reads offsets 10 to 13. For example, bytes 05 01 00 00 give 261. Content shorter than 14
        // bytes makes getInt throw BufferUnderflowException.
        cbuf.position(10);
        return cbuf.getInt();
    }

}
