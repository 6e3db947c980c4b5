package ru.valvovo.hardware.printer.zebra;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SetPropsMessage extends ZebraMessage {

    private byte[] params;
    private final static byte CODE = (byte)0x10;

    private SetPropsMessage(int class_id,Object prop,byte[] addParams,String password,int operatorID,int x,int y) {
        super(CODE,password,operatorID,true);

        // A missing add-params block is six zero bytes. A longer block also carries the start
        // position and the reserved bytes that follow the six add-params.
        if(addParams==null)
            addParams = new byte[6];
        int headerLength = 4 + Math.max(addParams.length, 12);

        int propBodyLength = 0;
        if(prop==null)
            propBodyLength = 0;
        else
            propBodyLength = 1;

        // A Byte falls through to the length of 1 set above.
        if(prop instanceof Short)
            propBodyLength = 2;

        if(prop instanceof Integer)
            propBodyLength = 4;
        else if(prop instanceof String)
            propBodyLength = ((String) prop).length();
        else if(prop instanceof byte[])
            propBodyLength = ((byte[]) prop).length;

        // A 16-byte fixed header (longer with a longer add-params block), plus 2 more bytes
        // whenever a prop is present. A String uses both for its length byte and trailing zero.
        // Other types leave them as zero padding.
        this.params = new byte[headerLength + (prop==null?0:2+propBodyLength)];
        ByteBuffer bb = ByteBuffer.wrap(this.params).order(ByteOrder.LITTLE_ENDIAN);

        bb.put((byte) class_id);
        bb.put((byte)0x01);

        bb.put((byte)0x01);
        bb.put((byte)0x00);

        bb.put(addParams);

        if(addParams.length == 6) {
            bb.put((byte) x);//beginX
            bb.put((byte) y);//beginY
            bb.put((byte)0x00);
            bb.put((byte)0x00);

            bb.put(new byte[]{0x00,0x00});
        }
        bb.position(headerLength);

        if(prop != null) {
            if(prop instanceof String) {
                // The length is stored in one byte, so strings longer than 255 characters wrap.
                bb.put((byte)((String)prop).length()); // длина строки
                bb.put(encode((String)prop));
                bb.put((byte)0x00);
            } else if(prop instanceof Short) {
                bb.putShort((short)prop);
            } else if(prop instanceof Integer) {
                bb.putInt((int)prop);
            } else if(prop instanceof Byte) {
                bb.put((byte)prop);
            } else if(prop instanceof byte[]) {
                bb.put((byte[])prop);
            }
        }
    }

    public SetPropsMessage(int class_id,Object prop,byte[] addParams,String password,int operatorID){
        this(class_id, prop, addParams, password, operatorID, 0, 0);
    }

    @Override
    protected byte[] getParams() {
        return this.params;
    }

}
