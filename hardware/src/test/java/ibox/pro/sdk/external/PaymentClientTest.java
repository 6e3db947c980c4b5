package ibox.pro.sdk.external;

import static ibox.pro.sdk.external.RecordingPaymentListener.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.bbpos.emvswipe.EmvSwipeController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.TransactionItem;
import standin.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentClientTest {
    static final String EMAIL = "cashier@shop.example", PASSWORD = "s3cret";
    static final String KSN = "FFFF9876543210E00001", TRACK1 = "B4276123456789012^TEST/CARD^2512", TRACK2 = "4276123456789012=2512";
    private static PaymentServer server;
    private Context ctx;
    private PaymentController controller;
    private RecordingPaymentListener listener;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new PaymentServer(EMAIL, PASSWORD);
            System.setProperty("ibox.pro.sdk.external.dispatchServers", server.url());
        }
        ctx = RuntimeEnvironment.getApplication();
        controller = PaymentController.getInstance();
        controller.setCredentials(EMAIL, PASSWORD);
        controller.setReaderType(ctx, PaymentController.ReaderType.EMV_SWIPE, 0);
        listener = new RecordingPaymentListener();
        controller.setPaymentControllerListener(listener);
        controller.enable();
        EmvSwipeController.device().plugIn(90);
        until(controller::isConnected);
    }

    @After
    public void tearDown() {
        controller.disable();
    }

    /** Swipes once the reader waits, a moment after the client asked for a card, as a person would. */
    static void swipe() throws InterruptedException {
        Thread.sleep(300);
        until(() -> !PaymentController.getInstance().isPaymentInProgress()
                && EmvSwipeController.device().swipe(KSN, TRACK1, TRACK2));
    }

    private PaymentResultContext paySwiped(double amount, String description) throws Exception {
        PaymentContext payment = new PaymentContext();
        payment.setAmount(amount);
        payment.setDescription(description);
        payment.setImage(new byte[]{1, 2, 3});
        controller.startPayment(ctx, payment);
        swipe();
        until(() -> !listener.finished.isEmpty() || !listener.errors.isEmpty());
        assertEquals("[]", listener.errors.toString());
        return listener.finished.remove(0);
    }

    @Test
    public void aSwipePaymentFinishesWithTheServersTransaction() throws Exception {
        PaymentResultContext result = paySwiped(150.50, "Tea");
        TransactionItem transaction = result.getTransactionItem();
        JSONObject kept = server.transactions.get(transaction.getID());
        assertEquals(150.50, transaction.getAmount(), 0.001);
        assertEquals("Tea", transaction.getDescription());
        assertEquals(TransactionItem.InputType.SWIPE, transaction.getInputType());
        assertEquals("427612******9012", transaction.getCard().getPanMasked());
        assertEquals(150.50, kept.getDouble("Amount"), 0.001);
        assertTrue(kept.getBoolean("HasPhoto"));
        assertTrue(result.isRequiresSignature());
        assertEquals("STAND-IN 1", result.getTerminalName());
        JSONObject submit = server.requests.get(server.requests.size() - 1).getJSONObject("Args");
        assertEquals(KSN + TRACK2 + ";" + TRACK1, submit.getString("ReaderData"));
        assertEquals(2, submit.getInt("InputType"));
    }

    @Test
    public void historyAndTransactionByIdGiveWhatTheServerHolds() throws Exception {
        String id = server.addCashPayment(99.90, "Cake");
        APIGetHistoryResult history = controller.getHistory(ctx, 1);
        assertTrue(history.isValid());
        assertEquals(id, history.getTransactions().get(0).getID());
        APIGetHistoryResult one = controller.getTransactionByID(ctx, id);
        assertEquals(1, one.getTransactions().size());
        assertEquals("Cake", one.getTransactions().get(0).getDescription());
        assertEquals(0, controller.getTransactionByID(ctx, "no-such").getTransactions().size());
    }

    @Test
    public void adjustAttachesTheReceiptAndSignature() throws Exception {
        String id = server.addCashPayment(10, "Juice");
        APIResult result = controller.adjust(ctx, id, "+79990000000", "buyer@mail.example", new byte[]{9, 8, 7, 6});
        assertTrue(result.isValid());
        JSONObject kept = server.transactions.get(id);
        assertTrue(kept.getBoolean("HasSignature"));
        assertEquals("buyer@mail.example", kept.getString("ReceiptEmail"));
        assertFalse(controller.adjust(ctx, "no-such", null, null, new byte[]{1}).isValid());
    }

    @Test
    public void aCardPaymentIsCancelledWithASecondSwipeAndItsReceiptSigned() throws Exception {
        String original = paySwiped(300, "Coat").getTransactionItem().getID();
        controller.reversePayment(ctx, original, PaymentController.ReverseAction.CANCEL);
        swipe();
        until(() -> !listener.finished.isEmpty() || !listener.errors.isEmpty());
        TransactionItem reversal = listener.finished.get(0).getTransactionItem();
        assertEquals("Cancel", reversal.getOperation());
        assertEquals(original, server.transactions.get(reversal.getID()).getString("ParentID"));
        assertFalse(server.transactions.get(original).getBoolean("CanCancel"));
        assertTrue(controller.adjustReverse(ctx, reversal.getID(), null, "buyer@mail.example", new byte[]{5}).isValid());
        assertTrue(server.transactions.get(reversal.getID()).getBoolean("HasSignature"));
    }

    @Test
    public void aReversalWithAChipInsteadOfASwipeIsRefused() throws Exception {
        String original = paySwiped(300, "Coat").getTransactionItem().getID();
        int kept = server.transactions.size();
        controller.reversePayment(ctx, original, PaymentController.ReverseAction.CANCEL);
        Thread.sleep(300);
        until(() -> EmvSwipeController.device().insertChip("4276123456789012"));
        until(() -> listener.errors.stream().anyMatch(e -> e.startsWith("SERVER_ERROR")));
        assertTrue(listener.errors.contains("SERVER_ERROR:invalid reversal"));
        assertEquals(kept, server.transactions.size());
    }

    @Test
    public void aCashPaymentIsReturnedWithoutACard() throws Exception {
        String original = server.addCashPayment(45, "Book");
        controller.reversePayment(ctx, original, PaymentController.ReverseAction.RETURN);
        until(() -> !listener.finished.isEmpty() || !listener.errors.isEmpty());
        PaymentResultContext result = listener.finished.get(0);
        assertEquals("Return", result.getTransactionItem().getOperation());
        assertEquals(TransactionItem.InputType.CASH, result.getTransactionItem().getInputType());
        assertFalse(result.isRequiresSignature());
    }

    @Test
    public void aWrongPasswordEndsInAServerError() throws Exception {
        controller.setCredentials(EMAIL, "wrong");
        PaymentContext payment = new PaymentContext();
        payment.setAmount(10);
        controller.startPayment(ctx, payment);
        swipe();
        until(() -> !listener.errors.isEmpty());
        assertEquals("SERVER_ERROR:wrong login or signature", listener.errors.get(0));
        assertTrue(listener.finished.isEmpty());
    }

    @Test
    public void repliesAreValidOnlyWithErrorCodeZero() throws Exception {
        assertTrue(new APIResult(new JSONObject("{\"Result\":{\"Error\":{\"Code\":0}}}")).isValid());
        assertFalse(new APIResult(new JSONObject("{\"Result\":{\"Error\":{\"Code\":5}}}")).isValid());
        assertFalse(new APIResult(new JSONObject("{\"Result\":{}}")).isValid());
    }

    @Test
    public void transactionItemsReadTheServersFields() throws Exception {
        TransactionItem item = new TransactionItem(new JSONObject("{\"ID\":\"7\",\"Date\":\"2026-03-04T05:06:07\","
                + "\"Amount\":12.5,\"InputType\":3,\"Card\":{\"PANMasked\":\"4000**1111\"}}"));
        Calendar date = Calendar.getInstance();
        date.setTime(item.getDate());
        assertEquals(2026, date.get(Calendar.YEAR));
        assertEquals(5, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(TransactionItem.InputType.CHIP, item.getInputType());
        assertEquals("4000**1111", item.getCard().getPanMasked());
        assertNull(new TransactionItem(new JSONObject("{\"InputType\":7}")).getInputType());
    }

    @Test
    public void aStateSavedBeforeCredentialsOrAReaderIsRestored() {
        Bundle saved = new Bundle();
        PaymentController.getInstance().onSaveInstanceState(saved);
        controller.onCreate(ctx, saved);
        controller.onCreate(ctx, new Bundle());
    }

    @Test
    public void resultContextsSurviveABundle() throws Exception {
        PaymentResultContext result = new PaymentResultContext();
        result.setTransactionItem(new TransactionItem(new JSONObject("{\"ID\":\"42\",\"Amount\":3}")));
        result.setTerminalName("T");
        Bundle bundle = new Bundle();
        bundle.putSerializable("r", result);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle copy = parcel.readBundle(getClass().getClassLoader());
        PaymentResultContext back = (PaymentResultContext) copy.getSerializable("r");
        assertEquals("42", back.getTransactionItem().getID());
        assertEquals("T", back.getTerminalName());
    }
}
