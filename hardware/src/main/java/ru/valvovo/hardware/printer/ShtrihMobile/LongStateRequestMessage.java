/*
 * Reuses ShortStateRequestMessage unchanged except for the command code, which it overwrites with
 * 0x11 after the super constructor has run.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

public class LongStateRequestMessage extends ShortStateRequestMessage {

    public LongStateRequestMessage(int adminPassword) {
        super(adminPassword);
        mCode = (byte)0x11;
    }

}
