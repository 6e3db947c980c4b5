/*
 * ResponseFactory picks this reply type for ReadRegisterMessage requests.
 */
package ru.valvovo.hardware.printer.Atol;

import ru.valvovo.hardware.reader.emv.Utils;

public class ReadRegisterResponse extends AtolResponse {

    public ReadRegisterResponse(byte[] response) {
        super(response);
    }

    public ReadRegisterResponse(int errorCode, byte[] response) {
        super(errorCode, response);
    }

    public String getBCDValue(){
        // Drops the first and last bytes of the unescaped reply and returns the rest as hex
        // without spaces, so a 5-byte reply yields 3 bytes, 6 characters.
        byte[] value = new byte[mContent.length - 2];
        System.arraycopy(mContent, 1, value, 0, mContent.length-2);
        return Utils.byteArrayToHexString(value).replaceAll(" ", "");
    }
}
