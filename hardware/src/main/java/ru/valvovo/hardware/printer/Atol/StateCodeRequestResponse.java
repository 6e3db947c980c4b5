/*
 * Reads the mode, submode and flags from a state reply, which counts as valid only at exactly
 * three bytes.
 */
package ru.valvovo.hardware.printer.Atol;

public class StateCodeRequestResponse extends AtolResponse {
    public StateCodeRequestResponse(byte[] response) {
        super(response);
    }

    public byte getFlags(){
        return mContent[2];
    }
    public int getMode(){
        // The low nibble is the mode and the high nibble the submode, so 0x21 gives mode 1,
        // submode 2.
        return mContent[1] & 0x0F;
    }
    public int getSubMode(){
        return (mContent[1] >> 4) & 0x0F;
    }

    @Override
    public boolean isError() {
        if(mContent.length == 3)
            return false;
        return true;
    }
}
