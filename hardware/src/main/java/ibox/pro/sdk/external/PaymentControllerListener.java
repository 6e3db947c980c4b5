package ibox.pro.sdk.external;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What an app hears from PaymentController, on the main thread.
 */
public interface PaymentControllerListener {
    /**
     * A failure, with its kind and a message.
     */
    void onError(PaymentController.PaymentError error, String message);

    /**
     * A change reported by the card reader.
     */
    void onReaderEvent(PaymentController.ReaderEvent event);

    /**
     * The outcome of a finished payment, including whether a signature is needed.
     */
    void onFinished(PaymentResultContext result);

    /**
     * True to try the schedule again with a new card.
     */
    boolean onScheduleCreationFailed(PaymentController.PaymentError error, String message);

    /**
     * The payments the schedule will make and their total; true to go on.
     */
    boolean onConfirmSchedule(List<Map.Entry<Date, Double>> steps, double amount);

    /**
     * The index of the chosen card application.
     */
    int onSelectApplication(List<String> applications);

    /**
     * True to keep waiting for a card to cancel a payment with.
     */
    boolean onCancellationTimeout();
}
