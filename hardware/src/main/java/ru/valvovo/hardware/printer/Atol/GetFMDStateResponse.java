/*
 * ResponseFactory picks this reply type for GetFMDStateMessage requests.
 */
package ru.valvovo.hardware.printer.Atol;

public class GetFMDStateResponse extends AtolResponse{
    public GetFMDStateResponse(byte[] response) {
        super(response);
    }

    public GetFMDStateResponse(int errorCode, byte[] response) {
        super(errorCode, response);
    }

    public int getLastCVC(){
        // Bytes 11 to 15 hold a 10-digit BCD number, narrowed to int.
        return (int) BCDtoLong(mContent, 11, 16);
    }
}
