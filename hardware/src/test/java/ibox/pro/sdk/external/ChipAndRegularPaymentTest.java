/*
 * Checks chip payments on the EMVSwipe and WisePad readers, and regular payments, through
 * PaymentController against a payment server that records each request and keeps transactions and
 * schedules by ID. Each test gets a fresh listener and credentials in setUp and disables the
 * controller afterwards. The server is created once and shared, so what it records builds up
 * across tests. lastRequest reads the arguments of the newest request with a given name, which is
 * how the tests check what the SDK sent.
 */
package ibox.pro.sdk.external;

import static ibox.pro.sdk.external.RecordingPaymentListener.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.wisepad.WisePadController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import ibox.pro.sdk.external.entities.TransactionItem;
import ru.valvovo.hardware.BluetoothRig;
import standin.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class ChipAndRegularPaymentTest {
    private static final String PAN = "4276123456789012", DECLINED_PAN = "4000000000000002", WISEPAD = "00:11:22:33:44:CC";
    /**
     * Static so that one server serves the whole class; the dispatch property is set only once,
     * when the server is first made.
     */
    private static PaymentServer server;
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private Context ctx;
    private PaymentController controller;
    private RecordingPaymentListener listener;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new PaymentServer(PaymentClientTest.EMAIL, PaymentClientTest.PASSWORD);
            System.setProperty("ibox.pro.sdk.external.dispatchServers", server.url());
        }
        ctx = RuntimeEnvironment.getApplication();
        controller = PaymentController.getInstance();
        controller.setCredentials(PaymentClientTest.EMAIL, PaymentClientTest.PASSWORD);
        listener = new RecordingPaymentListener();
        controller.setPaymentControllerListener(listener);
    }

    @After
    public void tearDown() {
        // Disabling after each test lets the next one pick its own reader type on the shared
        // PaymentController instance.
        controller.disable();
    }

    private void emvSwipeReader() throws InterruptedException {
        controller.setReaderType(ctx, PaymentController.ReaderType.EMV_SWIPE, 0);
        controller.enable();
        EmvSwipeController.device().plugIn(90);
        until(controller::isConnected);
    }

    private void payByChip(double amount, java.util.function.BooleanSupplier insert) throws Exception {
        PaymentContext payment = new PaymentContext();
        payment.setAmount(amount);
        payment.setDescription("Chip");
        controller.startPayment(ctx, payment);
        until(insert);
    }

    private JSONObject lastRequest(String name) throws Exception {
        // Scans from the end, so among several requests with one name the latest wins; if there
        // are none, the test fails with an AssertionError.
        for (int i = server.requests.size() - 1; i >= 0; i--)
            if (server.requests.get(i).getString("Name").equals(name))
                return server.requests.get(i).getJSONObject("Args");
        throw new AssertionError("no " + name);
    }

    @Test
    public void anEmvSwipeChipPaymentIsConfirmedAndFinishes() throws Exception {
        emvSwipeReader();
        // The chip offers two applications, and the test later expects the one at index 1 to have
        // been selected.
        payByChip(250, () -> EmvSwipeController.device().insertChip(PAN, "VISA CREDIT", "MIR DEBIT"));
        until(() -> !listener.finished.isEmpty() || !listener.errors.isEmpty());
        PaymentResultContext result = listener.finished.get(0);
        TransactionItem transaction = result.getTransactionItem();
        assertEquals("Success", transaction.getStatus());
        assertEquals(TransactionItem.InputType.CHIP, transaction.getInputType());
        // Both Submit checks read the newest Payment.Submit, so once this test has sent its own,
        // an earlier test's request cannot satisfy them.
        assertEquals(3, lastRequest("Payment.Submit").getInt("InputType"));
        assertTrue(lastRequest("Payment.Submit").getString("ReaderData").startsWith("5A08" + PAN));
        // The EMV confirmation must refer to the same transaction that the listener received.
        assertEquals(transaction.getID(), lastRequest("Payment.EMVConfirm").getString("TransactionID"));
        assertEquals("8A023030", EmvSwipeController.device().onlineResult);
        assertEquals(1, EmvSwipeController.device().application);
        // The online reply given back to the reader and the EMV data in the result must agree on
        // the value under 8A.
        assertEquals("3030", result.getEmvData().get("8A"));
    }

    @Test
    public void declinedChipsEndInErrorsUntilASwipeIsAllowedOverTheChip() throws Exception {
        // The server is told to decline this card; because the server is shared, the test uses a
        // card number no other test pays with.
        server.declineCard(DECLINED_PAN);
        emvSwipeReader();
        payByChip(40, () -> EmvSwipeController.device().insertChip(DECLINED_PAN));
        until(() -> !listener.errors.isEmpty());
        assertEquals("EMV_DECLINED:null", listener.errors.get(0));
        // The declined transaction stays on the server with the status Declined.
        assertEquals("Declined", server.transactions.get(lastRequest("Payment.EMVConfirm").getString("TransactionID")).getString("Status"));
        // A new chip is inserted only once the previous payment has ended, and each such attempt
        // must add one more error.
        until(() -> !controller.isPaymentInProgress() && EmvSwipeController.device().insertChip(DECLINED_PAN));
        until(() -> listener.errors.size() > 1);
        until(() -> !controller.isPaymentInProgress() && EmvSwipeController.device().insertChip(DECLINED_PAN));
        until(() -> listener.errors.size() > 2);
        // After three declined chips a swipe is accepted, and its Submit reports that a swipe over
        // a chip was allowed.
        PaymentClientTest.swipe();
        until(() -> !listener.finished.isEmpty());
        assertEquals(1, lastRequest("Payment.Submit").getInt("AllowSwipeOverChip"));
    }

    @Test
    public void aWisePadChipPaymentFinishes() throws Exception {
        // The rig gives the pad's address a Bluetooth link, and the pad is also set as bonded so
        // the adapter lists it.
        new BluetoothRig(WISEPAD);
        BluetoothDevice pad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WISEPAD);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pad));
        WisePadController.switchOn(WISEPAD, 80);
        controller.setReaderType(ctx, PaymentController.ReaderType.WISEPAD, 0);
        controller.enable();
        until(controller::isConnected);
        // device() can be null until the pad is connected, so the insert is retried until the pad
        // exists and takes the chip.
        payByChip(75.5, () -> WisePadController.device() != null && WisePadController.device().insertChip(PAN));
        until(() -> !listener.finished.isEmpty() || !listener.errors.isEmpty());
        assertEquals("[]", listener.errors.toString());
        assertEquals(75.5, listener.finished.get(0).getTransactionItem().getAmount(), 0.001);
        // The amount 75.5 reaches the pad with two decimals, as 75.50.
        assertEquals("75.50", WisePadController.device().amount);
    }

    /**
     * Every schedule is for 500 with the same description and receipt address; only the type and
     * start vary.
     */
    private RegularPaymentContext schedule(PaymentController.RegularRepeatType type, Date start) {
        RegularPaymentContext schedule = new RegularPaymentContext();
        schedule.setAmount(500);
        schedule.setDescription("Rent");
        schedule.setRepeatType(type);
        schedule.setStartDate(start);
        schedule.setReceiptEmail("tenant@mail.example");
        return schedule;
    }

    @Test
    public void aWeeklyScheduleIsConfirmedPaidBySwipeAndSigned() throws Exception {
        emvSwipeReader();
        RegularPaymentContext weekly = schedule(PaymentController.RegularRepeatType.Weekly, day.parse("2027-01-04"));
        weekly.setDayOfWeek(Calendar.FRIDAY);
        weekly.setRepeatCount(3);
        controller.startPayment(ctx, weekly);
        until(() -> listener.steps != null);
        // Three weekly steps of 500 make 1500.
        assertEquals(1500, listener.stepsTotal, 0.001);
        // The start is a Monday, so with Friday chosen the first step falls four days later and
        // the third falls two weeks after that.
        assertEquals(day.parse("2027-01-08"), listener.steps.get(0).getKey());
        assertEquals(day.parse("2027-01-22"), listener.steps.get(2).getKey());
        PaymentClientTest.swipe();
        until(() -> !listener.finished.isEmpty() || !listener.errors.isEmpty());
        // The schedule ID from the result is the key under which the server stored the schedule,
        // and adjust with signature bytes marks it as signed.
        int id = listener.finished.get(0).getScheduleItem().getID();
        assertEquals(3, server.schedules.get(id).getJSONArray("Steps").length());
        assertTrue(controller.adjust(ctx, id, new byte[]{1, 2, 3}).isValid());
        assertTrue(server.schedules.get(id).getBoolean("HasSignature"));
    }

    @Test
    public void aWeeklyScheduleWithNoDayOfWeekEndsInAnErrorForEachCard() throws Exception {
        emvSwipeReader();
        RegularPaymentContext weekly = schedule(PaymentController.RegularRepeatType.Weekly, day.parse("2027-01-04"));
        // No day of week is set here; the steps still come back, but each card then ends in the
        // same server error.
        weekly.setRepeatCount(3);
        controller.startPayment(ctx, weekly);
        until(() -> listener.steps != null);
        PaymentClientTest.swipe();
        until(() -> !listener.errors.isEmpty());
        assertEquals("SERVER_ERROR:invalid schedule;DayOfWeek must be 1 to 7;", listener.errors.get(0));
        PaymentClientTest.swipe();
        until(() -> listener.errors.size() > 1);
        assertEquals(listener.errors.get(0), listener.errors.get(1));
    }

    @Test
    public void scheduleArgumentsFollowTheRepeatType() throws Exception {
        emvSwipeReader();
        // With confirmSchedule off, the test stops at the steps and reads the request arguments.
        listener.confirmSchedule = false;
        RegularPaymentContext monthly = schedule(PaymentController.RegularRepeatType.Monthly, day.parse("2027-01-10"));
        monthly.setDay(5);
        monthly.setEndType(PaymentController.RegularEndType.AT_DAY);
        monthly.setEndDate(day.parse("2027-04-30"));
        controller.startPayment(ctx, monthly);
        until(() -> listener.steps != null);
        // Day 5, from a start on the 10th of the first month to an end on the 30th of the fourth,
        // gives the 5th of the second, third and fourth months: three steps.
        assertEquals(3, listener.steps.size());
        assertEquals(day.parse("2027-02-05"), listener.steps.get(0).getKey());
        JSONObject args = lastRequest("ScheduleStep.Get");
        assertEquals(5, args.getInt("Day"));
        // A monthly schedule sends Day but no DayOfWeek, and sends its end date as text.
        assertFalse(args.has("DayOfWeek"));
        assertEquals("2027-04-30", args.getString("End"));

        // Cleared so that the next wait sees only the reply to the second schedule.
        listener.steps = null;
        RegularPaymentContext dates = schedule(PaymentController.RegularRepeatType.ArbitraryDates, null);
        dates.setArbitraryDays(Arrays.asList(day.parse("2027-03-01"), day.parse("2027-05-01")));
        controller.startPayment(ctx, dates);
        until(() -> listener.steps != null);
        assertEquals(2, listener.steps.size());
        // Arbitrary dates send Day as 0 and one run for each date.
        assertEquals(0, lastRequest("ScheduleStep.Get").getInt("Day"));
        assertEquals(2, lastRequest("ScheduleStep.Get").getJSONArray("Runs").length());
    }

    @Test
    public void aScheduleTheServerRefusesEndsInScheduleCreationFailed() throws Exception {
        emvSwipeReader();
        // With no start date the server refuses the schedule, and the listener hears of it first
        // as a schedule failure and then as an error with the details.
        controller.startPayment(ctx, schedule(PaymentController.RegularRepeatType.Monthly, null));
        until(() -> !listener.scheduleFailures.isEmpty());
        assertEquals("SERVER_ERROR:invalid schedule", listener.scheduleFailures.get(0));
        until(() -> !listener.errors.isEmpty());
        assertEquals("SERVER_ERROR:invalid schedule;Start is required;", listener.errors.get(0));
    }
}
