package com.bbpos.emvswipe;

/**
 * The frame checksum: the low byte of the sum of its bytes.
 */
final class Checksum {
  static int compute(byte[] data) {
    int sum = 0;
    // The mask makes each byte count as 0 to 255; empty input gives 0.
    for (byte b : data)
      sum += b & 0xff;
    return sum & 0xff;
  }
}
