/*
 * Splits a card reply into a leading data block and the trailing status bytes SW1 and SW2, and
 * toString puts them back in that order as hex.
 */
package ru.valvovo.hardware.reader.emv;

public class APDUResponse {

    private byte []m_baData;
    private byte m_bSw1, m_bSw2;

    public APDUResponse(byte []ba) throws Exception
    {
        // Fewer than two bytes leave no room for the status pair, so it throws. Example: a
        // five-byte reply gives SW1 from byte 3, SW2 from byte 4 and three data bytes; exactly two
        // bytes leave the data null.
        if (ba.length < 2) throw new Exception();

        setSW1(ba[ba.length - 2]);
        setSW2(ba[ba.length - 1]);

        if (ba.length > 2)
        {
            setData(new byte[ba.length - 2]);
            System.arraycopy(ba, 0, getData(), 0, ba.length - 2);
        }

    }

    public APDUResponse(String sResponse) throws Exception
    {
        this(Utils.hexStringToByteArray(sResponse));
    }

    public String toString()
    {
        byte []ba;

        if (getData() == null) ba = new byte[2];
        else ba = new byte[2 + getData().length];
        ba[ba.length - 2] = getSW1();
        ba[ba.length - 1] = getSW2();
        if (getData() != null) System.arraycopy(getData(), 0, ba, 0, getData().length);

        return Utils.byteArrayToHexString(ba);
    }

    public byte[] getData() {
        return m_baData;
    }

    public void setData(byte[] ba_data) {
        this.m_baData = ba_data;
    }

    public byte getSW1() {
        return m_bSw1;
    }

    public void setSW1(byte b_sw1) {
        this.m_bSw1 = b_sw1;
    }

    public byte getSW2() {
        return m_bSw2;
    }

    public void setSW2(byte b_sw2) {
        this.m_bSw2 = b_sw2;
    }
}
