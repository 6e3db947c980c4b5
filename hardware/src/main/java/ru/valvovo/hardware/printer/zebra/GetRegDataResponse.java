/*
 * Wraps the registration-data reply in a little-endian buffer and reads seven tax rates from it.
 */
package ru.valvovo.hardware.printer.zebra;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GetRegDataResponse extends ZebraResponse {

    private ByteBuffer byteBuffer;

    public GetRegDataResponse(byte[] content) {
        super(content);
        byteBuffer = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
    }

    public GetRegDataResponse(int errorCode) {
        super(errorCode);
    }

    public double[] getTaxRates() {
        double[] rates = new double[7];
        // Rates start at byte 152. Each is a 2-byte value in hundredths followed by 4 skipped
        // bytes, so a stored 2000 gives 20.0. The error-code constructor leaves the buffer null,
        // so call this only on a response built from content.
        byteBuffer.position(152);
        for (int i = 0; i < 7; i++) {
            rates[i] = byteBuffer.getShort() / 100.0;
            byteBuffer.position(byteBuffer.position() + 4);
        }
        return rates;
    }

}
