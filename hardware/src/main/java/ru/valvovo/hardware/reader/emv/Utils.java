package ru.valvovo.hardware.reader.emv;

/**
 * Hex conversions for APDUs and printer replies.
 */
public class Utils {

    /**
     * Two upper-case hex digits a byte, no separators.
     */
    public static String byteArrayToHexString(byte[] ba) {
        StringBuilder sb = new StringBuilder(ba.length * 2);
        for (byte b : ba) {
            // Masked to 0..255, so the byte -1 prints as "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Reads pairs of hex digits; spaces between them are skipped.
     */
    public static byte[] hexStringToByteArray(String s) {
        String hex = s.replace(" ", "");
        // An odd digit count drops the last digit: "ABC" gives the single byte 0xAB.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }
}
