/*
 * Builds a 3-byte register-read request from the register number and two parameters, each sent as
 * one raw byte, and keeps them for the getters. It waits 45000, far longer than the base default.
 */
package ru.valvovo.hardware.printer.Atol;

public class ReadRegisterMessage extends AtolMessage{
    public final static byte CODE = -111;

    public static class Register{
        /**
         * A register number for the register argument.
         */
        public static byte DocNum = (byte)19;
    }

    private byte param1;
    private byte param2;
    private byte register;

    public ReadRegisterMessage(short password, byte register, byte param1, byte param2) {
        super(CODE, password);
        this.register = register;
        this.param1 = param1;
        this.param2 = param2;
        mContent = new byte[3];
        mContent[0] = register;
        mContent[1] = param1;
        mContent[2] = param2;
    }


    @Override
    public int getTimeout() {
        return 45000;
    }

    public byte getRegister() {
        return register;
    }

    public byte getParam1() {
        return param1;
    }

    public byte getParam2() {
        return param2;
    }
}
