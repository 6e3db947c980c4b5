package standin;

/**
 * A chip card as the EMV reader stand-ins hold it: its number, the applications it offers, the
 * TLV data it gives for online processing, and whether an issuer's answer approves it.
 */
public final class ChipCard {
    public final String pan;
    public final String[] applications;

    public ChipCard(String pan, String... applications) {
        this.pan = pan;
        this.applications = applications.length == 0 ? new String[]{"VISA CREDIT"} : applications;
    }

    /** Tags 5A (number), 9F02 (amount in minor units, 12 digits) and 5F2A (currency code). */
    public String tlv(String amount, String currency) {
        String minor = String.format("%012d", Long.parseLong(amount.replace(".", "")));
        return String.format("5A%02X%s9F0206%s5F2A02%04d", pan.length() / 2, pan, minor, Integer.parseInt(currency));
    }

    /** An answer approves when its authorisation response code (tag 8A) is "00". */
    public static boolean approves(String onlineAnswer) {
        return onlineAnswer != null && onlineAnswer.contains("8A023030");
    }

    /** The batch data a reader returns: the card's TLV data and the issuer's answer, if any. */
    public String batch(String amount, String currency, String onlineAnswer) {
        return tlv(amount, currency) + (onlineAnswer == null ? "" : onlineAnswer);
    }

    /** Whether a reader takes this amount text: digits, with an optional dot and decimals. */
    public static boolean isAmount(String amount) {
        return amount.matches("\\d+(\\.\\d+)?");
    }

    /** Reading the chip takes the reader a moment before it asks for the amount. */
    public static void read() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
