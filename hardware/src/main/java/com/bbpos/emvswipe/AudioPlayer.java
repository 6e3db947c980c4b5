/*
 * Plays a byte array to the reader as 8-bit stereo PCM at 44100 Hz through an AudioTrack kept in
 * the shared AudioPlayer. Each Playback run replaces the previous track, writes the data, plays it
 * and then sleeps for the clip's length plus 300 ms, all while holding lock, so playbacks run one
 * after another. Once the lock is released, a SwipeResponse stored in response is passed to
 * handleResponse, which clears it.
 */
package com.bbpos.emvswipe;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays frames to the reader on its own thread (Playback); a response that waits for the
 * playback to end is handled after it.
 */
final class AudioPlayer {
  /** Part of the cipher's algorithm name; it holds no text here. */
  static byte[] suffix = new byte[0];

  /**
   * Held for the whole write, play and sleep, so a second Playback waits until the first clip has
   * finished.
   */
  final Object lock = new Object();
  boolean released;
  AudioTrack track;
  Object response;

  /**
   * The response argument is not read; the stored field is cleared and a debug line is logged.
   */
  static void handleResponse(AudioPlayer player, Object response) {
    player.response = null;
    DebugLog.log("response after playback");
  }

  static final class Playback implements Runnable {
    private AudioPlayer player;
    private final byte[] data;

    Playback(AudioPlayer player, byte[] data) {
      this.player = player;
      this.data = data;
    }

    @Override
    public final void run() {
      int sleepMillis;
      synchronized (player.lock) {
        if (!player.released) {
          if (player.track != null) {
            try {
              player.track.stop();
              player.track.release();
              player.track = null;
            } catch (Exception e) {
            }
          }

          int bufferSize = AudioTrack
              .getMinBufferSize(
                  44100,
                  AudioFormat.CHANNEL_OUT_STEREO,
                  AudioFormat.ENCODING_PCM_8BIT);

          // In MODE_STATIC the whole clip must fit in the buffer before play, hence the buffer
          // size of the larger of the platform minimum and the data length.
          player.track = new AudioTrack(
              AudioManager.STREAM_MUSIC,
              44100,
              AudioFormat.CHANNEL_OUT_STEREO,
              AudioFormat.ENCODING_PCM_8BIT,
              Math.max(bufferSize, data.length),
              AudioTrack.MODE_STATIC);

          player.track.setStereoVolume(1.0f, 1.0f);
          player.track.write(data, 0, data.length);
          player.track.play();
        } else {
          try {
            // Once released, data goes to the existing track without a new play call, and any
            // exception, including one from a null track, is swallowed.
            player.track.write(data, 0, data.length);
          } catch (Exception e) {
          }
        }
        try {
          // 8-bit stereo takes 2 bytes a frame at 44100 frames a second; for example, 88200 bytes
          // give 1000 ms.
          sleepMillis = (int) Math.ceil(1000.0
              * data.length / (44100.0 * 2.0));
          Thread.sleep(sleepMillis);
          Thread.sleep(300);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }


      // The instanceof test already rejects null.
      if (player.response != null && player.response instanceof SwipeResponse) {
        AudioPlayer.handleResponse(player, player.response);
      }
    }
  }
}
