package com.bbpos.emvswipe;

/**
 * How the audio decoders find the end of a frame: by silence or by its length.
 */
final class AudioDecoder {
  enum SignalMode {
    SILENCE,
    LENGTH
  }
}
