/*
 * Turns a command, sub-command and optional payload into the encoded byte stream sent to the
 * reader. buildFrame and buildShortFrame lay out zero padding, a 0x01 start byte, the header, any
 * payload and a checksum, then encodeBits replaces every bit with a 28-byte pattern. The padding
 * and bit patterns are built once in the static initializer, with padding lengths chosen from the
 * device model. controller must be set before either builder runs, because both report the
 * outgoing bytes through it.
 */
package com.bbpos.emvswipe;

import android.os.Build;

import java.io.ByteArrayOutputStream;

final class FrameBuilder {
  /**
   * Shared by both frame builders for debug output; while it is null, buildFrame and
   * buildShortFrame throw NullPointerException.
   */
  static protected EmvSwipeController controller;
  static protected final byte[] signature = {(byte) 0xCD,
      (byte) 0xD1, (byte) 0xCD, (byte) 0x1F};

  /**
   * Zero bytes placed before and after every frame; their lengths come from the model table in the
   * static initializer.
   */
  private final static byte[] leadingZeros;
  private final static byte[] trailingZeros;
  /**
   * Each pattern is 28 bytes: a one is 14 bytes of 0x05 followed by 14 of 0xfa, and a zero is the
   * same halves in reverse order.
   */
  private static byte[] oneBitPattern;
  private static byte[] zeroBitPattern;

