/*
 * Logs each outgoing array in hex and then writes it to the serial output stream; an IOException
 * is printed and the data is not resent.
 */
package com.bbpos.transport;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

class SerialDataSender extends DataSender
{
	private final static String TAG =  SerialDataSender.class.getName();
	private OutputStream out;
	
	protected SerialDataSender(FrameListener listener, OutputStream out)
	{
		this.out = out;
	}

	@Override
	protected final void send(byte[] data)
	{
		try
		{
			String msg = "send data : " + SerialConnection.toHex(data);

			Log.d(TAG, "[DataSenderSerial] " + msg);
			
			out.write(data);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
