/*
 * Prints one text line in one of two modes. With an invoice open, it borrows the parameter block
 * of a class-0x11 SetPropsMessage and sends a framed request that expects a reply. Otherwise it
 * sends the text unframed, ending in a line feed, and expects no reply.
 */
package ru.valvovo.hardware.printer.zebra;

public class PrintLineMessage extends ZebraMessage {

    private final static byte CODE = (byte)0x10;
    private boolean isInvoiceOpen;
    private byte[] request;
    private byte[] params;

    public PrintLineMessage(String text, String password, int operator, boolean isInvoiceOpen) {
        super(CODE, password, operator, true);
        this.isInvoiceOpen = isInvoiceOpen;
        if(isInvoiceOpen) {
            SetPropsMessage spm = new SetPropsMessage(0x11, text, null, password, operator);
            this.params = spm.getParams();
        } else {
            // raw text line terminated by a line feed
            request = new byte[text.length() + 1];
            System.arraycopy(encode(text), 0, request, 0, text.length());
            request[request.length - 1] = 0x0A;
        }
    }

    @Override
    protected byte[] getParams() {
        return params;
    }

    @Override
    public byte[] getRequest() {
        return isInvoiceOpen?super.getRequest(): request;
    }

    @Override
    public boolean hasReponse() {
        return isInvoiceOpen;
    }

}
