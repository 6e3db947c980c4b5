/*
 * Writes each array whole to the wrapped stream and flushes it; an IOException is printed and the
 * data is dropped.
 */
package com.bbpos.transport;

import java.io.IOException;
import java.io.OutputStream;

final class OutputStreamSender extends DataSender
{
	private OutputStream out;
	
	protected OutputStreamSender(OutputStream out)
	{
		this.out = out;
	}

	@Override
	protected final void send(byte[] data)
	{
		try
		{
			out.write(data, 0, data.length);
			out.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
