package com.bbpos.emvswipe;

import android.media.AudioTrack;

/**
 * Plays frames to the reader on its own thread (AudioPlayer$1); a response that waits for the
 * playback to end is handled after it.
 */
final class AudioPlayer {
  /** Part of the cipher's algorithm name; it holds no text here. */
  static byte[] suffix = new byte[0];

  final Object lock = new Object();
  boolean released;
  AudioTrack track;
  Object response;

  static void handleResponse(AudioPlayer player, Object response) {
    player.response = null;
    DebugLog.log("response after playback");
  }
}
