/*
 * Requests registration data with code 0x37 and no parameters, and marks the reply as not a simple
 * one.
 */
package ru.valvovo.hardware.printer.zebra;

public class GetRegDataMessage extends ZebraMessage {

    private final static byte CODE = (byte)0x37;

    public GetRegDataMessage(String psw, int operator) {
        super(CODE, psw, operator, false);
    }

    @Override
    protected byte[] getParams() {
        return null;
    }

}
