/*
 * Holds one smart-card command as header bytes CLA, INS, P1 and P2, one length byte and an
 * optional data block, built either from fields or from a hex string decoded through Utils.
 * toString lays the bytes out in the same order that the string constructor reads them.
 */
package ru.valvovo.hardware.reader.emv;

public class APDUCommand {

    private byte m_bCla, m_bIns, m_bP1, m_bP2, m_bLen;
    private byte[] m_baData;

    public APDUCommand(byte bCla,
                       byte bIns,
                       byte bP1,
                       byte bP2,
                       byte bLe,
                       byte[] ba_Data
                       ) {
        setCla(bCla);
        setIns(bIns);
        setP1(bP1);
        setP2(bP2);
        setLe(bLe);
        setData(ba_Data);
    }

    /**
     * Example: a seven-byte decode with length byte 2 takes the header from bytes 0 to 3 and the
     * data from bytes 5 and 6. A five-byte decode sets only the length byte and leaves the data
     * null.
     */
    public APDUCommand(String sCommand) throws Exception
    {
        byte[] ba = Utils.hexStringToByteArray(sCommand);

        if (ba.length < 4) throw new Exception();

        setCla(ba[0]);
        setIns(ba[1]);
        setP1(ba[2]);
        setP2(ba[3]);
        if (ba.length > 4) setLe(ba[4]);
        if (ba.length > 5)
        {
            // The data length is the unsigned length byte. A count larger than the bytes present
            // makes arraycopy throw.
            setData(new byte[getLe() & 0xFF]);
            System.arraycopy(ba, 5, getData(), 0, getData().length);
        }

    }

    public String toString()
    {
        byte []ba;
        // With a zero length byte only the four header bytes are produced and any data is left
        // out; otherwise the length byte follows the header, then the data if present.
        if (getLe() != 0)
        {
            if (getData() == null) ba = new byte[5];
            else ba = new byte[5 + getData().length];
        }
        else ba = new byte[4];

        ba[0] = getCla();
        ba[1] = getIns();
        ba[2] = getP1();
        ba[3] = getP2();
        if (getLe() != 0) ba[4] = getLe();
        // Data is written only with a non-zero length byte, when the array has room for five
        // header bytes plus the data.
        if (getLe() != 0 && getData() != null && getData().length > 0) System.arraycopy(getData(), 0, ba, 5, getData().length);


        return Utils.byteArrayToHexString(ba);
    }

    public byte getCla() {
        return m_bCla;
    }

    public void setCla(byte cla) {
        m_bCla = cla;
    }

    public byte getIns() {
        return m_bIns;
    }

    public void setIns(byte ins) {
        m_bIns = ins;
    }

    public byte getP1() {
        return m_bP1;
    }

    public void setP1(byte p1) {
        m_bP1 = p1;
    }

    public byte getP2() {
        return m_bP2;
    }

    public void setP2(byte p2) {
        m_bP2 = p2;
    }

    public byte[] getData() {
        return m_baData;
    }

    public void setData(byte[] ba_data) {
        m_baData = ba_data;
    }

    public byte getLe() {
        return m_bLen;
    }

    public void setLe(byte b_len) {
        this.m_bLen = b_len;
    }
}
