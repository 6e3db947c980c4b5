/*
 * Polls an input stream on its own thread. Whatever available() reports is read and passed to the
 * listener as one frame, trimmed to the bytes actually read. When nothing is waiting, the thread
 * sleeps 10 ms. stop only sets a volatile flag, so the loop ends at its next check rather than in
 * the middle of a read.
 */
package com.bbpos.transport;

import java.io.IOException;
import java.io.InputStream;

final class InputStreamReceiver extends DataReceiver
{
	private FrameListener sink;
	private InputStream input;
	private volatile boolean stopped = false;
	
	protected InputStreamReceiver(FrameListener sink, InputStream in)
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
							byte[] temp = new byte[length];
							int numRead = input.read(temp);

							final byte[] buffer = new byte[numRead];
							System.arraycopy(temp, 0, buffer, 0, numRead);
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
