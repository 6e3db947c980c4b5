package ibox.pro.sdk.external;

import static ibox.pro.sdk.external.RecordingPaymentListener.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bbpos.emvswipe.EmvSwipeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentServerDownTest {

    @Test
    public void aDownServerIsAConnectionErrorAndTheNextDispatchServerIsTried() throws Exception {
        PaymentServer down = new PaymentServer(PaymentClientTest.EMAIL, PaymentClientTest.PASSWORD);
        down.stop();
        System.setProperty("ibox.pro.sdk.external.dispatchServers", down.url());
        Context ctx = RuntimeEnvironment.getApplication();
        PaymentController controller = PaymentController.getInstance();
        controller.setCredentials(PaymentClientTest.EMAIL, PaymentClientTest.PASSWORD);
        controller.setReaderType(ctx, PaymentController.ReaderType.EMV_SWIPE, 0);
        RecordingPaymentListener listener = new RecordingPaymentListener();
        controller.setPaymentControllerListener(listener);
        controller.enable();
        EmvSwipeController.device().plugIn(90);
        PaymentContext payment = new PaymentContext();
        payment.setAmount(20);
        controller.startPayment(ctx, payment);
        PaymentClientTest.swipe();
        until(() -> !listener.errors.isEmpty());
        assertEquals("CONNECTION_ERROR:null", listener.errors.get(0));

        PaymentServer up = new PaymentServer(PaymentClientTest.EMAIL, PaymentClientTest.PASSWORD);
        System.setProperty("ibox.pro.sdk.external.dispatchServers", down.url() + "," + up.url());
        PaymentClientTest.swipe();
        until(() -> !listener.finished.isEmpty());
        assertTrue(up.transactions.containsKey(listener.finished.get(0).getTransactionItem().getID()));
        up.stop();
    }
}
