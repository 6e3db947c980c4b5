/*
 * Assembles bits, pushed one at a time through pushBit, into bytes in a 2048-byte buffer, most
 * significant bit first, and hands finished frames over through a pair of swapped buffers. A
 * caller drives setState between IDLE, PREAMBLE and DATA, and entering PREAMBLE clears the frame
 * bookkeeping. In SILENCE mode a frame ends when the state goes from DATA to IDLE, and its length
 * is the number of whole bytes received. In LENGTH mode pushBit ends the frame itself once
 * byteIndex passes 4 and reaches dataOffset + expectedLength. A finished frame waits in idleBuffer
 * with frameReady set until getFrame copies it out, and the timing fields are fixed fractions of
 * samplesPerBit for the caller to compare against.
 */
package com.bbpos.emvswipe;

final class AudioDecoder {
  private int sampleRate;
  private int baudRate;
  private double samplesPerBit;
  private AudioDecoder.SignalMode signalMode;

  protected final static byte[] preambleBytes = new byte[]{(byte) 0xB7, (byte) 0x41, (byte) 0xB0, (byte) 0x44};
  /**
   * frameLength is the byte count getFrame copies; in LENGTH mode it is dataOffset +
   * expectedLength, and both of those are cleared on entering PREAMBLE.
   */
  private int dataOffset = 0, frameLength = 0, expectedLength = 0;

  /**
   * Sample counts derived from samplesPerBit by computeThresholds; they are recomputed only in the
   * constructor.
   */
  private double quarterBitTime, fortyPercentBitTime, sixtyPercentBitTime, threeQuarterBitTime, oneAndQuarterBitTime, oneAndThreeQuarterBitTime, twoAndQuarterBitTime, sixBitTime;

  /**
   * In LENGTH mode a null array turns off all length handling; otherwise only its length is read,
   * as a loop count.
   */
  private TripleDesCipher[] patterns;
  private State state = State.IDLE;
  private byte[] bufferA = new byte[2048];
  private byte[] bufferB = new byte[2048];
  /**
   * Bits are written into activeBuffer, and a finished frame moves to idleBuffer by swapping the
   * two references, never by copying.
   */
  private byte[] activeBuffer = bufferA;
  private byte[] idleBuffer = null;
  private int byteIndex = 0;
  /**
   * Marks the bit of the current byte that the next pushBit writes, from 0x80 down to 0x01.
   */
  private byte bitMask = (byte) 0x80;
  /**
   * While set, a further finished frame is not swapped out, so the frame in idleBuffer stays until
   * getFrame clears this flag.
   */
  private boolean frameReady = false;

  final State getState() {
    return state;
  }

  final AudioDecoder.SignalMode getSignalMode() {
    return signalMode;
  }

  final double getSamplesPerBit() {
    return samplesPerBit;
  }

  final boolean isFrameReady() {
    return frameReady;
  }

  final int getBaudRate() {
    return baudRate;
  }

  final double getQuarterBitTime() {
    return quarterBitTime;
  }

  final double getFortyPercentBitTime() {
    return fortyPercentBitTime;
  }

  final double getSixtyPercentBitTime() {
    return sixtyPercentBitTime;
  }

  final double getThreeQuarterBitTime() {
    return threeQuarterBitTime;
  }

  final double getOneAndQuarterBitTime() {
    return oneAndQuarterBitTime;
  }

  final double getOneAndThreeQuarterBitTime() {
    return oneAndThreeQuarterBitTime;
  }

  final double getTwoAndQuarterBitTime() {
    return twoAndQuarterBitTime;
  }

  final double getSixBitTime() {
    return sixBitTime;
  }

  public AudioDecoder(AudioDecoder.SignalMode signalMode, int baudRate, int sampleRate,
      TripleDesCipher[] patterns) {
    this.patterns = patterns;
    this.signalMode = signalMode;
    // Any sampleRate other than 16000 is replaced by 44100; for example, baudRate 1470 gives 44100
    // / 1470 = 30 samples a bit, and 16000 with baudRate 1000 gives 16.
    this.sampleRate = 44100;
    this.baudRate = baudRate;
    // The division is in double, so a baudRate of 0 gives Infinity rather than an exception.
    this.samplesPerBit = (double) this.sampleRate / this.baudRate;

    computeThresholds();

    if (sampleRate == 16000) {
      this.sampleRate = sampleRate;
      this.samplesPerBit = (double) this.sampleRate / this.baudRate;

      computeThresholds();
    }

    // Starts in IDLE with empty buffers and no idleBuffer.
    reset();
  }

  private void computeThresholds() {
    // With samplesPerBit 30 these come out as 7.5, 12, 18, 22.5, 37.5, 52.5, 67.5 and 180 samples.
    quarterBitTime = 0.25 * samplesPerBit;
    fortyPercentBitTime = 0.4 * samplesPerBit;
    sixtyPercentBitTime = 0.6 * samplesPerBit;
    threeQuarterBitTime = 0.75 * samplesPerBit;
    oneAndQuarterBitTime = 1.25 * samplesPerBit;
    oneAndThreeQuarterBitTime = 1.75 * samplesPerBit;
    twoAndQuarterBitTime = 2.25 * samplesPerBit;
    sixBitTime = 6 * samplesPerBit;

  }

  /**
   * Allocates new arrays, so no byte of an earlier frame stays behind; idleBuffer is null until
   * the next frame completes.
   */
  final void reset() {
    state = State.IDLE;
    bufferA = new byte[2048];
    bufferB = new byte[2048];
    activeBuffer = bufferA;
    idleBuffer = null;
    byteIndex = 0;
    frameLength = 0;
    bitMask = (byte) 0x80;
    frameReady = false;
    expectedLength = 0;
    dataOffset = 0;
  }

