/*
 * Base for messages sent as raw bytes: getRequest returns the subclass's content without framing,
 * with no parameter block and no reply expected.
 */
package ru.valvovo.hardware.printer.zebra;

public abstract class EpsonControlMessage extends ZebraMessage {

    public abstract byte[] getContent();

    public final byte[] getRequest() {
        return getContent();
    }

    @Override
    protected byte[] getParams() {
        return null;
    }

    @Override
    public boolean hasReponse() {
        return false;
    }

}