  static {
    ByteArrayOutputStream bitStream = new ByteArrayOutputStream();

    // Zero padding lengths depend on the device model
    int leadingZeroBytes = 16;
    int trailingZeroBytes = 16;
    // Branches are tested in order and the first match wins. Most names must match whole, ignoring
    // case, but the later entries of the third group match any upper-cased model name containing
    // the text, so any name containing SAMSUNG that no earlier branch matched gets 25 trailing
    // bytes.
    if (Build.MODEL.equalsIgnoreCase("Q10")
        || Build.MODEL.equalsIgnoreCase("GT-I8250")
        || Build.MODEL.equalsIgnoreCase("Lenovo P700i")
        || Build.MODEL.equalsIgnoreCase("5860E")
        || Build.MODEL.equalsIgnoreCase("HYUNDAI H6")
        || Build.MODEL.equalsIgnoreCase("Lenovo A798t")
        || Build.MODEL.equalsIgnoreCase("Lenovo A690")
        || Build.MODEL.equalsIgnoreCase("TOOKY T85")
        || Build.MODEL.equalsIgnoreCase("L39H")
        || Build.MODEL.equalsIgnoreCase("C6902")
        || Build.MODEL.equalsIgnoreCase("C6903")
        || Build.MODEL.equalsIgnoreCase("C6906")
        || Build.MODEL.equalsIgnoreCase("T-Mobile G2")
        || Build.MODEL.equalsIgnoreCase("GHONG W100")
        || Build.MODEL.equalsIgnoreCase("Lenovo A65"))
      trailingZeroBytes = 50;
    else if (Build.MODEL.equalsIgnoreCase("8150")
        || Build.MODEL.equalsIgnoreCase("Lenovo K860")
        || Build.MODEL.equalsIgnoreCase("R801")
        || Build.MODEL.equalsIgnoreCase("P-07C")
        || Build.MODEL.equalsIgnoreCase("SCH-I400")
        || Build.MODEL.equalsIgnoreCase("SPH-M910"))
      trailingZeroBytes = 100;
    else if (Build.MODEL.equalsIgnoreCase("GT-N7005")
        || Build.MODEL.equalsIgnoreCase("LG-P769")
        || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")
        || Build.MODEL.equalsIgnoreCase("SPH-M830")
        || Build.MODEL.equalsIgnoreCase("SPH-M950")
        || Build.MODEL.equalsIgnoreCase("Lenovo A366t")
        || Build.MODEL.equalsIgnoreCase("Lenovo A520")
        || Build.MODEL.equalsIgnoreCase("Lenovo A500")
        || Build.MODEL.equalsIgnoreCase("MT620")
        || Build.MODEL.toUpperCase().contains("SM-N750")
        || Build.MODEL.toUpperCase().contains("SM-N9000")
        || Build.MODEL.toUpperCase().contains("SM-N9002")
        || Build.MODEL.toUpperCase().contains("SM-N9005")
        || Build.MODEL.toUpperCase().contains("SM-N9009")
        || Build.MODEL.toUpperCase().contains("GT-I9500")
        || Build.MODEL.toUpperCase().contains("GT-I9502")
        || Build.MODEL.toUpperCase().contains("GT-I9505")
        || Build.MODEL.toUpperCase().contains("GT-I9506")
        || Build.MODEL.toUpperCase().contains("GT-I9508")
        || Build.MODEL.toUpperCase().contains("SHV-E300")
        || Build.MODEL.toUpperCase().contains("SGH-I337")
        || Build.MODEL.toUpperCase().contains("SGH-I537")
        || Build.MODEL.toUpperCase().contains("SGH-M919")
        || Build.MODEL.toUpperCase().contains("SGH-N045")
        || Build.MODEL.toUpperCase().contains("SCH-R970")
        || Build.MODEL.toUpperCase().contains("SCH-I545")
        || Build.MODEL.toUpperCase().contains("SCH-I959")
        || Build.MODEL.toUpperCase().contains("SC-04E")
        || Build.MODEL.toUpperCase().contains("SPH-L720")
        || Build.MODEL.toUpperCase().contains("SAMSUNG"))
      trailingZeroBytes = 25;
    else if (Build.MODEL.equalsIgnoreCase("M9")
        || Build.MODEL.equalsIgnoreCase("R821T")
        || Build.MODEL.equalsIgnoreCase("HTC One")) {
      // Only this branch and the two below change the leading padding; every other model keeps 16.
      leadingZeroBytes = 50;
      trailingZeroBytes = 50;
    } else if (Build.MODEL.equalsIgnoreCase("SGH-T769"))
      leadingZeroBytes = 25;
    else if (Build.MODEL.equalsIgnoreCase("HTC 603e"))
      leadingZeroBytes = 50;


    for (int i = 0; i < leadingZeroBytes; i++) {
      bitStream.write((byte) 0x00);
    }
    leadingZeros = bitStream.toByteArray();

    // Reset so the trailing array does not also hold the leading zeros.
    bitStream.reset();
    for (int i = 0; i < trailingZeroBytes; i++) {
      bitStream.write((byte) 0x00);
    }
    trailingZeros = bitStream.toByteArray();

    bitStream.reset();
    for (int i = 0; i < 7; i++) {
      bitStream.write((byte) 0x05);
      bitStream.write((byte) 0x05);
    }
    for (int i = 0; i < 7; i++) {
      bitStream.write((byte) 0xfa);
      bitStream.write((byte) 0xfa);
    }
    oneBitPattern = bitStream.toByteArray();

    bitStream.reset();
    for (int i = 0; i < 7; i++) {
      bitStream.write((byte) 0xfa);
      bitStream.write((byte) 0xfa);
    }
    for (int i = 0; i < 7; i++) {
      bitStream.write((byte) 0x05);
      bitStream.write((byte) 0x05);
    }
    zeroBitPattern = bitStream.toByteArray();

    bitStream.reset();

  }

  /**
   * Expands each byte most significant bit first, since the mask 0x80 >> j tests bit 7 down to bit
   * 0. For 0x01 the first seven tests pick zeroBitPattern and the last picks oneBitPattern, so
   * every input byte becomes 8 × 28 = 224 output bytes.
   */
  private static byte[] encodeBits(byte[] bytes) {
    ByteArrayOutputStream bitStream = new ByteArrayOutputStream();
    for (int i = 0; i < bytes.length; i++) {
      byte b = bytes[i];
      for (int j = 0; j < 8; j++) {
        if ((b & (0x80 >> j)) == 0x00)
          bitStream.write(zeroBitPattern, 0, zeroBitPattern.length);
        else
          bitStream.write(oneBitPattern, 0, oneBitPattern.length);
      }
    }

    return bitStream.toByteArray();
  }