  /**
   * A bit value other than 0 or 1 leaves the current bit as it was but still moves the mask on.
   */
  final void pushBit(byte bit) {
    if (bit == 0)
      activeBuffer[byteIndex] &= ~bitMask;
    else if (bit == 1)
      activeBuffer[byteIndex] |= bitMask;

    // bitMask is a signed byte: 0x80 is -128, and >>= sign-extends it to 0xC0, so the & 0x7f is
    // what leaves 0x40; after 0x01 the mask becomes 0 and the byte is complete.
    bitMask >>= 1;
    bitMask &= 0x7f;

    if (byteIndex < 2) {
      if (byteIndex != 0) {
        if (byteIndex == 1) {
          if (activeBuffer[1] == preambleBytes[1]) {
          }
        }
      }
    }
    if (bitMask == 0) {
      bitMask = (byte) 0x80;
      // byteIndex stops at the last slot, so bits past 2048 bytes keep overwriting byte 2047
      // instead of running off the array.
      if (byteIndex < 2047)
        byteIndex++;

      // Determine data length for length mode
      if (signalMode != AudioDecoder.SignalMode.SILENCE && signalMode == AudioDecoder.SignalMode.LENGTH) {
        if (patterns != null) {
          // The first byte of the frame, as 0 to 255.
          int ch = activeBuffer[0] & 0xFF;
          // After the first byte: if patterns is non-empty and the byte is 0x00, dataOffset
          // becomes 0; otherwise the state is set to IDLE, which restarts at byte 0 unless the
          // state was already IDLE.
          if (byteIndex == 1) {
            Boolean b = false;
            for (int i = 0; i < patterns.length; i++) {
              if (ch == 0x00) {
                dataOffset = 0;
                b = true;
                break;
              }
            }
            if(!b)
              setState(State.IDLE);
          } else if (byteIndex == 4) {
            for (int i = 0; i < patterns.length; i++) {
              if (ch == 0x00) {
                expectedLength = 0x00 << 8;
                break;
              }
            }
          } else if (byteIndex > 4 && byteIndex >= (dataOffset + expectedLength)) {
            setState(State.IDLE);
            if (!frameReady) {
              // The filled buffer becomes idleBuffer for getFrame, and reception goes on in the
              // other one.
              if (activeBuffer == bufferA) {
                activeBuffer = bufferB;
                idleBuffer = bufferA;
              } else {
                activeBuffer = bufferA;
                idleBuffer = bufferB;
              }

              frameReady = true;
              byteIndex = 0;
              bitMask = (byte) 0x80;

              // The length comes from the two header values, not from byteIndex, which was just
              // reset.
              frameLength = dataOffset + expectedLength;
            }
          }
        }
      }
    }
  }

  final void setState(State toState) {
    State fromState = state;
    // When the state is already toState, nothing is reset, so repeated IDLE calls keep byteIndex
    // and bitMask.
    if (toState != state) {
      state = toState;

      if (state == State.IDLE) {
        if (signalMode == AudioDecoder.SignalMode.SILENCE) {
          // Only a frame that reached DATA is handed over, and only while no earlier frame is
          // waiting; frameLength counts whole bytes, so 83 bits give frameLength 10 and the 3
          // trailing bits are dropped.
          if (fromState == State.DATA && !frameReady) {

            if (activeBuffer == bufferA) {
              activeBuffer = bufferB;
              idleBuffer = bufferA;
            } else {
              activeBuffer = bufferA;
              idleBuffer = bufferB;
            }

            frameReady = true;
            frameLength = byteIndex;
            byteIndex = 0;
            bitMask = (byte) 0x80;
          }
        } else if (signalMode == AudioDecoder.SignalMode.LENGTH) {

        }
        // Every entry into IDLE restarts reception at the first bit of byte 0.
        byteIndex = 0;
        bitMask = (byte) 0x80;
      } else if (state == State.PREAMBLE) {
        // Clearing frameReady means a frame not yet taken is no longer reported, and the next
        // finished frame swaps over it.
        frameReady = false;
        expectedLength = 0;
        dataOffset = 0;
        byteIndex = 0;
        bitMask = (byte) 0x80;
        if (fromState == State.IDLE) {
        } else if (fromState == State.PREAMBLE) {
        }
      } else if (state == State.DATA) {
        if (fromState == State.IDLE) {
        } else if(fromState == State.PREAMBLE) {
        }
      }
    }

    if (fromState != state) {
      if (fromState == State.IDLE && state == State.PREAMBLE) {
      } else if (fromState == State.PREAMBLE && state == State.DATA) {
      } else if (fromState == State.DATA && state == State.IDLE) {
      } else if (fromState == State.PREAMBLE && state != State.DATA) {
        if (state == State.IDLE) {
        }
      }
    }
  }

  /**
   * Call only after isFrameReady returns true: before the first frame idleBuffer is null, and
   * System.arraycopy then throws NullPointerException.
   */
  final byte[] getFrame() {
    byte[] frame = new byte[frameLength];
    System.arraycopy(idleBuffer, 0, frame, 0, frameLength);
    frameReady = false;

    return frame;
  }

  /**
   * pushBit only ever moves the state to IDLE; every other transition comes from a caller of
   * setState.
   */
  static enum State {
    IDLE, PREAMBLE, DATA
  }

  /**
   * How the audio decoders find the end of a frame: by silence or by its length.
   */
  enum SignalMode {
    SILENCE,
    LENGTH
  }

}
