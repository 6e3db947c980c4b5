/*
 * Polls a serial input stream on its own thread. It logs the size of each chunk that available()
 * reports and passes the chunk to the listener as one frame; an empty stream costs a 10 ms sleep
 * per pass. stop only sets a volatile flag, which the loop checks before each poll.
 */
package com.bbpos.transport;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

class SerialDataReceiver extends DataReceiver
{
	private static final String TAG = SerialDataReceiver.class.getName();
	private FrameListener sink;
	private InputStream input;
	private volatile boolean stopped = false;
	
	protected SerialDataReceiver(FrameListener sink, InputStream in)
	{
		this.sink = sink;
		input = in;
	}
	
	@Override
	protected final void start()
	{
		new Thread(new Runnable()
		{
			@Override
			public final void run()
			{
				while (!stopped)
				{
					try
					{
						int length = input.available();
						if (length > 0)
						{	
							 // The buffer is sized by available(), so one frame holds whatever
							 // bytes had arrived: part of a message, or several messages.
							 byte[] buffer = new byte[length];
				
							 input.read(buffer);
							
							String msg = "receive data : " + buffer.length + " bytes";
							Log.d(TAG, "[DataReceiverSerial] " + msg);
							sink.onFrame(buffer);
							
						}
						else 
						{
							try
							{
								Thread.sleep(10);
							} 
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
					catch (IOException e)
					{
						// the stream is closed or broken: stop reading instead of spinning on it
						break;
					}
					
				}
			}
		}).start();
	}
	
	@Override
	protected final void stop()
	{
		stopped = true;
	}
}
