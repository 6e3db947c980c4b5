/*
 * Plays each frame as audio on its own thread. The frame is encoded into an 8-bit stereo wave and
 * its playing time is reported to the listener. Then, holding the static LOCK, the thread sets the
 * music stream volume, stops and releases any earlier track, and plays the wave on a new static
 * track. The thread keeps LOCK while it sleeps for the playing time, so a later send waits until
 * the earlier one has played.
 */
package com.bbpos.transport;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class AudioPlaybackSender extends DataSender
{
	private boolean boosted;

	private ReaderContext context;
	
	private static final Object LOCK = new Object();
	private AudioTrack track;
	private FrameListener sink;

	protected AudioPlaybackSender(ReaderContext context, FrameListener sink)
	{
		this.context = context;
		this.sink = sink;
	}

	@Override
	protected final void send(final byte[] frame) 
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				int preambleCycles = AudioConfig.PREAMBLE_SIZE;
				int headerCycles = AudioConfig.HEADER_SIZE;
				double frequency;
				
				if(sink.fastTone)
				{
					frequency=AudioConfig.FAST_FREQUENCY;
				}
				else
				{
					frequency=3000.0;
				}
				// The fast tone scales the preamble and header cycle counts by 44100/12000,
				// rounding up; a size of 10 becomes ceil(36.75) = 37.
				if(frequency==AudioConfig.FAST_FREQUENCY)
				{
					preambleCycles = (int)Math.ceil(AudioConfig.PREAMBLE_SIZE * (44100.0/12000.0));
					headerCycles = (int)Math.ceil(AudioConfig.HEADER_SIZE * (44100.0/12000.0));
				}
				
				final byte[] wave = ToneEncoder.encode(frame, frequency, false, preambleCycles, headerCycles, AudioConfig.AMPLITUDE);
				// Milliseconds of audio at two bytes per stereo 8-bit frame, plus a 30 ms margin:
				// 88200 bytes give 1000 + 30 = 1030.
				final int time = (int) Math.ceil(1000.0 * wave.length / (44100.0*2)) + 30;
				
				sink.setPlaybackDuration(time);
				
				synchronized (LOCK)
				{
					AudioManager am = (AudioManager) context.getContext().getSystemService(Context.AUDIO_SERVICE);
					int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - AudioConfig.VOLUME_OFFSET;

					if (boosted)
					{
						// Boost adds four steps to the reduced maximum but never goes past the
						// stream's own maximum.
						maxVolume = Math.min(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), maxVolume + 4);
					}
					// Force the volume to be at whatever our max volume is
					am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

					if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != maxVolume)
					{
						context.reportError(ReaderContext.ErrorCode.VOLUME_WARNING_NOT_ACCEPTED);
					}

					if (track != null)
					{
						try
						{
							track.stop();
							track.release();
							track = null;
						}
						catch (Exception e)
						{
							// Ignore
						}
					}

					int minsize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
					// A static track needs a buffer large enough for the whole wave, and never
					// smaller than the platform minimum.
					int bufferSize = Math.max(minsize, wave.length);

					track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STATIC);
					track.setStereoVolume(1.0f, 1.0f);
					track.write(wave, 0, wave.length);
					track.play();

					try
					{
						Thread.sleep(time);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	protected final void toggleBoost()
	{
		boosted = !boosted;
	}
}
