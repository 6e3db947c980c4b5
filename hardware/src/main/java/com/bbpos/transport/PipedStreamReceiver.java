/*
 * Polls a piped stream on its own thread. Each chunk that available() reports is passed to the
 * listener as a frame of that reported size, and the thread sleeps 10 ms whenever the pipe is
 * empty. stop only sets a volatile flag, which the loop checks before each poll.
 */
package com.bbpos.transport;

import java.io.IOException;
import java.io.PipedInputStream;

final class PipedStreamReceiver extends DataReceiver
{
	private FrameListener sink;
	private PipedInputStream pipedInput;
	private volatile boolean stopped = false;
	
	protected PipedStreamReceiver(FrameListener sink, PipedInputStream pipedInput)
	{
		this.sink = sink;
		this.pipedInput = pipedInput;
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
						int length = pipedInput.available();
						if (length > 0)
						{
							byte[] temp = new byte[length];
							pipedInput.read(temp);
							sink.onFrame(temp);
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
