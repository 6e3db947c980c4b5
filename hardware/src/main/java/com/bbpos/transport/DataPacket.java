/*
 * Holds one packet and converts it to and from bytes. The layout is a two-byte header, then one
 * byte packing the type (top two bits) and subtype (low four bits), then a two-byte big-endian
 * data length and the data. Serialising adds one CRC byte at the end. The flag is the low bit of
 * the second header byte. The constructors and getters share array references; copy() makes
 * independent arrays.
 */
package com.bbpos.transport;

import java.io.ByteArrayOutputStream;

final class DataPacket
{
	private byte[] header;
	private byte type; // 2 bits
	private byte subtype; // 4 bits
	private byte[] data;
	private boolean flagged = false;
	
	protected DataPacket(byte[] header, byte type, byte subtype, byte[] data)
	{
		this.header = header;
		this.type = type;
		this.subtype = subtype;
		this.data = data;
		if ((header[1] & 1) == 1) flagged = true;
	}
	
	protected DataPacket(byte[] data) // get from byte array
	{
		header = new byte[2];
		System.arraycopy(data, 0, header, 0, header.length);
		type = (byte) ((data[2] >> 6) & 0x03);
		subtype = (byte) (data[2] & 0x0f);
		// Parsing needs at least 5 + length bytes and never reads the CRC byte.
		this.data = new byte[((data[3] & 0xff) << 8) | (data[4] & 0xff)];
		System.arraycopy(data, 5, this.data, 0, this.data.length);
		if ((header[1] & 1) == 1) flagged = true;
	}
	
	protected final byte[] getHeader()
	{
		return header;
	}
	
	protected final byte getType()
	{
		return type;
	}
	
	protected final byte getSubtype()
	{
		return subtype;
	}
	
	protected final byte[] getData()
	{
		return data;
	}
	
	protected final boolean isFlagged()
	{
		return flagged;
	}
	
	protected final void setSubtype(byte subtype)
	{
		this.subtype = subtype;
	}
	
	protected final byte[] toBytes() // get byte array
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(header, 0, header.length);
		// Type 2 with subtype 5 gives (2 << 6) | 5 = 0x85; the higher bits of either field are
		// dropped.
		baos.write(((type & 0x03) << 6) | (subtype & 0x0f));
		if (data != null)
		{
			// A length of 300 is written as 0x01 0x2C.
			baos.write((data.length >> 8) & 0xff);
			baos.write(data.length & 0xff);
			baos.write(data, 0, data.length);
		}
		else
		{
			baos.write(0);
			baos.write(0);
		}
		int crcResult = Crc.compute(baos.toByteArray());
		// write(int) keeps only the low eight bits of the CRC result.
		baos.write(crcResult);
		return baos.toByteArray();
	}

	protected final DataPacket copy()
	{
		byte[] headerCopy = new byte[header.length];
		System.arraycopy(header, 0, headerCopy, 0, headerCopy.length);
		byte[] dataCopy = null;
		if (data != null)
		{
			dataCopy = new byte[data.length];
			System.arraycopy(data, 0, dataCopy, 0, dataCopy.length);
		}
		return new DataPacket(headerCopy, type, subtype, dataCopy);
	}
	
	@Override
	protected final Object clone() throws CloneNotSupportedException
	{
		return copy();
	}
}
