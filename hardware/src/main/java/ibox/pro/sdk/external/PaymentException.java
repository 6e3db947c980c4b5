package ibox.pro.sdk.external;

/**
 * A payment that cannot start: one already runs, or its data is invalid.
 */
public class PaymentException extends Exception {
    /**
     * Fixed so serialized instances match across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    public PaymentException(String message) {
        super(message);
    }
}
