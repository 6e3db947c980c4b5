package ibox.pro.sdk.external;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A listener as an app sets it on PaymentController: it records what it hears and answers the
 * schedule confirmation and application choice with set values.
 */
public class RecordingPaymentListener implements PaymentControllerListener {
    public final List<String> errors = new CopyOnWriteArrayList<>();
    public final List<PaymentResultContext> finished = new CopyOnWriteArrayList<>();
    public volatile List<Map.Entry<Date, Double>> steps;
    public volatile double stepsTotal;
    public volatile boolean confirmSchedule = true;
    public volatile boolean retrySchedule;
    public final List<String> scheduleFailures = new CopyOnWriteArrayList<>();

    @Override
    public void onError(PaymentController.PaymentError error, String message) {
        errors.add(error + ":" + message);
    }

    @Override
    public void onReaderEvent(PaymentController.ReaderEvent event) {
    }

    @Override
    public void onFinished(PaymentResultContext result) {
        finished.add(result);
    }

    @Override
    public boolean onScheduleCreationFailed(PaymentController.PaymentError error, String message) {
        scheduleFailures.add(error + ":" + message);
        return retrySchedule;
    }

    @Override
    public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> steps, double amount) {
        this.steps = steps;
        stepsTotal = amount;
        return confirmSchedule;
    }

    @Override
    public int onSelectApplication(List<String> applications) {
        return applications.size() - 1;
    }

    @Override
    public boolean onCancellationTimeout() {
        return false;
    }

    /** Runs the main looper, where the listener is called, until the condition holds. */
    public static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