  /**
   * A null data is treated as an empty payload. The length goes out as two bytes, high first, so
   * only its low 16 bits survive; 300 bytes gives 0x01 0x2c. With the default 16 and 16 padding
   * and no data, the frame is 38 bytes before encoding, which encodeBits turns into 8512.
   */
  static protected byte[] buildFrame(byte command, byte subCommand, byte[] data) {
    ByteArrayOutputStream bitStream = new ByteArrayOutputStream();

    // Add leading zeros
    bitStream.write(leadingZeros, 0, leadingZeros.length);

    // Start bit
    bitStream.write((byte) 0x01);

    // Command
    bitStream.write(command);

    // Sub-command
    bitStream.write(subCommand);

    // Data length
    bitStream.write((byte) ((data == null ? 0 : data.length) >> 8));
    bitStream.write((byte) (data == null ? 0 : data.length));

    // Data
    if (data != null)
      bitStream.write(data, 0, data.length);

    // Generate checksum

    ByteArrayOutputStream checksumStream = new ByteArrayOutputStream();
    // The checksum covers the header and payload only, not the start byte or the padding.
    checksumStream.write(command);
    checksumStream.write(subCommand);
    checksumStream.write((byte) ((data == null ? 0 : data.length) >> 8));
    checksumStream.write((byte) (data == null ? 0 : data.length));

    if (data != null)
      checksumStream.write(data, 0, data.length);

    bitStream.write(Checksum.compute(checksumStream.toByteArray()));

    // Add trailing zeros
    bitStream.write(trailingZeros, 0, trailingZeros.length);

    // Logs the unpadded body and its checksum as hex, before bit encoding.
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    log.write(checksumStream.toByteArray(), 0, checksumStream.size());
    log.write(Checksum.compute(checksumStream.toByteArray()));
    DebugLog.log("out: " + toHexString(log.toByteArray()));
    controller.onDebug("out: " + toHexString(log.toByteArray()));

    return encodeBits(bitStream.toByteArray());
  }

  /**
   * Same layout as buildFrame, except that a fixed 0xf1 marker takes the place of the two length
   * bytes, there is no payload, and the marker is also included in the checksum.
   */
  static protected byte[] buildShortFrame(byte command, byte subCommand) {
    ByteArrayOutputStream bitStream = new ByteArrayOutputStream();

    // Add leading zeros
    bitStream.write(leadingZeros, 0, leadingZeros.length);

    // Start bit
    bitStream.write((byte) 0x01);

    // Marker
    bitStream.write((byte) 0xf1);

    // Command
    bitStream.write(command);

    // Sub-command
    bitStream.write(subCommand);

    // Generate checksum

    ByteArrayOutputStream checksumStream = new ByteArrayOutputStream();
    checksumStream.write((byte) 0xf1);
    checksumStream.write(command);
    checksumStream.write(subCommand);

    bitStream.write(Checksum.compute(checksumStream.toByteArray()));

    // Add trailing zeros
    bitStream.write(trailingZeros, 0, trailingZeros.length);

    ByteArrayOutputStream log = new ByteArrayOutputStream();
    log.write(checksumStream.toByteArray(), 0, checksumStream.size());
    log.write(Checksum.compute(checksumStream.toByteArray()));
    DebugLog.log("out: " + toHexString(log.toByteArray()));
    controller.onDebug("out: " + toHexString(log.toByteArray()));

    return encodeBits(bitStream.toByteArray());
  }

  static protected String toHexByte(byte b) {
    // Adding 0x100 forces three hex digits so that dropping the first keeps any leading zero: 0x0a
    // becomes 10a and then 0a.
    return Integer.toString((b & 0xFF) + 0x100, 16).substring(1);
  }

  static protected String toHexString(byte[] bytes) {
    // Appends the same two-digit lowercase form for every byte; an empty array gives an empty
    // string.
    String s = "";
    for (int i = 0; i < bytes.length; i++) {
      s += Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1);
    }
    return s;
  }

  static protected byte[] hexToBytes(String s) {
    // Null reads as empty. Characters are taken in pairs and a final odd character is ignored, so
    // abc yields the single byte 0xab; a pair that is not hex makes parseInt throw
    // NumberFormatException.
    s = s != null ? s : "";
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    for (int i = 0; i < s.length() - 1; i = i + 2) {
      stream.write(Integer.parseInt(s.substring(i, i + 2), 16));
    }
    return stream.toByteArray();
  }
}
