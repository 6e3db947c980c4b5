package ru.valvovo.hardware.printer;

/**
 * Text helpers shared by the printer adapters.
 */
public class Utils {

    /**
     * Cuts a string into pieces of at most maxLen characters; an empty string gives no pieces.
     */
    public static String[] SplitString(String s, int maxLen) {
        // This is ceiling division. For example, 81 characters with maxLen 40 give (81 + 39) / 40
        // = 3 pieces, the last holding 1 character. maxLen must be positive.
        int count = (s.length() + maxLen - 1) / maxLen;
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = s.substring(i * maxLen, Math.min(s.length(), (i + 1) * maxLen));
        }
        return result;
    }
}
