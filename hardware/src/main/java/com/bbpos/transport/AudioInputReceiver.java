/*
 * Records 44.1 kHz mono 16-bit PCM on a background thread and turns it into frames. Each pair of
 * bytes becomes one sample for the ToneDetector. When feed reports a demodulated frame, the
 * listener gets onFrameStart and then onFrame with the taken bytes; it gets onFrameEnd once the
 * detector marks the frame done. start and stop share the static LOCK, so recorder setup and
 * teardown are serialised across every instance.
 */
package com.bbpos.transport;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

final class AudioInputReceiver extends DataReceiver
{
	protected volatile boolean recording = false;
	private boolean paused = false;
	
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private Thread thread;

	private FrameListener sink;
	private ToneDetector decoder;

	private static final Object LOCK = new Object();

	private static final int BUFFER_SIZE = 50 * AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

	private AudioRecord recorder;

	protected AudioInputReceiver(FrameListener sink)
	{
		this.sink = sink;
		this.decoder = new ToneDetector(ToneDetector.DetectorMode.SILENCE, AudioConfig.DIVISOR, 44100, AudioConfig.WINDOW_SIZE, null, AudioConfig.LEVEL_THRESHOLD);
	}

	@Override
	protected final void start() {
		// Already recording
		if (recording) return;
		synchronized (LOCK) {
			recording = true;
			recorder = new AudioRecord(AudioConfig.AUDIO_SOURCE, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
			// An uninitialised recorder gets one 200 ms pause and then a single startRecording
			// attempt; a lasting failure lands in the catch below.
			if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			try {
				recorder.startRecording();
			} catch (IllegalStateException e) {
				// still not initialised: give the recorder back so that a later start can retry
				recorder.release();
				recorder = null;
				recording = false;
				return;
			}
		}
		thread = new Thread(new Runnable() {
			@Override
			public void run() 
			{
				byte[] buffer = new byte[4096]; // must be even

				short data;
				int bytesRead = 0;
				// Each read's byte count is subtracted and the whole read is dropped until this
				// reaches zero or below; with full 4096-byte reads that is seven reads.
				int skip = 26460; // initial bytes to discard

				while (recording) 
				{
					bytesRead = recorder.read(buffer, 0, buffer.length);
					if (skip > 0) {
						skip -= bytesRead;
						continue;
					}

					if (bytesRead > 0)
					{
						if (paused)
						{
							AudioInputReceiver.this.buffer.write(buffer, 0, bytesRead);
						}
						// The loop stops before bytesRead - 1, so an odd trailing byte is never
						// paired; bytes 0x34 then 0x12 give the sample 0x1234.
						for(int x = 0; x < bytesRead - 1; x+= 2)
						{
							// assume little-endian
							data = (short) ((buffer[x] & 0xff) | (buffer[x + 1] & 0xff) << 8);
							boolean demod = decoder.feed(data);
							if (demod)
							{
								sink.onFrameStart();
								
								// Collect the frame and send it off
								byte[] frame = decoder.takeFrame();
								sink.onFrame(frame);
							}
								
							if (decoder.frameDone()) {
								sink.onFrameEnd();
							}
							
						}
					}
				}
			}
		});
		thread.start();
	}

	@Override
	protected final void stop()
	{
		// Make sure only one instance calls this at a time
		synchronized (LOCK) 
		{
			// This is cleared before the join so the loop exits on its next pass, and the recorder
			// is released only after the thread has ended.
			recording = false;
			if (thread != null)
			{
				try
				{
					thread.join();
				}
				catch (InterruptedException e)
				{
					// Ignore
				}
			}
			
			if (recorder != null)
			{
				try
				{
					recorder.stop();
				}
				catch (Exception e)
				{
					// Ignore
				}
				
				recorder.release();
				recorder = null;
			}
		}
	}
}
