/*
 * Runs card payments, reversals and recurring schedules on Android by pairing a card reader
 * (magnetic swipe or chip) with a remote JSON API sent as multipart HTTP posts. The singleton
 * controller chooses a reader through ReaderHelper, which gets the reader callbacks. Those
 * callbacks start or wake PaymentWorker threads, and the workers call the static APIClient request
 * builders. Results and errors reach the app's PaymentControllerListener as PaymentHandler
 * messages, but schedule confirmation, application choice and cancellation-timeout questions call
 * the listener directly on the asking thread. State shared across these threads includes
 * mIsPaymentInProgress, mPaymentWorker, the current payment or reverse context, and SessionData,
 * which caches the processing server it resolves on first use. The expected call order is onCreate
 * or setCredentials and setReaderType, then enable, then startPayment or reversePayment, and
 * finally disable or onDestroy.
 */
package ibox.pro.sdk.external;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;
import ru.valvovo.hardware.reader.bbpos.EMVSwipeHandler;
import ru.valvovo.hardware.reader.wisepad.WisePadReaderHandler;

/**
 * Reader callbacks, worker threads and the app thread all read and write one instance of this
 * class, so its flags are volatile and worker hand-offs use wait/notify on dedicated lock objects.
 */
public class PaymentController {

	/**
	 * Sent as BuildNumber in the hardware block that addHardwareDataToRequest adds to every
	 * request.
	 */
	public static final String VERSIONCODE = "1.3.2";

	/**
	 * DEFAULT_CURRENCY_CODE and DEFAULT_DECIMALS_COUNT go to the reader when a chip transaction
	 * starts (startEMV). DEFAULT_CURRENCY_ID is sent as CurrencyID by the public Payment.submit
	 * overload.
	 */
	private static final String DEFAULT_CURRENCY_CODE = "643";
	private static final String DEFAULT_CURRENCY_ID = "RUB";
	private static final int DEFAULT_DECIMALS_COUNT = 2;
	/**
	 * handleError increments mEmvRetriesCount on every reported error. Once the count reaches this
	 * value, the next swipe submit adds AllowSwipeOverChip=1. For example, after three failed
	 * attempts the fourth swipe carries the flag. startPayment and handlePaymentFinish set the
	 * count back to 0.
	 */
	private static final int MAX_EMV_RETRIES = 3;
	/**
	 * Milliseconds finishEMV sleeps after a failed chip transaction, after asking for the card to
	 * be ejected and before it asks for a card to be inserted again.
	 */
	private static final int EMV_RETRY_TIMEOUT = 5000;
	/**
	 * Server error code on a reverse submit that leads to the listener's onCancellationTimeout. If
	 * the listener agrees, the reversal is retried as a RETURN instead of a CANCEL.
	 */
	private static final int CANCELLATION_TIMEOUT_ERROR = 5021;

	private static PaymentController instance;

	/**
	 * Holds the login, the password, the optional instance suffix and the processing server URL.
	 * APIClient.sendRequest fills in the server URL on first use and then reuses it.
	 */
	final private SessionData mSessionData = new SessionData();
	private ReaderHelper mReaderHelper = new ReaderHelper();
	private PaymentHandler mPaymentHandler = new PaymentHandler();
	/**
	 * The worker currently in charge. PaymentWorker.start stores it and interrupt() clears it.
	 * Reader callbacks such as onCardSwiped and onProcessOnline forward card data to it.
	 */
	private PaymentWorker mPaymentWorker;
	private PaymentContext mPaymentContext;
	private CancelPaymentContext mCancelPaymentContext;
	private Context mAppContext;
	/**
	 * Set true by running workers and cleared in their finally blocks and by interrupt(). While it
	 * is true, onCardSwiped, StartInit and most reader events are ignored.
	 */
	private volatile boolean mIsPaymentInProgress;
	private volatile int mEmvRetriesCount;
	/**
	 * Address of the bonded Bluetooth device used for WisePad readers. It is saved in the instance
	 * state bundle so onCreate can rebuild the handler without looking up the bonded list again.
	 */
	private String mBtReaderAddress;

	/**
	 * Bundle keys used by onSaveInstanceState and read back by onCreate.
	 */
	private static class SaveKey {
		private static final String EMAIL = "ibox.pro.sdk.external.PaymentController.email";
		private static final String PASSWORD = "ibox.pro.sdk.external.PaymentController.password";
		private static final String READER = "ibox.pro.sdk.external.PaymentController.reader";
		private static final String ADDRESS = "ibox.pro.sdk.external.PaymentController.address";
	}

	/**
	 * Errors cross threads as an ordinal stored in a Message bundle and are rebuilt with values(),
	 * so sender and receiver rely on the same constant order.
	 */
	public enum PaymentError {
		CONNECTION_ERROR, 
		SERVER_ERROR,
		NO_SUCH_TRANSACTION, 
		EMV_ERROR,
		EMV_TERMINATED,
		EMV_DECLINED,
		EMV_CANCEL,
		EMV_CARD_ERROR,
		EMV_CARD_BLOCKED,
		EMV_DEVICE_ERROR,
		EMV_CARD_NOT_SUPPORTED,
		EMV_ZERO_TRAN_EMV,
		EMV_NOT_ALLOWED}

	/**
	 * Reader events travel as the ordinal in Message.arg1 and are rebuilt with values() in
	 * PaymentHandler.
	 */
	public enum ReaderEvent { 
		CONNECTED, 
		DISCONNECTED, 
		START_INIT,
		INIT_SUCCESSFULLY,
		INIT_FAILED,
		EJECT_CARD_TIMEOUT,
		SWIPE_CARD,
		TRANSACTION_STARTED,
		WAITING_FOR_CARD,
		PAYMENT_CANCELED,
		EJECT_CARD}

	/**
	 * value is the numeric InputType written into Payment.Submit requests. Schedule.Submit always
	 * sends the SWIPE value.
	 */
	public enum PaymentInputType {
		SWIPE (2),
		CHIP (3);
		private int value;
		private PaymentInputType(int value) {
			this.value = value;
		}
	}

	/**
	 * value is the ReaderType string placed in submit requests. getReaderType infers the constant
	 * from the class of the current reader handler rather than storing it.
	 */
	public enum ReaderType {
		EMV_SWIPE("BBPos_uEMVSwipe"),
		WISEPAD("BBPos_WisePad");
		private String value;
		private ReaderType(String value) {
			this.value = value;
		}
	}
	
	/**
	 * getValue() is the Type string sent in ScheduleStep.Get and Schedule.Submit requests. It also
	 * decides which date fields those requests include.
	 */
	public enum RegularRepeatType {
		Never("delayedOnce"),
		Weekly("weekly"),
		Monthly("monthly"),
		Quarterly("quarterly"),
		Annual("annual"),
		ArbitraryDates("arbitraryDates");
		
		private String value;
		
		private RegularRepeatType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}
	
	/**
	 * Sent by ordinal as EndType, so the declaration order is the wire value: BY_QUANTITY is 0 and
	 * AT_DAY is 1. Reordering these constants changes the requests.
	 */
	public enum RegularEndType {
		BY_QUANTITY,
		AT_DAY;
	}
	
	/**
	 * getValue() is sent as Mode in Reverse.Submit. handleReverseResult can switch a context from
	 * CANCEL to RETURN.
	 */
	public enum ReverseAction {
		CANCEL("Cancel"),
		RETURN("Return");
		
		private String value;
		
		private ReverseAction(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}
	
	private PaymentController() {		
	}

	/**
	 * Aborts the current payment. Interrupting the worker makes any paymentLock.wait in it throw
	 * and return. Notifying mReaderHelper.lock releases a reader thread blocked in
	 * onProcessOnline, which then returns whatever processOnlineResult holds. The worker reference
	 * and the progress flag are then cleared, so the next startPayment is accepted.
	 */
	private void interrupt() {
		if (mPaymentWorker != null) {
			mPaymentWorker.interrupt();
		}
		if (mReaderHelper != null) synchronized (mReaderHelper.lock) {
			mReaderHelper.lock.notifyAll();
		}
		mPaymentWorker = null;
		mIsPaymentInProgress = false;
	}

	/**
	 * Возвращает указатель на экземпляр <b>PaymentController</b>
	 */
	public static PaymentController getInstance() {
		// Lazy creation with a second null check inside the class lock, so two threads racing here
		// get the same instance. The PaymentHandler built with it binds to the looper of the
		// thread that first creates the controller.
		if (instance == null) {
			synchronized (PaymentController.class) {
				if (instance == null) {
					instance = new PaymentController();
				}	
			}
		}
		return instance;
	}

	/**
	 * Данный метод следует вызывать из метода <b>onCreate</b> создаваемой активности. 
	 * @param context
	 * 			контекст приложения.
	 * @param savedInstanceState
	 *          объект, полученный в качестве одноименного параметра метода <b>onCreate</b>.
	 */
	public void onCreate(Context context, Bundle savedInstanceState) throws IllegalStateException {

		// Restores credentials and the reader chosen before the activity was recreated. An unknown
		// saved reader name makes ReaderType.valueOf throw IllegalArgumentException. EMV_SWIPE
		// goes through setReaderType, which throws IllegalStateException while a payment is in
		// progress. WisePad is rebuilt directly from the saved Bluetooth address.
		if (savedInstanceState != null) {
			mSessionData.setEmail(savedInstanceState.getString(SaveKey.EMAIL));
			mSessionData.setPassword(savedInstanceState.getString(SaveKey.PASSWORD));
			String readerName = savedInstanceState.getString(SaveKey.READER);
			ReaderType readerType = readerName == null ? null : ReaderType.valueOf(readerName);
			if (readerType == ReaderType.EMV_SWIPE) {
				setReaderType(context, ReaderType.EMV_SWIPE, 0);
			}
			else if (readerType == ReaderType.WISEPAD) {
				mBtReaderAddress = savedInstanceState.getString(SaveKey.ADDRESS);
				mReaderHelper.readerHandler = new WisePadReaderHandler(context, mBtReaderAddress, mReaderHelper);
			}
		}

	}

	/**
	 * Данный метод следует вызывать из метода <b>onSaveInstanceState</b> активированной ранее активности.
	 * @param outState
	 * 			объект, полученный в качестве одноименного параметра метода <b>onSaveInstanceState</b>.
	 */
	public void onSaveInstanceState (Bundle outState) {
		// Writes the values that onCreate reads back. The address key is written only for a
		// WisePad reader, and a null reader name is stored when no reader has been chosen.
		outState.putString(SaveKey.EMAIL, mSessionData.getEmail());
		outState.putString(SaveKey.PASSWORD, mSessionData.getPassword());
		String readerType = null;
		if (mReaderHelper.readerHandler instanceof EMVSwipeHandler) {
			readerType = ReaderType.EMV_SWIPE.name();
		}
		else if (mReaderHelper.readerHandler instanceof WisePadReaderHandler) {
			readerType = ReaderType.WISEPAD.name();
			outState.putString(SaveKey.ADDRESS, mBtReaderAddress);
		}
		outState.putString(SaveKey.READER, readerType);
	}

	/**
	 * Данный метод следует вызвать перед уничтожением вызвавшей его активности. 
	 */
	public void onDestroy() {
		// Stops the reader handler. It is not cleared, so enable() can start it again.
		mReaderHelper.stop();
	}

	/**
	 * Данный метод разрешает работу библиотеки.
	 */
	public void enable() {
		// Starts the selected reader with ReaderHelper as its listener. Without a prior
		// setReaderType or onCreate restore, nothing happens.
		mReaderHelper.start();
	}

	/**
	 * Данный метод отключает работу библиотеки
	 */
	public void disable() {
		// Pauses the reader first so no new callbacks start workers, then aborts any running
		// worker through interrupt().
		mReaderHelper.pause();
		interrupt();
	}

	/**
	 * Данный метод позволяет опросить текущее состояние считывателя. 
	 * @return
	 * 			Если считыватель подключен, метод возвращает <b>true</b>, иначе - <b>false</b>.
	 */
	public boolean isConnected() {
		return mReaderHelper.readerHandler == null ? false : mReaderHelper.readerHandler.isConnected();
	}

	/**
	 * Данный метод позволяет получить список устройств Bluetooth, с которыми
	 * текущее устройство уже сопряжено. Позволяет выбрать устройство, которое будет служить
	 * портом для подключения считывателя.
	 * @param context
	 * 			контекст приложения. 
	 * @return список сопряженных устройств.
	 */
	public ArrayList<BluetoothDevice> getBluetoothDevices(Context context) {
		// Copies the bonded device set into a list. setReaderType indexes into a fresh copy, so
		// the index a caller passes must come from this same iteration order.
		return new ArrayList<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
	}

	/**
	 * Данный метод устанавливает зарегистрированный пользователем экземпляр интерфейса
	 * <b>PaymentControllerListener</b> в качестве слушателя событий библиотеки.
	 * @param listener
	 * 			экземпляр интерфейса <b>PaymentControllerListener</b>, который необходимо
	 * 			установить в качетсве слушателя событий.
	 */
	public void setPaymentControllerListener(PaymentControllerListener listener) {
		mPaymentHandler.setListener(listener);
	}

	/**
	 * Данный метод предназначен для установки учтеных данных пользователя. Следует учесть, что 
	 * как учетные данные <b>не проверяются на корректность</b>, так и никакие запросы к серверу по
	 * установке связи и авторизации <b>не выполняются</b>.
	 *  
	 * @param email
	 * 			электронная почта, соответствующая учетной записи пользователя.
	 * @param password
	 * 			пароль.
	 */
	public void setCredentials(String email, String password) {
		mSessionData.setEmail(email);
		mSessionData.setPassword(password);
	}

	/**
	 * Данный метод позволяет настроить библиотеку под работу с определенным устройством считывателя. <br>
	 * Обратите внимание, попытка выбора считывателя, когда система внутри осуществляет процесс оплаты
	 * (то есть, когда она находится в интервале между вызовом методов <b>startPayment</b> и
	 * last <b>onFinished</b>), будет отклонена 
	 * @param context
	 * 			контекст приложения.
	 * @param readerType
	 * 			тип считывателя.
	 * @param selectedBtDevice
	 * 			в случае большого количества подключенных систем к устройству bluetooth данный параметр позволяет выбрать 
	 *          определенную систему. Если поддержка считывателей Bluetooth не требуется данный параметр может иметь любое
	 *          значение.
	 * @throws IllegalStateException
	 * 			если в момент вызова данного метода выполняется процесс оплаты. 
	 */
	public void setReaderType(Context context, ReaderType readerType, int selectedBtDevice) throws IllegalStateException {
		// Refused while a worker is running. The new handler is created paused and only starts
		// receiving card events after enable() or a later resume.
		if (mIsPaymentInProgress) {
			throw new IllegalStateException("payment is already in progress");
		}
		mReaderHelper.setReaderHandler(context, readerType, selectedBtDevice);
	}

	/**
	 * Данный метод позволяет узнать, какой считыватель банковских карт используется
	 * в текущий момент.
	 * @return
	 * 			тип считывателя, который выбрал пользователь.
	 */
	public ReaderType getReaderType() {
		if (mReaderHelper != null && mReaderHelper.readerHandler != null) {
			return mReaderHelper.readerHandler instanceof EMVSwipeHandler ? ReaderType.EMV_SWIPE : ReaderType.WISEPAD;
		}
		else {
			return null;
		}
	}

	/**
	 * Данный метод инициирует начало оплаты
	 * @param context
	 * 			контекст приложения. 
	 * @param paymentContext
	 * 			описание параметров оплаты.
	 * @throws PaymentException 
	 *          в случае, если настоящий метод был вызван когда предыдущий платеж еще не завершен, либо если на вход
	 *          методу был передан <b>null</b>, либо сумма платежа отрицательна.
	 */
	public void startPayment(Context context, PaymentContext paymentContext) throws PaymentException {
		// Zero is accepted as an amount and only negatives are rejected. Single payments reset the
		// pending online result, allow a chip insert to start a transaction, pass the currency
		// name on and resume the reader; the swipe or insert callback then starts the worker.
		// Regular payments start a SWIPE worker straight away, and it first asks the server for
		// the schedule steps.
		if (isPaymentInProgress()) {
			throw new PaymentException("payment is already in progress");
		}
		if (paymentContext == null || paymentContext.getAmount() < 0) {
			throw new PaymentException("invalid input data");
		}
		mPaymentWorker = null;
		mReaderHelper.pause();
		mAppContext = context;
		mPaymentContext = paymentContext;
		mCancelPaymentContext = null;
		mEmvRetriesCount = 0;
		if (!isPaymentRegular()) {
			mReaderHelper.reset();
			mReaderHelper.startEMVonInsert = true;
			mReaderHelper.setCurrencyName(paymentContext.getCurrencyName());
			mReaderHelper.resume();
		} else {
			PaymentWorker worker = new PaymentWorker(mAppContext, mPaymentContext);
			worker.setInputType(PaymentInputType.SWIPE);
			worker.start();
		}
	}
	
	/**
	 * Данный метод инициирует аннулирование или возврат транзакции
	 * @param context
	 * 			контекст приложения. 
	 * @param transactionID
	 * 			идентификатор транзакции, которую необходимо аннулировать или вернуть.
	 * @param action
	 * 			требуемое действие - аннулирование транзакции или ее возврат.
	 * @throws PaymentException 
	 *          в случае, если настоящий метод был вызван когда предыдущий платеж еще не завершен, либо если на вход
	 *          методу был передан <b>null</b>.
	 */
	public void reversePayment(Context context, String transactionID, ReverseAction action) throws PaymentException {
		// Pauses the reader and clears the payment context so isPaymentReverse() becomes true. The
		// started worker first looks the transaction up by ID, then asks for a card unless the
		// transaction was paid in cash.
		if (isPaymentInProgress()) {
			throw new PaymentException("payment is already in progress");
		}
		if (transactionID == null || action == null) {
			throw new PaymentException("invalid input data");
		}
		mPaymentWorker = null;
		mReaderHelper.pause();
		mAppContext = context;
		mPaymentContext = null;
		mCancelPaymentContext = new CancelPaymentContext(transactionID, action);
		new PaymentWorker(mAppContext, mCancelPaymentContext).start();
	}

	/**
	 * Данный метод инициирует отправку слип-чека на указанный телефон или адрес электронной почты.
	 * @param context
	 * 			контекст приложения. 
	 * @param transactionID
	 * 			идентификатор транзакции
	 * @param receiptPhone
	 * 			телефон для отправки клиенту изображения слип-чека
	 * @param receiptEmail
	 * 			электронная почта для отправки клиенту изображения слип-чека
	 * @param signature
	 * 			изображение подписи
	 * @return 
	 * 			<code>APIResult</code> if request()
	 * 			execute correct or <b>null</b> if not
	 */
	public APIResult adjust(Context context, String transactionID, String receiptPhone, String receiptEmail, byte[] signature) {
		// Runs the HTTP request on the calling thread and blocks until it completes. Any failure,
		// including an unresolved processing server, gives null. The phone and email are reordered
		// to match the APIClient signature, which takes email first.
		return APIClient.Payment.adjust(context, mSessionData, transactionID, receiptEmail, receiptPhone, signature);
	}

	/**
	 * Данный метод инициирует отправку слип-чека на указанный телефон или адрес электронной почты.
	 * @param context
	 * 			контекст приложения. 
	 * @param regularID
	 * 			идентификатор регулярного платежа.
	 * @param signature
	 * 			изображение подписи
	 * @return 
	 * 			<code>APIResult</code> if request()
	 * 			execute correct or <b>null</b> if not
	 */
	public APIResult adjust(Context context, int regularID, byte[] signature) {
		// Sends Schedule.Adjust with the schedule ID and, when present, the signature image as a
		// binary part named Sign. It blocks the calling thread and gives null on failure.
		return APIClient.Schedule.adjust(context, mSessionData, regularID, signature);
	}
	
	/**
	 * Данный метод инициирует отправку слип-чека на указанный телефон или адрес электронной почты по расторгнутой транзакции
	 * @param context
	 * 			контекст приложения. 
	 * @param transactionID
	 * 			идентификатор транзакции, на основании которой была произведена расторгнутая транзакция, по которой
	 *          нужно сформировать и отправить слип-чек.
	 * @param receiptPhone
	 * 			телефон для отправки клиенту изображения слип-чека
	 * @param receiptEmail
	 * 			электронная почта для отправки клиенту изображения слип-чека
	 * @param signature
	 * 			изображение подписи
	 * @return 
	 * 			<code>APIResult</code> if request()
	 * 			execute correct or <b>null</b> if not
	 */
	public APIResult adjustReverse(Context context, String transactionID, String receiptPhone, String receiptEmail, byte[] signature) {
		// Reverse.Adjust request for a reversed transaction. It blocks the calling thread like the
		// other adjust methods.
		return APIClient.Reverse.adjust(context, mSessionData, transactionID, receiptEmail, receiptPhone, signature);	
	}

	/**
	 * Данный метод позволяет опросить историю операций учетной записи пользователя.
	 * @param context
	 * 			контекст приложения, вызвавший метод. 
	 * @param page
	 * 			значение номера страницы.
	 * @return 
	 * 			- <code>null</code>, если запрос выполнить не удалось, иначе - результат запроса.
	 */
	public APIGetHistoryResult getHistory(Context context, int page) {
		// Report.History request for one page with no search filter. It blocks and gives null if
		// the request cannot be made.
		return APIClient.Report.getHistory(context, mSessionData, page, null);
	}


	/**
	 * Report.History filtered by transaction ID. The reverse flow uses the same lookup and accepts
	 * it only when exactly one transaction comes back.
	 */
	public APIGetHistoryResult getTransactionByID(Context context, String transactionID) {
		return APIClient.Report.getTransactionByID(context, mSessionData, transactionID);
	}

	/**
	 * Данный метод позволяет получить информацию о том, выполняется ли в настоящий момент процесс
	 * оплаты.
	 * @return
	 *          <b>true</b> если плптеж выполняется и <b>false</b> в противном случае.
	 */
	public boolean isPaymentInProgress() {
		return mIsPaymentInProgress;
	}

	/**
	 * A payment is regular only when the context is a RegularPaymentContext; reversePayment sets
	 * mPaymentContext to null, so a reversal is never regular.
	 */
	private boolean isPaymentRegular() {
		return mPaymentContext instanceof RegularPaymentContext;
	}
	
	private boolean isPaymentReverse() {
		return mCancelPaymentContext != null;
	}

	/**
	 * Every reported error, connection and server errors included, counts toward MAX_EMV_RETRIES.
	 * The error is posted, so the listener's onError runs on the handler's looper thread, not on
	 * the caller's.
	 */
	private boolean handleError(PaymentError error, String message) {
		mEmvRetriesCount++;
		final Message m = mPaymentHandler.obtainMessage(PaymentHandler.ERROR);
		Bundle bundle = new Bundle();
		bundle.putInt(PaymentHandler.ErrorOrdinal, error.ordinal());
		bundle.putString(PaymentHandler.ErrorMessage, message);
		m.setData(bundle);
		return mPaymentHandler.sendMessage(m);
	}

	/**
	 * While a payment is running, only connection changes reach the listener; other reader events
	 * are dropped so they do not interrupt the flow.
	 */
	private void handleReaderEvent(ReaderEvent event) {
		if (!isPaymentInProgress() || event == ReaderEvent.CONNECTED || event == ReaderEvent.DISCONNECTED) {
			final Message m = mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, event.ordinal(), 0);		
			mPaymentHandler.sendMessage(m);
		}
	}

	/**
	 * Resets the retry count and pauses the reader before posting, so no further card events start
	 * workers until the next startPayment or resume.
	 */
	private boolean handlePaymentFinish(PaymentResultContext result) {
		mEmvRetriesCount = 0;
		mReaderHelper.pause();
		final Message m = mPaymentHandler.obtainMessage(PaymentHandler.FINISHED);
		Bundle bundle = new Bundle();
		bundle.putSerializable(PaymentHandler.PaymentResult, result);
		m.setData(bundle);
		return mPaymentHandler.sendMessage(m);
	}

	/**
	 * When the listener returns true, a fresh SWIPE worker starts, requests the schedule steps
	 * again and asks for confirmation again. When it returns false or there is no listener, the
	 * regular payment ends with no further message.
	 */
	private void handleScheduleCreationFailed(PaymentError error, String message) {
		if (mPaymentHandler.mListener == null || 
				!mPaymentHandler.mListener.onScheduleCreationFailed(error, message)) {
		}
		else {
			PaymentWorker worker = new PaymentWorker(mAppContext, mPaymentContext);
			worker.setInputType(PaymentInputType.SWIPE);
			worker.start();
		}
	}

	/**
	 * Unlike errors and results, these listener questions run synchronously on the worker or
	 * reader thread, because the caller needs the answer. With no listener, the schedule counts as
	 * declined.
	 */
	private boolean handleConfirmSchedule(List<Entry<Date, Double>> steps, double amount) {
		return mPaymentHandler.mListener == null ? 
				false : mPaymentHandler.mListener.onConfirmSchedule(steps, amount);
	}
	
	/**
	 * With no listener, the first application (index 0) is chosen.
	 */
	private int handleSelectApplication(List<String> applications) {
		return mPaymentHandler.mListener == null ? 
				0 : mPaymentHandler.mListener.onSelectApplication(applications);
	}

	/**
	 * With no listener, a cancellation timeout is not turned into a return.
	 */
	private boolean handleCancellationTimeout() {
		return mPaymentHandler.mListener == null ? 
				false : mPaymentHandler.mListener.onCancellationTimeout();
	}
	
	/**
	 * Delivers ERROR, READER_EVENT and FINISHED messages to the listener on the looper this
	 * handler was created on, so listener callbacks for results arrive on that thread.
	 */
	private static class PaymentHandler extends Handler {
		public static final int ERROR = 1;
		public static final int READER_EVENT = 2;
		public static final int FINISHED = 3;
		public static final String ErrorOrdinal = "errorOrdinal";
		public static final String ErrorMessage = "errorMessage";
		public static final String PaymentResult = "paymentResult";
		private PaymentControllerListener mListener;
		public void setListener(PaymentControllerListener listener) {mListener = listener;}

		@Override
		public void handleMessage(Message message) {
			// Messages that arrive while no listener is set are dropped, not queued.
			if (mListener != null) {
				if (message.what == ERROR) {
					Bundle bundle = message.getData();
					PaymentError error = PaymentError.values()[bundle.getInt(ErrorOrdinal)];
					String errorMessage = bundle.getString(ErrorMessage);
					mListener.onError(error, errorMessage);
				}
				else if (message.what == READER_EVENT) {
					ReaderEvent event = ReaderEvent.values()[message.arg1];
					mListener.onReaderEvent(event);
				}
				else if (message.what == FINISHED) {
					Bundle bundle = message.getData();
					mListener.onFinished((PaymentResultContext) bundle.getSerializable(PaymentResult));
				}
			}
		}
	}

	/**
	 * Credentials plus two derived values: instance, split off the login, and processing, the
	 * server URL that APIClient.sendRequest resolves once and then reuses.
	 */
	private class SessionData implements Serializable {
		private static final long serialVersionUID = 6517507325136210952L;
		private String email, password, instance, processing;

		public void setEmail (String email) {			
			this.email = email; 
			if (email != null && email.contains(":")) {
				String[] split = email.split(":");
				this.email = split[0];
				instance = split[1];
			} else {
				instance = null;
			}
		}
		public String getEmail() {return email;}
		public void setPassword(String password) {this.password = password;}
		public String getPassword() {return password;}
		public void setProcessing(String processing) {this.processing = processing;}
		public String getProcessing() {return processing;}
		/**
		 * Requests are signed and carry a Login part only when both email and password are
		 * non-empty.
		 */
		public boolean hasAccountData() {
			return email != null && email.length() > 0 && 
			password != null && password.length() > 0;
		}
		public String getInstance() { return instance;};
	}
	
	/**
	 * State of one reversal: the ID the caller gave, the requested action, which may later switch
	 * to RETURN, and the TransactionItem found by the lookup.
	 */
	private static class CancelPaymentContext {
		
		private String transactionID;
		private ReverseAction action;
		private TransactionItem transactionToCancel;
		
		public CancelPaymentContext(String transactionID, ReverseAction action) {
			this.transactionID = transactionID;
			this.action = action;
		}
		
		public String getTransactionID() {
			return transactionID;
		}
		
		public void setAction(ReverseAction action) {
			this.action = action;
		}
		
		public ReverseAction getAction() {
			return action;
		}
		
		public void setTransactionToCancel(TransactionItem transaction) {
			transactionToCancel = transaction;
		}
		
		public TransactionItem getTransactionToCancel() {
			return transactionToCancel;
		}
	}

	/**
	 * Listener for reader callbacks and wrapper around the current IReaderHandler. Callbacks
	 * either start new PaymentWorkers or wake the one in mPaymentWorker. processOnlineResult and
	 * lock carry the server's answer back to the reader thread blocked in onProcessOnline.
	 */
	private class ReaderHelper implements ReaderListener {
		
		private IReaderHandler readerHandler;
		/**
		 * Gate for onEMVInserted. It is cleared by startEMV and by a disconnect, and set again by
		 * a connect, by startPayment and after a failed chip transaction. This stops one card
		 * insert from starting two workers.
		 */
		private boolean startEMVonInsert = true;
		/**
		 * Slot the worker fills with the server's online-processing answer before it notifies
		 * lock. reset() clears it so a stale answer is not handed to the next transaction.
		 */
		private String processOnlineResult;
		private final Object lock = new Object();

		/**
		 * Stops the previous reader before replacing it. For WisePad the index selects from the
		 * bonded device list, so an index outside that list throws. The new handler ends up
		 * paused.
		 */
		public void setReaderHandler(Context context, ReaderType readerType, int selectedBtDevice) {
			if (readerHandler != null) {
				readerHandler.Stop();
			}
			switch (readerType) {
			case EMV_SWIPE:
				readerHandler = new EMVSwipeHandler(context, this);
				break;
			case WISEPAD:
				mBtReaderAddress = getBluetoothDevices(context).get(selectedBtDevice).getAddress();
				readerHandler = new WisePadReaderHandler(context, mBtReaderAddress, this);
				break;
			}
			pause();
		}

		public void reset() {
			processOnlineResult = null;
		}

		/**
		 * Registers this helper as the listener each time, because the handler may have been built
		 * with a different listener, as in onCreate's WisePad path.
		 */
		public void start() {
			if (readerHandler != null) {
				readerHandler.SetListener(this);
				readerHandler.Start();
			}
		}

		public void stop() {
			if (readerHandler != null) {
				readerHandler.Stop();
			}
		}

		/**
		 * Reports the current connection state at once, which also sets startEMVonInsert. Chip
		 * acceptance is turned off for regular and reverse flows, because those submit only swiped
		 * data.
		 */
		public void resume() {
			if (readerHandler != null) {
				readerHandler.SetListener(this);
				onConnectionChanged(readerHandler.isConnected());
				readerHandler.setAcceptEMV(!isPaymentRegular() && !isPaymentReverse());
				readerHandler.resume();
			}
		}

		public void pause() {
			if (readerHandler != null) {
				readerHandler.pause();
			}
		}

		public void setCurrencyName(String currencyName) {
			if (readerHandler != null)
				readerHandler.setCurrencyName(currencyName);
		}

		@Override
		public void onConnectionChanged(boolean bIsConnected) {
			if (!bIsConnected) {
				interrupt();
			}
			handleReaderEvent(bIsConnected ? ReaderEvent.CONNECTED : ReaderEvent.DISCONNECTED);
			startEMVonInsert = bIsConnected;
		}

		@Override
		public void onCardSwiped(String cardData) {
			if (!isPaymentInProgress()) {
				handleReaderEvent(ReaderEvent.SWIPE_CARD);
				if (isPaymentRegular()) {
					mPaymentWorker.notifyCardSwiped(cardData);
				} else if (isPaymentReverse()) {
					mPaymentWorker.notifyCardSwiped(cardData);
				} else {
					PaymentWorker worker = new PaymentWorker(mAppContext, mPaymentContext);
					worker.setInputType(PaymentInputType.SWIPE);
					worker.setReaderData(cardData);
					worker.start();
				}
			}
		}

		@Override
		public void onEMVInserted() {
			if (readerHandler != null) {
				if (!isPaymentRegular() && !isPaymentReverse()) {
					if (readerHandler.canDetectChip() && startEMVonInsert) {
						handleReaderEvent(ReaderEvent.TRANSACTION_STARTED);
						PaymentWorker worker = new PaymentWorker(mAppContext, mPaymentContext);
						worker.setInputType(PaymentInputType.CHIP);
						worker.start();
					}
				}
				else {
					handleError(PaymentError.EMV_NOT_ALLOWED, null);
				}
			}
		}

		@Override
		public void onEMVFinished(transactionResult trResult, String batchData) {		
			if (mPaymentWorker != null) {
				mPaymentWorker.notifyEmvFinished(trResult, batchData);
			}
			else {
				PaymentWorker worker = new PaymentWorker(mAppContext, mPaymentContext);
				worker.setInputType(PaymentInputType.CHIP);
				worker.notifyEmvFinished(trResult, batchData);
			}
		}

		@Override
		public String onProcessOnline(String message) {
			mPaymentWorker.setReaderData(message);
			synchronized (mPaymentWorker.paymentLock) {
				mPaymentWorker.paymentLock.notifyAll();
			}
			synchronized (lock) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}
			return processOnlineResult;
		}

		@Override
		public void onPinEntered(String emvPin) {}

		@Override
		public void onPinPadPressed(PinPadKeyCode keyCode) {}

		@Override
		public void onBatteryStatus(int iPercent) {}

		@Override
		public void onError() {;}

		/**
		 * Reader initialisation progress is shown only when no payment is running.
		 */
		@Override
		public void StartInit() {
			if (!isPaymentInProgress()) {
				handleReaderEvent(ReaderEvent.START_INIT);
			}
		}

		@Override
		public void StopInit(boolean bIsSuccess) {
			if (!isPaymentInProgress()) {
				handleReaderEvent(bIsSuccess ? ReaderEvent.INIT_SUCCESSFULLY : ReaderEvent.INIT_FAILED);
			}
		}

		@Override
		public void onWaitingForCard() {
			if (!isPaymentInProgress()) {
				mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, ReaderEvent.WAITING_FOR_CARD.ordinal(), 0));
			}
		}

		@Override
		public void onWaitingForCardCanceled() {
			mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, ReaderEvent.PAYMENT_CANCELED.ordinal(), 0));
		}
		
		@Override
		public int onSelectApplication(List<String> applications) {
			if (applications.size() > 1) {
				return handleSelectApplication(applications);
			}
			else {
				return 0;
			}
		}

		/**
		 * Closing the insert gate first keeps onEMVInserted from starting a second worker while
		 * this transaction runs on the reader.
		 */
		public void startEMV(double amount, String currency, int decimalPoint) {
			startEMVonInsert = false;
			if (readerHandler != null) {
				readerHandler.StartEMVTransaction(amount, currency, decimalPoint);
			}
		}

		public void requestInsertCard() {
			if (readerHandler != null) {
				readerHandler.requestInsertCard();
			}
		}
	}

	/**
	 * One payment attempt on its own thread. It submits swipes, runs the two-phase chip exchange,
	 * or drives regular and reverse flows. When it needs input it blocks on paymentLock, and
	 * reader callbacks fill readerData or trResult and then notify.
	 */
	private class PaymentWorker extends Thread{
		private final Context appContext;
		private final PaymentContext paymentContext;
		private final CancelPaymentContext cancelPaymentContext;
		private String readerData;
		private PaymentInputType inputType;
		/**
		 * Monitor the worker waits on for card data, the EMV online request or the EMV result.
		 * notifyCardSwiped, notifyEmvFinished and onProcessOnline notify it.
		 */
		final private Object paymentLock = new Object();
		private PaymentResultContext paymentResultContext;
		private String emvTrID;
		/**
		 * Boxed so that null means "not yet decided". finishEMV then asks the server, and failing
		 * that the reader, whether a signature is needed.
		 */
		private Boolean requiresSignature;
		private ReaderListener.transactionResult trResult;
		private String batchData;

		public PaymentWorker(Context appContext, PaymentContext paymentContext) {
			this.appContext = appContext;
			this.paymentContext = paymentContext;
			this.cancelPaymentContext = null;
		}

		public PaymentWorker(Context appContext, CancelPaymentContext cancelPaymentContext) {
			this.appContext = appContext;
			this.cancelPaymentContext = cancelPaymentContext;
			this.paymentContext = null;
		}

		/**
		 * Copies the whole worker state so notifyEmvFinished can run finishEMV on a fresh thread;
		 * a Thread object cannot be started twice.
		 */
		private PaymentWorker(PaymentWorker prototype) {
			this.appContext = prototype.appContext;
			this.paymentContext = prototype.paymentContext;
			this.cancelPaymentContext = prototype.cancelPaymentContext;
			this.readerData = prototype.readerData;
			this.inputType = prototype.inputType;
			this.paymentResultContext = prototype.paymentResultContext;
			this.emvTrID = prototype.emvTrID;
			this.requiresSignature = prototype.requiresSignature;
			this.trResult = prototype.trResult;
			this.batchData = prototype.batchData;
		}

		public void setReaderData(String readerData) {
			this.readerData = readerData;
		}

		public void setInputType(PaymentInputType inputType) {
			this.inputType = inputType;
		}

		/**
		 * A Transaction in the reply ends the payment with FINISHED. RequireSignature defaults to
		 * true when the reply lacks it. If there is no Transaction, or it fails to parse, nothing
		 * is reported to the listener.
		 */
		private void handleSinglePaymentResult(APIResult result) {
			if (result.getJSON().has("Transaction") && !result.getJSON().isNull("Transaction")) {
				try {
					final TransactionItem transaction = new TransactionItem(result.getJSON().getJSONObject("Transaction"));
					paymentResultContext = new PaymentResultContext();
					paymentResultContext.setTransactionItem(transaction);
					if (result.getJSON().has("RequireSignature") && !result.getJSON().isNull("RequireSignature")) {
						paymentResultContext.setRequiresSignature(result.getJSON().getBoolean("RequireSignature"));
					}
					else {
						paymentResultContext.setRequiresSignature(true);
					}
					if (result.getJSON().has("TerminalName") && !result.getJSON().isNull("TerminalName")) {
						paymentResultContext.setTerminalName(result.getJSON().getString("TerminalName"));
					}
					mReaderHelper.pause();
					handlePaymentFinish(paymentResultContext);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Builds date-to-amount pairs from the server's steps and asks the listener to confirm
		 * them with the total. On confirmation, the reader resumes and this same worker waits for
		 * a card. A decline only clears the progress flag.
		 */
		private void handleRecurrentPaymentResult(APIResult result) {
			if (result instanceof APIClient.APIScheduleStepResult) {
				final APIClient.APIScheduleStepResult getStepsResult = (APIClient.APIScheduleStepResult) result;
				final ArrayList<APIClient.ScheduleStep> scheduleSteps = getStepsResult.getSteps(); 
				List<Entry<Date, Double>> steps = new ArrayList<Entry<Date,Double>>(scheduleSteps.size());
				for (int i = 0; i < scheduleSteps.size(); i++) {
					// Minimal Map.Entry for the listener. setValue maps null to 0 and returns null
					// instead of the old amount.
					class Entry implements Map.Entry<Date, Double> {
						private Date date;
						private double amount = 0;

						Entry(Date date, double amount) {
							this.date = date;
							this.amount = amount;
						}

						@Override
						public Double setValue(Double object) {
							amount = object == null ? 0 : object;
							return null;
						}

						@Override
						public Double getValue() {
							return amount;
						}

						@Override
						public Date getKey() {
							return date;
						}						
					};
					steps.add(new Entry(scheduleSteps.get(i).getDateTry(), scheduleSteps.get(i).getAmount()));
				}
				if (handleConfirmSchedule(steps, getStepsResult.getAmount())) {
					mReaderHelper.reset();
					mReaderHelper.resume();
					submitScheduleWithNextCard();
				} else {
					mIsPaymentInProgress = false;
				}
			}
		}
		
		/**
		 * Cash transactions are reversed directly. Any other type resumes the reader, asks for a
		 * card and blocks until onCardSwiped hands over track data, then submits the reversal as a
		 * swipe. An interrupt while waiting ends the flow silently.
		 */
		private void handleReverse(TransactionItem transaction) {
			cancelPaymentContext.setTransactionToCancel(transaction);
			TransactionItem.InputType inputType = transaction.getInputType();
			APIResult lastResult;
			if (inputType != TransactionItem.InputType.CASH) {
				mReaderHelper.reset();
				mReaderHelper.resume();
				mReaderHelper.requestInsertCard();
				synchronized (paymentLock) {
					try {
						paymentLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
				lastResult = APIClient.Reverse.submitSwipe(mAppContext, mSessionData, cancelPaymentContext.getTransactionToCancel().getID(), 
						getReaderType(), readerData, cancelPaymentContext.action);
			} else {
				lastResult = APIClient.Reverse.submitCash(mAppContext, mSessionData, transaction.getID(), cancelPaymentContext.action);
			}
			handleReverseResult(lastResult);
		}
		
		/**
		 * For card reversals, connection and server failures re-enter handleReverse, which asks
		 * for the card again on this same thread; cash failures only report the error. A
		 * cancellation-timeout code switches the action to RETURN and retries if the listener
		 * agrees.
		 */
		private void handleReverseResult(APIResult lastResult) {
			if (lastResult == null) {
				handleError(PaymentError.CONNECTION_ERROR, null);
				if (cancelPaymentContext.getTransactionToCancel().getInputType() != TransactionItem.InputType.CASH) {
					handleReverse(cancelPaymentContext.getTransactionToCancel());
				}
				return;
			}
			else if (!lastResult.isValid()) {
				if (lastResult.getErrorCode() == CANCELLATION_TIMEOUT_ERROR) {
					if (handleCancellationTimeout()) {
						cancelPaymentContext.setAction(ReverseAction.RETURN);
						handleReverse(cancelPaymentContext.getTransactionToCancel());
					}
				}
				else {
					handleError(PaymentError.SERVER_ERROR, lastResult.getErrorMessage());
					if (cancelPaymentContext.getTransactionToCancel().getInputType() != TransactionItem.InputType.CASH) {
						handleReverse(cancelPaymentContext.getTransactionToCancel());
					}
				}
				return;
			}
	
			if (lastResult.getJSON().has("Transaction") && !lastResult.getJSON().isNull("Transaction")) {
				try {
					final TransactionItem transaction = new TransactionItem(lastResult.getJSON().getJSONObject("Transaction"));
					PaymentResultContext result = new PaymentResultContext();
					result.setTransactionItem(transaction);
					if (lastResult.getJSON().has("RequireSignature") && !lastResult.getJSON().isNull("RequireSignature")) {
						result.setRequiresSignature(lastResult.getJSON().getBoolean("RequireSignature"));
					}
					else {
						// With no server flag, a cash reversal needs no signature and a card
						// reversal does.
						result.setRequiresSignature(transaction.getInputType() != TransactionItem.InputType.CASH);
					}
					if (lastResult.getJSON().has("TerminalName") && !lastResult.getJSON().isNull("TerminalName")) {
						result.setTerminalName(lastResult.getJSON().getString("TerminalName"));
					}
					if (cancelPaymentContext.getTransactionToCancel().getInputType() != TransactionItem.InputType.CASH) {
						mReaderHelper.pause();
					}
					handlePaymentFinish(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Asks for a card and submits the schedule with it, on this worker, which is the one the
		 * next swipe is handed to: after the schedule is confirmed, and again after a failed submit.
		 */
		private void submitScheduleWithNextCard() {
			// The progress flag is cleared first because onCardSwiped ignores swipes while a
			// payment is in progress. The swipe then wakes this worker through notifyCardSwiped,
			// and doRegularPayment sets the flag again.
			mIsPaymentInProgress = false;
			mReaderHelper.requestInsertCard();
			synchronized (paymentLock) {
				try {
					paymentLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
			doRegularPayment(readerData);
		}

		/**
		 * Sends Schedule.Submit with the swiped data and every schedule field from the regular
		 * context. On a null reply or a server error it reports the error and waits for another
		 * card.
		 */
		private void doRegularPayment(String readerData) {
			APIResult lastResult;
			mIsPaymentInProgress = true;
			try {
				final RegularPaymentContext regPaymentContext = (RegularPaymentContext) mPaymentContext;
				final APIClient.APIScheduleSubmitResult result = APIClient.Schedule.submit(
						mAppContext, mSessionData, regPaymentContext.getAmount(), 
						regPaymentContext.getDescription(), getReaderType(),
						readerData, regPaymentContext.getReceiptEmail(), 
						regPaymentContext.getReceiptPhone(), regPaymentContext.getImage(),
						regPaymentContext.getRepeatType(), regPaymentContext.getMonth(),
						regPaymentContext.getMonth(), regPaymentContext.getDay(), regPaymentContext.getHour(),
						regPaymentContext.getMinute(), regPaymentContext.getStartDate(), 
						regPaymentContext.getEndDate(), regPaymentContext.getDayOfWeek(),
						regPaymentContext.getArbitraryDays(), regPaymentContext.getRepeatCount(), 
						regPaymentContext.getEndType(),
						regPaymentContext.getPaymentProductCode(),
						regPaymentContext.getPaymentProductTextData(),
						regPaymentContext.getPaymentProductImageData());
				if (result == null) {
					handleError(PaymentError.CONNECTION_ERROR, null);
					submitScheduleWithNextCard();
					return;
				}
				if (!result.isValid()) {
					lastResult = result;
					// Joins the server message and the validation messages with semicolons. For
					// example, message "Bad" with validations "A" and "B" gives "Bad;A;B;". With
					// an empty validation list, only the message is sent.
					StringBuilder errors = new StringBuilder(lastResult.getErrorMessage());
					if (result.getValidation() != null) {
						errors.append(result.getValidation().size() > 0 ? ";" : "");
						for (APIClient.Validation validation : result.getValidation()) {
							errors.append(validation.getMessage()).append(";");
						}
					}
					handleError(PaymentError.SERVER_ERROR, errors.toString());
					submitScheduleWithNextCard();
					return;
				}
				PaymentResultContext resultContext = new PaymentResultContext();
				resultContext.setScheduleItem(result.getSchedule());
				if (result.getJSON().has("TerminalName") && !result.getJSON().isNull("TerminalName")) {
					try {
						resultContext.setTerminalName(result.getJSON().getString("TerminalName"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					// An empty terminal name stands in when the reply has none, unlike single
					// payments, which leave it unset.
					resultContext.setTerminalName("");
				}
				resultContext.setRequiresSignature(true);
				handlePaymentFinish(resultContext);
			} finally {
				mIsPaymentInProgress = false;
			}
		}

		/**
		 * Phase one of a chip payment: submits the reader's EMV request with swipe-over-chip off.
		 * It records the transaction ID for finishEMV and prepares the result context with
		 * terminal, signature flag and EMV tags. It returns the EMVOnlineProcessingResult string
		 * for the reader. The reply yields null when it lacks Transaction or that result, and a
		 * JSON failure yields null and clears emvTrID. A failed request posts an error and returns
		 * null.
		 */
		private String processEMVOnline(String request) {
			final ReaderType readerType = mReaderHelper.readerHandler instanceof EMVSwipeHandler ? ReaderType.EMV_SWIPE : ReaderType.WISEPAD;
			APIResult result = APIClient.Payment.submit(mAppContext, mSessionData, mPaymentContext.getDescription(), 
					mPaymentContext.getAmount(), readerType, request, PaymentInputType.CHIP, false, mPaymentContext.getImage(),
					mPaymentContext.getPaymentProductCode(),
					mPaymentContext.getPaymentProductTextData(),
					mPaymentContext.getPaymentProductImageData());
			if (result != null && result.isValid()) {
				try {
					if (result.getJSON().has("Transaction") && !result.getJSON().isNull("Transaction")) {
						TransactionItem transaction = new TransactionItem(result.getJSON().getJSONObject("Transaction"));
						emvTrID = transaction.getID();
						if (result.getJSON().has("EMVOnlineProcessingResult") && !result.getJSON().isNull("EMVOnlineProcessingResult")) {
							paymentResultContext = new PaymentResultContext();
							paymentResultContext.setTransactionItem(transaction);
							if (result.getJSON().has("TerminalName") && !result.getJSON().isNull("TerminalName")) {
								paymentResultContext.setTerminalName(result.getJSON().getString("TerminalName"));
							}
							if (result.getJSON().has("RequireSignature")) {
								requiresSignature = result.getJSON().getBoolean("RequireSignature");
							}
							final JSONObject emvTags = result.getJSON().has("EMVData") && !result.getJSON().isNull("EMVData") ? result.getJSON().getJSONObject("EMVData") : null;
							if (emvTags != null) {
								// Only tags with a non-empty key and a non-empty, non-null value
								// are kept; any failure while reading them drops the whole map to
								// null.
								HashMap<String, String> tags = new HashMap<String, String>();
								try {
									final Iterator<String> keys = emvTags.keys();
									while (keys.hasNext()) {										
										String key = keys.next();
										if (key != null && key.length() > 0 && !emvTags.isNull(key) && emvTags.getString(key).length() > 0) {
											tags.put(key, emvTags.getString(key));
										}										
									}
									
								} catch (Exception ex) {
									tags = null;
								}
								paymentResultContext.setEmvData(tags);								
							}
							return result.getJSON().getString("EMVOnlineProcessingResult");
						}
					}
				} catch (JSONException e) {
					emvTrID = null;
					return null;
				}
			} 
			else {
				handleError(result == null ? PaymentError.CONNECTION_ERROR : PaymentError.SERVER_ERROR, result == null ? null : result.getErrorMessage());
				return null;
			}
			return null;
		}

		/**
		 * Phase two. The confirm request is sent only if the online phase happened, that is,
		 * readerData was set. A server RequireSignature can turn the flag on but not off, and an
		 * undecided flag is settled by the reader. An approved transaction finishes. Any other
		 * result maps to a PaymentError, asks for the card to be ejected, re-arms chip insert,
		 * waits EMV_RETRY_TIMEOUT and requests the card again.
		 */
		private void finishEMV() {

			if (readerData != null) {
				APIResult result = APIClient.Payment.emvConfirm(mAppContext, mSessionData, 
						paymentResultContext == null ? emvTrID : paymentResultContext.getTransactionItem().getID(), 
								trResult, batchData);
				if (result != null && result.isValid()) {
					if (result.getJSON().has("RequireSignature") && (requiresSignature == null || !requiresSignature)) {
						try {
							requiresSignature = result.getJSON().getBoolean("RequireSignature");
						} catch (JSONException e) {;}
					}
					if (result.getJSON().has("Transaction") && !result.getJSON().isNull("Transaction")) {
						try {
							paymentResultContext.setTransactionItem(new TransactionItem(result.getJSON().getJSONObject("Transaction")));
						} catch (JSONException e) {;}
					}
				}
				if (requiresSignature == null) {
					requiresSignature = mReaderHelper.readerHandler.requestSignForEMV();
				}
				if (paymentResultContext != null) {
					paymentResultContext.setRequiresSignature(requiresSignature);
				}
			}
			if (trResult == ReaderListener.transactionResult.APPROVED) {
				handlePaymentFinish(paymentResultContext);
				mReaderHelper.reset();
			}
			else {	
				// Results are grouped by meaning; for example, DECLINED and
				// CONDITION_NOT_SATISFIED both appear as EMV_DECLINED, and results with no case
				// fall to EMV_ERROR.
				switch (trResult) {
				case ZERO_TRAN_EMV: handleError(PaymentError.EMV_ZERO_TRAN_EMV, null); break;
				case TERMINATED: handleError(PaymentError.EMV_TERMINATED, null); break;
				case DECLINED: 
				case CONDITION_NOT_SATISFIED: handleError(PaymentError.EMV_DECLINED, null); break;
				case CANCEL: handleError(PaymentError.EMV_CANCEL, null); break;
				case CAPK_FAIL: 
				case NOT_ICC:
				case MISSING_MANDATORY_DATA:
				case INVALID_ICC_DATA: 
				case NO_EMV_APPS: handleError(PaymentError.EMV_CARD_ERROR, null); break;
				case CARD_BLOCKED:
				case APPLICATION_BLOCKED: handleError(PaymentError.EMV_CARD_BLOCKED, null); break;
				case DEVICE_ERROR: handleError(PaymentError.EMV_DEVICE_ERROR, null); break;
				case CARD_NOT_SUPPORTED: handleError(PaymentError.EMV_CARD_NOT_SUPPORTED, null); break;
				case EMV_NOT_ALLOWED: handleError(PaymentError.EMV_NOT_ALLOWED, null); break;
				default: handleError(PaymentError.EMV_ERROR, null); break;
				}
				mReaderHelper.startEMVonInsert = true;
				mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, ReaderEvent.EJECT_CARD.ordinal(), 0));
				try {
					sleep(EMV_RETRY_TIMEOUT);
					mReaderHelper.requestInsertCard();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * If this worker is blocked in paymentLock.wait (State.WAITING), it is woken and continues
		 * to finishEMV. In any other state, such as not yet started or still busy in a request, a
		 * copy with the same state is started instead to finish the transaction.
		 */
		public void notifyEmvFinished(ReaderListener.transactionResult trResult, String batchData) {	
			this.trResult = trResult;
			this.batchData = batchData;
			if (getState() == State.WAITING) {
				synchronized (paymentLock) {
					paymentLock.notifyAll();
				}
			}
			else {
				new PaymentWorker(this).start();
			}
		}

		/**
		 * Track data is stored before notifying, so the woken thread reads it in
		 * submitScheduleWithNextCard or handleReverse.
		 */
		public void notifyCardSwiped(String trackData) {	
			readerData = trackData;
			synchronized (paymentLock) {
				paymentLock.notifyAll();
			}
		}

		@Override
		public synchronized void start() {
			PaymentController.this.interrupt();
			mPaymentWorker = this;
			super.start();
		}

		@Override
		public void run() {
			APIResult lastResult = null;
			mIsPaymentInProgress = true;
			try {
				final ReaderType readerType = getReaderType();			
				if (inputType == PaymentInputType.CHIP) { // EMV
					if (!isPaymentRegular()) {
						// A null trResult means the EMV result has not come yet; a copy made by
						// notifyEmvFinished already has it and skips straight to finishEMV.
						if (trResult == null) { // первый заход
							mReaderHelper.startEMV(paymentContext.getAmount(), DEFAULT_CURRENCY_CODE, DEFAULT_DECIMALS_COUNT);
							synchronized (paymentLock) {
								try {
									paymentLock.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
									return;
								}
							}									
							// readerData is set only by onProcessOnline, so null here means the
							// reader finished offline and notifyEmvFinished woke this wait. In the
							// online case, the answer goes back to the blocked reader thread, then
							// the worker waits for the final EMV result.
							if (readerData != null) {
								mReaderHelper.processOnlineResult = processEMVOnline(readerData);
								synchronized (mReaderHelper.lock) {
									mReaderHelper.lock.notifyAll();
								}
								synchronized (paymentLock) {
									try {
										paymentLock.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
										return;
									}
								}	
							}
						}
						finishEMV();				
					}
				} else {
					if (isPaymentRegular()) {
						// The step lookup does not count as a payment in progress, so reader
						// events and connection handling stay open while the listener decides.
						mIsPaymentInProgress = false;
						RegularPaymentContext regPaymentContext = (RegularPaymentContext) paymentContext;
						lastResult = APIClient.Schedule.Step.get(appContext, mSessionData, 
								regPaymentContext.getRepeatType(), regPaymentContext.getAmount(), 
								regPaymentContext.getMonth(), regPaymentContext.getMonth() ,
								regPaymentContext.getDay(), regPaymentContext.getHour(), 
								regPaymentContext.getMinute(), regPaymentContext.getStartDate(), 
								regPaymentContext.getEndDate(), regPaymentContext.getDayOfWeek(), 
								regPaymentContext.getArbitraryDays(), regPaymentContext.getRepeatCount(), 
								regPaymentContext.getEndType());				
					} else if (isPaymentReverse()) {
						mIsPaymentInProgress = false;
						lastResult = APIClient.Report.getTransactionByID(appContext, mSessionData, cancelPaymentContext.transactionID);	
					} else {
						lastResult = APIClient.Payment.submit(appContext, mSessionData, paymentContext.getDescription(), 
								paymentContext.getAmount(), readerType, readerData, inputType, mEmvRetriesCount >= MAX_EMV_RETRIES, paymentContext.getImage(),
								paymentContext.getPaymentProductCode(),
								paymentContext.getPaymentProductTextData(),
								paymentContext.getPaymentProductImageData());						
					}

					// A null reply means the network failed or the processing server could not be
					// resolved. Regular flows offer the listener a retry, reversals report a
					// missing transaction, and single payments ask for the card again.
					if (lastResult == null) {
						handleError(PaymentError.CONNECTION_ERROR, null);
						if (isPaymentRegular()) {
							mIsPaymentInProgress = false;
							handleScheduleCreationFailed(PaymentError.CONNECTION_ERROR, null);
							return;
						} else if (isPaymentReverse()) {
							mIsPaymentInProgress = false;
							handleError(PaymentError.NO_SUCH_TRANSACTION, null);
							return;
						} else {
							mReaderHelper.requestInsertCard();
							return;
						}
					}
					else if (!lastResult.isValid()) {
						StringBuilder errors = new StringBuilder(lastResult.getErrorMessage()); 
						if (isPaymentRegular()) {
							final APIClient.APIScheduleStepResult stepResult = (APIClient.APIScheduleStepResult) lastResult;
							if (stepResult.getValidation() != null) {
								errors.append(stepResult.getValidation().size() > 0 ? ";" : "");
								for (APIClient.Validation validation : stepResult.getValidation()) {
									errors.append(validation.getMessage()).append(";");
								}
							}
						}
						handleError(PaymentError.SERVER_ERROR, errors.toString());
						if (isPaymentRegular()) {
							mIsPaymentInProgress = false;
							handleScheduleCreationFailed(PaymentError.SERVER_ERROR, lastResult.getErrorMessage());
							return;
						} else if (isPaymentReverse()) {
							mIsPaymentInProgress = false;
							handleError(PaymentError.NO_SUCH_TRANSACTION, lastResult.getErrorMessage());
							return;
						} else {
							mReaderHelper.requestInsertCard();
							return;
						}
					}
					if (isPaymentRegular()) {
						handleRecurrentPaymentResult(lastResult);
					}
					else if (isPaymentReverse()){
						final APIGetHistoryResult result = (APIGetHistoryResult) lastResult;
						// A reversal goes ahead only when the ID matches exactly one transaction;
						// zero or several matches report NO_SUCH_TRANSACTION with an empty
						// message.
						if (result.getTransactions() != null && result.getTransactions().size() == 1) {
							handleReverse(result.getTransactions().get(0));
						}
						else {
							mIsPaymentInProgress = false;
							handleError(PaymentError.NO_SUCH_TRANSACTION, "");
						}
					}
					else {
						handleSinglePaymentResult(lastResult);
					}
				}
			}			
			finally {
				mIsPaymentInProgress = false;
			}
		}
	}

	/**
	 * Keeps the most accurate location fix and offers it for five minutes after it was accepted;
	 * addHardwareDataToRequest adds its coordinates to each request while it is fresh.
	 */
	@SuppressLint("unused")
	private static class LocationMngr implements LocationListener {
		/** Время "устаревания" данных о местоположении 5 минут */
		private static final int EXPIRATION_TIME = 1000 * 60 * 5;
		private static LocationMngr instance;
		private LocationManager manager;
		private Location mLocation;
		private Date mLocationUpdated;
		private LocationChangedListener mLocationChangedListener;
		interface LocationChangedListener{
			void onLocationChanged(LocationMngr.Location location);
		}

		private class Location{
			private double Latitude;
			@SuppressLint("unused")
			public void setLatitude(double Latitude) {
				this.Latitude = Latitude;
			}
			public double getLatitude() {
				return Latitude;
			}
			private double Longitude;
			@SuppressLint("unused")
			public void setLongitude(double Longitude) {
				this.Longitude = Longitude;
			}
			public double getLongitude() {
				return Longitude;
			}
			private double Accuracy;
			@SuppressLint("unused")
			public void setAccuracy(double Accuracy) {
				this.Accuracy = Accuracy;
			}
			public double getAccuracy() {
				return Accuracy;
			}

			public Location(double Latitude, double Longitude, double Accuracy) {
				this.Latitude = Latitude;
				this.Longitude = Longitude;
				this.Accuracy = Accuracy;
			}
		}
		private LocationMngr(){
			// The epoch start makes getCurrentLocation return null until the first fix arrives.
			mLocationUpdated = new Date(0);
		}

		static LocationMngr getInstance(){
			if (instance == null){
				synchronized(LocationMngr.class){
					if (instance == null){
						instance = new LocationMngr();							
					}
				}					
			}
			return instance;
		}

		@Override
		public void onLocationChanged(android.location.Location location) {
			// A later fix replaces the stored one only if its accuracy radius is smaller, and only
			// that replacement restarts the freshness clock. A fix with a larger radius is ignored
			// even though it is newer.
			if (location != null) {
				if (mLocation != null){
					if (location.getAccuracy()<mLocation.getAccuracy()){
						mLocation = new Location(location.getLatitude(), location.getLongitude(), location.getAccuracy());
						mLocationUpdated = new Date();
						if (mLocationChangedListener != null){
							mLocationChangedListener.onLocationChanged(mLocation);
						}
					}
				}else{
					mLocation = new Location(location.getLatitude(), location.getLongitude(), location.getAccuracy());
					mLocationUpdated = new Date();
					if (mLocationChangedListener != null){
						mLocationChangedListener.onLocationChanged(mLocation);
					}
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@SuppressLint("unused")
		public void setLocationDelegate(LocationChangedListener locationChangedListener){
			mLocationChangedListener = locationChangedListener;
		}

		@SuppressLint("unused")
		public void start(Context context){
			// Subscribes to every provider with no minimum time or distance. Updates are delivered
			// on the looper of the thread that calls this method.
			manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			final List<String> providers = manager.getAllProviders();
			for (String provider : providers) {
				manager.requestLocationUpdates(provider, 0, 0, this);
			}
		}

		@SuppressLint("unused")
		public void stop (){
			if (manager!=null)manager.removeUpdates(this);
		}

		public Location getCurrentLocation(){
			// Gives the stored fix when it was accepted at most 300,000 ms ago, otherwise null.
			// For example, a fix taken 6 minutes earlier is not returned.
			if ( (new Date().getTime() - mLocationUpdated.getTime()) <=  EXPIRATION_TIME ){
				return mLocation;
			}
			return null;
		}
	}

	/**
	 * Lazily builds one HTTP client shared by all request threads.
	 */
	private static class HttpClientFactory {
		private static DefaultHttpClient client;

		public synchronized static DefaultHttpClient getThreadSafeClient(int timeout) {     
			// Once built, the client is returned unchanged, so the timeout passed on later calls
			// has no effect.
			if (client != null) {
				return client;
			}
			// A default client is created only to borrow its parameters and scheme registry. These
			// are then put behind a ThreadSafeClientConnManager so several worker threads can run
			// requests at once.
			client = new DefaultHttpClient();     
			ClientConnectionManager mgr = client.getConnectionManager();     
			HttpParams params = client.getParams();     
			HttpConnectionParams.setConnectionTimeout(params, timeout);
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,     
					mgr.getSchemeRegistry()), params);     
			return client;     
		}
	}

	private static class APIClient {

		/**
		 * Date format for Start, End, Run, Runs and the DateTry value of schedule steps; for
		 * example, a start date of 5 March 2024 is sent as "2024-03-05".
		 */
		private static final SimpleDateFormat DayFormat  = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

		/**
		 * Field names of the request envelope. The multipart body carries a Request part with
		 * {"Method":[{"Name":..., "Args":{...}}], "Params":{hardware data}}, plus Login and
		 * Signature parts for signed calls and one binary part per byte array.
		 */
		private static class Consts {
			private static final String ServiceID = "CARDPORT-PRO.ACCEPT-PAYMENT";
			private static final String Request = "Request";
			private static final String Params = "Params";
			private static final String Signature = "Signature";
			private static final String Login = "Login";

			private static class Method {
				private static final String Method = "Method";
				private static final String Name = "Name";
				private static final String Args = "Args";
			}

			private static class Dispatch {
				/**
				 * A system property that, when set, replaces the dispatch servers below with its
				 * comma-separated list of URLs.
				 */
				private static final String SERVERS_SETTING = "ibox.pro.sdk.external.dispatchServers";
				/**
				 * The fallback dispatch servers, asked in order for the processing server address
				 * when the system property above is unset.
				 */
				private static final String DispatchServers[] = new String[]{
					"https://dispatch-api-pro.alpha.example/",
					"https://dispatch-api-pro.beta.example/",
					"https://dispatch-api-pro.gamma.example/"
				};

				private static class GetServer {
					private static final String Action = "Dispatch.GetServer";
					private static final String EmailHash = "EmailHash";
					private static final String ComponentType = "ComponentType";
					private static final String COMPONENT_TYPE_DEFAULT = "API_ROBOT";

					private static class Response {
						private static final String Hosts = "Hosts";
						private static final String URL = "URL";
					}
				}
			}

			private static class Payment {
				private static class Adjust {
					private static final String Action = "Payment.Adjust";
					private static final String TransactionId = "TransactionID";
					private static final String Signature = "Sign";
					private static final String Email = "ReceiptEmail";
					private static final String Phone = "ReceiptPhone";
				}

				private static class Submit {
					private static final String Action = "Payment.Submit";
					private static final String Args = "Args";
					private static final String CurrencyId = "CurrencyID";
					private static final String TransactionId = "TransactionID";
					private static final String ServiceId = "ServiceID";
					private static final String Description = "Description";
					private static final String Amount = "Amount";
					private static final String ReaderType = "ReaderType";
					private static final String ReaderData = "ReaderData";
					private static final String InputType = "InputType";
					private static final String Photo = "Photo";
					private static final String AllowSwipeOverChip = "AllowSwipeOverChip";
					private static final String Products = "Products";
					
					private static class Product {
						private static final String ProductCode = "ProductCode";
						private static final String Fields = "Fields";
						private static final String FieldCode = "FieldCode";
						private static final String TextVal = "TextVal";
						private static final String ImageBytesGuid = "ImageBytesGuid";
					}

					private static class Response {
						private static final String Transaction = "Transaction";
						private static final String RequireSignature = "RequireSignature";
						private static final String EMVOnlineProcessingResult = "EMVOnlineProcessingResult";
						private static final String EMVData = "EMVData";
						private static final String TerminalName = "TerminalName";
					}
				}

				private static class EMVSendMessage {
					private static final String Action = "Payment.EMVSendMessage";
					private static final String TransactionId = "TransactionID";
					private static final String EMVMessage = "EMVMessage";
				}
			}

			private static class Regular {
				private static class Adjust {
					private static final String Action = "Schedule.Adjust";
					private static final String ScheduleID = "ID";
				}

				private static class Submit {
					private static final String Action = "Schedule.Submit";
					private static final String ServiceId = "ServiceID";
					private static final String Amount = "Amount";
					private static final String Description = "Description";
					private static final String ReaderType = "ReaderType";
					private static final String ReaderData = "ReaderData";
					private static final String InputType = "InputType";
					private static final String Email = "ReceiptEmail";
					private static final String Phone = "ReceiptPhone";
					private static final String Photo = "Photo";
					private static final String WithSteps = "WithSteps";
					private static final String Type = "Type";
					private static final String MonthNumber = "MonthNumber";
					private static final String Month = "Month";
					private static final String DayOfWeek = "DayOfWeek";
					private static final String Day = "Day";
					private static final String Hour = "Hour";
					private static final String Minute = "Minute";
					private static final String Start = "Start";
					private static final String Run = "Run";
					private static final String End = "End";
					private static final String Runs = "Runs";
					private static final String Count = "Count";
					private static final String EndType = "EndType";
					private static final String RetryType = "RetryType";
					private static final String Products = "Products";
					
					private static class Product {
						private static final String ProductCode = "ProductCode";
						private static final String Fields = "Fields";
						private static final String FieldCode = "FieldCode";
						private static final String TextVal = "TextVal";
						private static final String ImageBytesGuid = "ImageBytesGuid";
					}
				}

				private static class Step {
					private static class Get {
						private static final String Action = "ScheduleStep.Get";
						private static final String Amount = "Amount";
						private static final String Type = "Type";
						private static final String DayOfWeek = "DayOfWeek";
						private static final String MonthNumber = "MonthNumber";
						private static final String Month = "Month";
						private static final String Day = "Day";
						private static final String Hour = "Hour";
						private static final String Minute = "Minute";
						private static final String Start = "Start";
						private static final String Run = "Run";
						private static final String End = "End";
						private static final String Runs = "Runs";
						private static final String Count = "Count";
						private static final String EndType = "EndType";
						private static final String RetryType = "RetryType";
					}
				}
			}

			private static class Report {
				private static class History {
					private static final String Action = "Report.History";
					private static final String Search = "Search";
					private static final String Page = "Page";
					private static final String ID = "ID";
				}
			}

			private static class Reverse {
				private static class Submit {
					private static final String Action = "Reverse.Submit";
					private static final String TransactionId = "TransactionID";
					private static final String ReaderType = "ReaderType";
					private static final String ReaderData = "ReaderData";
					private static final String InputType = "InputType";
					private static final String Mode = "Mode";				
				}
				
				private static class Adjust {
					private static final String Action = "Reverse.Adjust";
					private static final String TransactionId = "TransactionID";
					private static final String Signature = "Sign";
					private static final String Email = "ReceiptEmail";
					private static final String Phone = "ReceiptPhone";
				}
			}

			private static class HData {
				private static final String AppId = "AppID";
				private static final String DeviceId = "DeviceID";
				private static final String resId_DeviceId = "device_id";
				private static final String DeviceType = "DeviceType";
				private static final String DateTime = "datetime";
				private static final String DateTimeFormat = "yyyyMMddHHmmss";
				private static final String GMT = "GMT";
				private static final String Language = "Lang";
				private static final String OS = "OS";
				private static final String OSAndroid = "Android";
				private static final String OSVersion = "OSVersion";
				private static final String PhoneManufacturer = "PhoneManufacturer";
				private static final String PhoneModel = "PhoneModel";
				private static final String BuildNumber = "BuildNumber";
				private static final String AppFramework = "AppFramework";
				private static final String Lat = "Latitude";
				private static final String Lng = "Longitude";
				private static final String Java = "java";
				private static final String Lang = Locale.getDefault().getLanguage();

				private static final String DEFAULT_AppID = "ibox.pro.sdk";
				private static final String Phone = "1";
				private static final String Tablet = "2";

				/**
				 * Returns "2" (tablet) when the screen size bits of the layout are 3 or higher,
				 * which covers large and extra-large screens, otherwise "1". The device_id name
				 * reads the telephony device ID, and any other name is looked up as a string
				 * resource. Any exception gives an empty string.
				 */
				private static String GetString(Context context, String StringName){
					try
					{
						if (StringName.equalsIgnoreCase(DeviceType)){
							if((context.getResources().getConfiguration().screenLayout 
									& Configuration.SCREENLAYOUT_SIZE_MASK) >= 3) {
								return Tablet;
							}
							return Phone;
						}

						if (StringName.equalsIgnoreCase(resId_DeviceId)){
							TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
							return tm.getDeviceId();
						}

						int resID = context.getResources().getIdentifier(StringName, "string", context.getPackageName());
						return context.getString(resID);
					}
					catch(Exception ex)
					{
						return "";
					}
				}
			}
		}

		private static class Schedule {
			private static final int WITH_STEPS = 1;
			/**
			 * Retry policy written as RetryType in both the step preview and the submit.
			 */
			private static final String DEFAULT_RETRY_TYPE = "Never";

			private static class Step {
				/**
				 * Builds the ScheduleStep.Get arguments so the server can preview the dates and
				 * amounts of a schedule before it is submitted. Returns null if building, sending
				 * or parsing fails.
				 */
				public static APIScheduleStepResult get(Context context, SessionData sessionData, RegularRepeatType type, 
						double amount, int QuartMonthNumber, int AnnualMonthNum, int day, int hour, int minute,
						Date start, Date end, int dayOfWeek, List<Date> arbitraryDays, int count, RegularEndType endType) {		
					APIScheduleStepResult result = null;		

					try {
						HashMap<String, Object> parameters = new HashMap<String, Object>();
						parameters.put(Consts.Method.Name, Consts.Regular.Step.Get.Action);
						JSONObject jo = new JSONObject();
						jo.put(Consts.Regular.Step.Get.Type, type.getValue());								
						jo.put(Consts.Regular.Step.Get.Amount, amount);
						if (type == RegularRepeatType.Quarterly){
							jo.put(Consts.Regular.Step.Get.MonthNumber, QuartMonthNumber);
						}
						if (type == RegularRepeatType.Annual){
							jo.put(Consts.Regular.Step.Get.Month, AnnualMonthNum);						
						}
						// A day of month is kept only for Monthly, Quarterly and Annual schedules.
						// For example, a Weekly schedule passed day 15 sends Day 0 and relies on
						// DayOfWeek.
						day = (type == RegularRepeatType.Quarterly || type == RegularRepeatType.Annual || type == RegularRepeatType.Monthly) ? day : 0; 
						jo.put(Consts.Regular.Step.Get.Day, day);
						// Hour and minute are sent together only when both are non-negative, so a
						// negative value in either leaves the time out.
						if (hour >=0 && minute >=0){
							jo.put(Consts.Regular.Step.Get.Hour, hour);
							jo.put(Consts.Regular.Step.Get.Minute, minute);
						}
						jo.put(Consts.Regular.Step.Get.Amount, amount);
						jo.put(Consts.Regular.Step.Get.RetryType, DEFAULT_RETRY_TYPE);
						if (start != null) {
							jo.put(Consts.Regular.Step.Get.Start, 
									APIClient.DayFormat.format(start));
							// A one-off delayed schedule (Never) also sends its start date as the
							// single Run date.
							if (type == RegularRepeatType.Never ){
								jo.put(Consts.Regular.Step.Get.Run, 
										APIClient.DayFormat.format(start));
							}
						}
						if (end != null) {
							jo.put(Consts.Regular.Step.Get.End, 
									APIClient.DayFormat.format(end));
						}

						if (type == RegularRepeatType.Weekly && dayOfWeek >= 0) {
							jo.put(Consts.Regular.Step.Get.DayOfWeek, dayOfWeek);
						}
						// Arbitrary dates go as a Runs array of day strings and are skipped when
						// the list is null or empty.
						if (type == RegularRepeatType.ArbitraryDates && arbitraryDays != null && arbitraryDays.size() > 0) {
							final JSONArray days = new JSONArray();
							for (Date runDay : arbitraryDays) {
								days.put(APIClient.DayFormat.format(runDay));
							}
							jo.put(Consts.Regular.Step.Get.Runs, days);

						}
						jo.put(Consts.Regular.Step.Get.Count, count);
						jo.put(Consts.Regular.Step.Get.EndType, endType.ordinal());
						parameters.put(Consts.Method.Args, jo);

						String response = APIClient.sendRequest(context, parameters, sessionData);
						result = new APIScheduleStepResult(new APIResultPackage(response).getResponseByIndex(0));
					} catch (Exception e) {
						e.printStackTrace();
						result = null;
					}

					return result;	
				}
			}

			/**
			 * Creates the schedule with the swiped card data, receipt contacts, optional photo and
			 * product fields. The schedule fields follow the same rules as the step preview, with
			 * WithSteps set. Returns null if the request fails or any step throws.
			 */
			private static APIScheduleSubmitResult submit(Context context, SessionData sessionData, double amount, 
					String description, ReaderType readerType, String readerData, String email, String phone, byte[] photo,
					RegularRepeatType type, int QuartMonthNumber, int AnnualMonthNum, int day, int hour, int minute,
					Date start, Date end, Integer dayOfWeek, List<Date> arbitraryDays, int count, 
					RegularEndType endType, String paymentProductItemCode,
					Map<String, String> paymentProductTextData,
					Map<String, byte[]> paymentProductImageData) {

				APIScheduleSubmitResult result = null;

				try {
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put(Consts.Method.Name, Consts.Regular.Submit.Action);
					JSONObject jo = new JSONObject();
					jo.put(Consts.Regular.Submit.ServiceId, Consts.ServiceID);
					jo.put(Consts.Regular.Submit.Amount, amount);
					jo.put(Consts.Regular.Submit.Description, description);
					jo.put(Consts.Regular.Submit.ReaderType, readerType.value);
					jo.put(Consts.Regular.Submit.ReaderData, readerData);
					jo.put(Consts.Regular.Submit.InputType, PaymentInputType.SWIPE.value);
					jo.put(Consts.Regular.Submit.Email, email);
					jo.put(Consts.Regular.Submit.Phone, phone);
					jo.put(Consts.Regular.Submit.WithSteps, WITH_STEPS);		
					jo.put(Consts.Regular.Step.Get.Type, type.getValue());
					if (type != RegularRepeatType.Never && type != RegularRepeatType.ArbitraryDates && type != RegularRepeatType.Weekly){
						if (type == RegularRepeatType.Quarterly){
							jo.put(Consts.Regular.Step.Get.MonthNumber, QuartMonthNumber);
						}
						if (type == RegularRepeatType.Annual){
							jo.put(Consts.Regular.Step.Get.Month, AnnualMonthNum);						
						}
					}

					day = (type == RegularRepeatType.Quarterly || type == RegularRepeatType.Annual || type == RegularRepeatType.Monthly) ? day : 0;
					jo.put(Consts.Regular.Step.Get.Day, day);
					if (hour >=0 && minute >=0){
						jo.put(Consts.Regular.Step.Get.Hour, hour);
						jo.put(Consts.Regular.Step.Get.Minute, minute);
					}
					jo.put(Consts.Regular.Step.Get.Count, count);	
					jo.put(Consts.Regular.Step.Get.EndType, endType.ordinal());
					jo.put(Consts.Regular.Step.Get.RetryType, DEFAULT_RETRY_TYPE);
					if (start != null) {
						jo.put(Consts.Regular.Step.Get.Start, 
								APIClient.DayFormat.format(start));
						if (type == RegularRepeatType.Never ){
							jo.put(Consts.Regular.Step.Get.Run, 
									APIClient.DayFormat.format(start));
						}
					}
					if (end != null) {
						jo.put(Consts.Regular.Step.Get.End, 
								APIClient.DayFormat.format(end));
					}

					if (type == RegularRepeatType.Weekly && dayOfWeek != null) {
						jo.put(Consts.Regular.Step.Get.DayOfWeek, dayOfWeek);
					}
					if (type == RegularRepeatType.ArbitraryDates && arbitraryDays != null && arbitraryDays.size() > 0) {
						final JSONArray days = new JSONArray();
						for (Date runDay : arbitraryDays) {
							days.put(APIClient.DayFormat.format(runDay));
						}
						jo.put(Consts.Regular.Step.Get.Runs, days);
					}
					
					if (photo != null) {
						parameters.put(Consts.Regular.Submit.Photo, photo);
					}
					
					// A product entry is added only when a product code is given. Text fields with
					// empty values are skipped. Each image gets a fresh upper-case UUID as
					// ImageBytesGuid, and its bytes travel as a binary part named by that UUID so
					// the server can match them.
					if (paymentProductItemCode != null) {
						final JSONArray products = new JSONArray();
						final JSONObject product = new JSONObject();
						product.put(Consts.Regular.Submit.Product.ProductCode, paymentProductItemCode);
						if (paymentProductTextData != null || paymentProductImageData != null) {
							final JSONArray fields = new JSONArray();
							if (paymentProductTextData != null) {
								final Iterator<Entry<String, String>> textFieldsIterator = paymentProductTextData.entrySet().iterator();
								while (textFieldsIterator.hasNext()){
									final Entry<String, String> nextEntry = textFieldsIterator.next();
									if (nextEntry != null && nextEntry.getValue().length() > 0) {
										final JSONObject field = new JSONObject();
										field.put(Consts.Regular.Submit.Product.FieldCode, nextEntry.getKey());
										field.put(Consts.Regular.Submit.Product.TextVal, nextEntry.getValue());
										fields.put(field);
									}
								}
							}
							if (paymentProductImageData != null) {
								final Iterator<Entry<String, byte[]>> imageFieldsIterator = paymentProductImageData.entrySet().iterator();
								while (imageFieldsIterator.hasNext()){
									final Entry<String, byte[]> entry = imageFieldsIterator.next();
									if (entry != null && entry.getValue() != null) {
										final JSONObject field = new JSONObject();
										field.put(Consts.Regular.Submit.Product.FieldCode, entry.getKey());
										final String nextPhotoUUID = UUID.randomUUID().toString().toUpperCase(Locale.UK);
										field.put(Consts.Regular.Submit.Product.ImageBytesGuid, nextPhotoUUID);
										parameters.put(nextPhotoUUID, entry.getValue());
										fields.put(field);
									}
								}
							}
							product.put(Consts.Regular.Submit.Product.Fields, fields);
						}
						products.put(product);
						jo.put(Consts.Regular.Submit.Products, products);
					}
					
					parameters.put(Consts.Method.Args, jo);
					String response = APIClient.sendRequest(context, parameters, sessionData);
					if (response != null) {
						result = new APIScheduleSubmitResult(new APIResultPackage(response).getResponseByIndex(0));
					}

				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}

			/**
			 * The signature travels as a binary part under Sign, next to the schedule ID in the
			 * JSON arguments.
			 */
			public static APIResult adjust(Context context, SessionData sessionData, int scheduleID, byte[] signature) {
				APIResult result = null;				

				try {
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put(Consts.Method.Name, Consts.Regular.Adjust.Action);
					JSONObject jo = new JSONObject();
					jo.put(Consts.Regular.Adjust.ScheduleID, scheduleID);
					parameters.put(Consts.Method.Args, jo);
					if (signature != null) {
						parameters.put("Sign", signature);
					}
					String response = APIClient.sendRequest(context, parameters, sessionData);
					if (response != null) {
						result = new APIResult(new APIResultPackage(response).getResponseByIndex(0));
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;				
			}
		}

		private static class Payment {

			public static APIResult submit(Context context, SessionData sessionData, String description, 
					double amount, ReaderType readerType, String readerData, PaymentInputType inputType,
					boolean allowSwipeOverChip, byte[] photo, String paymentProductItemCode,
					Map<String, String> paymentProductTextData,
					Map<String, byte[]> paymentProductImageData) {
				// Public entry point that fixes the currency to DEFAULT_CURRENCY_ID.
				return submit(context, sessionData, DEFAULT_CURRENCY_ID, description, amount, readerType, readerData, inputType,
						allowSwipeOverChip, photo, paymentProductItemCode, paymentProductTextData, paymentProductImageData);
			}

			/**
			 * Builds Payment.Submit. A fresh upper-case UUID is sent as TransactionID on every
			 * call, so each retry is a new transaction ID on the server. AllowSwipeOverChip is
			 * written, as 1, only for a swipe when it is allowed. ReaderType and ReaderData are
			 * left out when null.
			 */
			private static APIResult submit(Context context, SessionData sessionData, String currencyId,
					String description, double amount, ReaderType readerType, String readerData, 
					PaymentInputType inputType, boolean allowSwipeOverChip, byte[] photo, String paymentProductItemCode,
					Map<String, String> paymentProductTextData,
					Map<String, byte[]> paymentProductImageData) {
				APIResult result = null;

				try {
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put(Consts.Method.Name, Consts.Payment.Submit.Action);
					JSONObject jo = new JSONObject();
					jo.put(Consts.Payment.Submit.Args, new JSONObject());
					jo.put(Consts.Payment.Submit.CurrencyId, currencyId);
					jo.put(Consts.Payment.Submit.TransactionId, UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));
					jo.put(Consts.Payment.Submit.ServiceId, Consts.ServiceID);
					jo.put(Consts.Payment.Submit.Description, description);
					jo.put(Consts.Payment.Submit.Amount, amount);
					if (inputType == PaymentInputType.SWIPE && allowSwipeOverChip) {
						jo.put(Consts.Payment.Submit.AllowSwipeOverChip, allowSwipeOverChip ? 1 : 0);
					}
					if (readerType != null) {
						jo.put(Consts.Payment.Submit.ReaderType, readerType.value);
					}
					if (readerData != null) {
						jo.put(Consts.Payment.Submit.ReaderData, readerData);
					}
					jo.put(Consts.Payment.Submit.InputType, inputType.value);
					
					if (paymentProductItemCode != null) {
						final JSONArray products = new JSONArray();
						final JSONObject product = new JSONObject();
						product.put(Consts.Payment.Submit.Product.ProductCode, paymentProductItemCode);
						if (paymentProductTextData != null || paymentProductImageData != null) {
							final JSONArray fields = new JSONArray();
							if (paymentProductTextData != null) {
								final Iterator<Entry<String, String>> textFieldsIterator = paymentProductTextData.entrySet().iterator();
								while (textFieldsIterator.hasNext()){
									final Entry<String, String> nextEntry = textFieldsIterator.next();
									if (nextEntry != null && nextEntry.getValue().length() > 0) {
										final JSONObject field = new JSONObject();
										field.put(Consts.Payment.Submit.Product.FieldCode, nextEntry.getKey());
										field.put(Consts.Payment.Submit.Product.TextVal, nextEntry.getValue());
										fields.put(field);
									}
								}
							}
							if (paymentProductImageData != null) {
								final Iterator<Entry<String, byte[]>> imageFieldsIterator = paymentProductImageData.entrySet().iterator();
								while (imageFieldsIterator.hasNext()){
									final Entry<String, byte[]> entry = imageFieldsIterator.next();
									if (entry != null && entry.getValue() != null) {
										final JSONObject field = new JSONObject();
										field.put(Consts.Payment.Submit.Product.FieldCode, entry.getKey());
										final String nextPhotoUUID = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
										field.put(Consts.Payment.Submit.Product.ImageBytesGuid, nextPhotoUUID);
										parameters.put(nextPhotoUUID, entry.getValue());
										fields.put(field);
									}
								}
							}
							product.put(Consts.Payment.Submit.Product.Fields, fields);
						}
						products.put(product);
						jo.put(Consts.Payment.Submit.Products, products);
					}
					
					parameters.put(Consts.Method.Args, jo);
					if (photo != null) {
						parameters.put(Consts.Payment.Submit.Photo, photo);
					}
					String response = APIClient.sendRequest(context, parameters, sessionData);
					if (response != null) {
						result = new APIResult(new APIResultPackage(response).getResponseByIndex(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}

				return result;
			}

			/**
			 * Reports the reader's final EMV result code, and the reader's batch data when
			 * present, for a transaction already created by the online phase.
			 */
			public static APIResult emvConfirm(Context context, SessionData sessionData, String transactionID, 
					ReaderListener.transactionResult code, String batchData) {

				APIResult result = null;

				try {
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put(Consts.Method.Name, "Payment.EMVConfirm");
					JSONObject jo = new JSONObject();
					jo.put("TransactionID", transactionID);
					if (batchData != null) {
						jo.put("batchData", batchData);
					}
					jo.put("EMVResultCode", code.getValue());
					parameters.put(Consts.Method.Args, jo);
					String response = APIClient.sendRequest(context, parameters, sessionData);
					if (response != null) {
						result = new APIResult(new APIResultPackage(response).getResponseByIndex(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}

				return result;
			}

			public static APIResult adjust(Context context, SessionData sessionData, String transactionId,
					String receiptEmail, String receiptPhone, byte[] signature) {

				APIResult result = null;				

				try {
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put(Consts.Method.Name, Consts.Payment.Adjust.Action);
					JSONObject jo = new JSONObject();
					jo.put(Consts.Payment.Adjust.TransactionId, transactionId);
					jo.put(Consts.Payment.Adjust.Email, receiptEmail);
					jo.put(Consts.Payment.Adjust.Phone, receiptPhone);
					parameters.put(Consts.Method.Args, jo);
					if (signature != null) {
						parameters.put(Consts.Payment.Adjust.Signature, signature);
					}
					String response = APIClient.sendRequest(context, parameters, sessionData);
					if (response != null) {
						result = new APIResult(new APIResultPackage(response).getResponseByIndex(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;				
			}
		}

		private static class Dispatch {
			/**
			 * Asks the dispatch servers where this account is processed. The key is the upper-case
			 * MD5 hex of the upper-cased email, plus the instance when one was given with the
			 * login. Servers come from the comma-separated system property, or else the built-in
			 * list, and are tried in order. The URL of the first host in the first valid reply
			 * wins, and null means none answered usefully.
			 */
			private static String getProcessingServer(Context context, String email, String instance) {
				try {			
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put(Consts.Method.Name, Consts.Dispatch.GetServer.Action);
					JSONObject jo = new JSONObject();
					jo.put(Consts.Dispatch.GetServer.EmailHash, APIClient.md5(email.toUpperCase(Locale.ENGLISH)));
					jo.put(Consts.Dispatch.GetServer.ComponentType, Consts.Dispatch.GetServer.COMPONENT_TYPE_DEFAULT);
					if (instance != null) {
						jo.put("Instance", instance);
					}
					parameters.put(Consts.Method.Args, jo);			
					final String setting = System.getProperty(Consts.Dispatch.SERVERS_SETTING);
					final String[] servers = setting == null ? Consts.Dispatch.DispatchServers : setting.split(",");
					for (int i = 0; i < servers.length; i++) {
						// Dispatch requests are unsigned, because they are sent without session
						// data, and an unreadable reply moves on to the next server.
						String response = APIClient.sendRequest(context, servers[i], parameters);
						JSONObject reply = new APIResultPackage(response).getResponseByIndex(0);
						if (reply == null) {
							continue;
						}
						APIResult result = new APIResult(reply);
						if (result != null && result.isValid() && result.getJSON().has(Consts.Dispatch.GetServer.Response.Hosts) && 
								!result.getJSON().isNull(Consts.Dispatch.GetServer.Response.Hosts)) {
							JSONArray hosts = result.getJSON().getJSONArray(Consts.Dispatch.GetServer.Response.Hosts);
							return hosts.getJSONObject(0).getString(Consts.Dispatch.GetServer.Response.URL);
						}
					}
					return null;
				} catch(Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		}

		private static class Report {
			/**
			 * number is the page sent as Page; a non-null search is sent as Search.
			 */
			public static APIGetHistoryResult getHistory(Context context, SessionData sessionData, int number, String search) {
				APIGetHistoryResult result = null;

				try {
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put(Consts.Method.Name, Consts.Report.History.Action);
					JSONObject jo = new JSONObject();					
					jo.put(Consts.Report.History.Page, number);
					if (search != null) {
						jo.put(Consts.Report.History.Search, search);
					}
					parameters.put(Consts.Method.Args, jo);
					String response = APIClient.sendRequest(context, parameters, sessionData);
					if (response != null) {
						result = new APIGetHistoryResult(new APIResultPackage(response).getResponseByIndex(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}

			public static APIGetHistoryResult getTransactionByID(Context context, SessionData sessionData, String trID) {

				APIGetHistoryResult result = null;				

				try {
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put(Consts.Method.Name, Consts.Report.History.Action);
					JSONObject jo = new JSONObject();
					jo.put(Consts.Report.History.ID, trID);
					parameters.put(Consts.Method.Args, jo);
					String response = APIClient.sendRequest(context, parameters, sessionData);
					if (response != null) {
						result = new APIGetHistoryResult(new APIResultPackage(response).getResponseByIndex(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;				
			}	
		}
		
		private static class Reverse {
			/**
			 * Shared builder for both reversal kinds. The input type comes from TransactionItem,
			 * the mode from the action, and reader fields are left out when null.
			 */
			private static APIResult Submit(Context context, SessionData sessionData, String transactionId, ReaderType readerType,
					String readerData, TransactionItem.InputType inputType, ReverseAction mode) {
				APIResult result = null;
				try {
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put(Consts.Method.Name, Consts.Reverse.Submit.Action);
					JSONObject jo = new JSONObject();
					jo.put(Consts.Reverse.Submit.TransactionId, transactionId);
					jo.put(Consts.Reverse.Submit.InputType, inputType.getValue());
					if (readerType != null) {
						jo.put(Consts.Reverse.Submit.ReaderType, readerType.value);
					}
					if (readerData != null) {
						jo.put(Consts.Reverse.Submit.ReaderData, readerData);
					}
					jo.put(Consts.Reverse.Submit.Mode, mode.getValue());
					parameters.put(Consts.Method.Args, jo);
					String response = APIClient.sendRequest(context, parameters, sessionData);
					result = new APIResult(new APIResultPackage(response).getResponseByIndex(0));
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}
			
			public static APIResult submitCash(Context context, SessionData sessionData, String transactionId,
					ReverseAction mode) {
				return Submit(context, sessionData, transactionId, null, null, TransactionItem.InputType.CASH, mode);
			}
			
			public static APIResult submitSwipe(Context context, SessionData sessionData, String transactionId, ReaderType readerType,
					String readerData, ReverseAction mode) {
				return Submit(context, sessionData, transactionId, readerType, readerData, TransactionItem.InputType.SWIPE, mode);
			}
			
			public static APIResult adjust(Context context, SessionData sessionData, String transactionId,
					String receiptEmail, String receiptPhone, byte[] signature) {
				APIResult result = null;
				try {
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put(Consts.Method.Name, Consts.Reverse.Adjust.Action);
					JSONObject jo = new JSONObject();
					jo.put(Consts.Reverse.Adjust.TransactionId, transactionId);
					jo.put(Consts.Reverse.Adjust.Email, receiptEmail);
					jo.put(Consts.Reverse.Adjust.Phone, receiptPhone);
					parameters.put(Consts.Method.Args, jo);
					if (signature != null) {
						parameters.put(Consts.Reverse.Adjust.Signature, signature);
					}
					String response = APIClient.sendRequest(context, parameters, sessionData);
					result = new APIResult(new APIResultPackage(response).getResponseByIndex(0));
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}
		}

		/**
		 * Fills the Params block sent with every request: app and device identity, device type,
		 * local time, SDK version, OS and device model, time zone offset and, when fresh, the
		 * location. The Lang key is written twice and the second put wins, so the language sent is
		 * the default locale's language read when HData was loaded.
		 */
		private static void addHardwareDataToRequest (Context context, JSONObject request) throws JSONException, NullPointerException, PackageManager.NameNotFoundException {
			request.put(Consts.HData.AppId, Consts.HData.DEFAULT_AppID);
			request.put(Consts.HData.DeviceId, Consts.HData.GetString(context, Consts.HData.resId_DeviceId));
			request.put(Consts.HData.DeviceType, Consts.HData.GetString(context, Consts.HData.DeviceType));
			request.put(Consts.HData.DateTime, DateFormat.format(Consts.HData.DateTimeFormat, new Date()));
			request.put(Consts.HData.BuildNumber,PaymentController.VERSIONCODE);

			request.put(Consts.HData.Language, context.getResources().getConfiguration().locale.getLanguage());
			request.put(Consts.HData.OS, Consts.HData.OSAndroid);
			request.put(Consts.HData.OSVersion, Build.VERSION.RELEASE);
			request.put(Consts.HData.PhoneManufacturer, Build.MANUFACTURER);
			request.put(Consts.HData.PhoneModel, Build.MODEL);
			request.put(Consts.HData.AppFramework, Consts.HData.Java);
			request.put(Consts.HData.Language, Consts.HData.Lang);
			// Offset in hours of zone plus daylight saving, modulo 24. For example, a zone of
			// +5:30 without DST gives 19,800,000 ms / 3,600,000 = 5.5, sent as "5.5".
			float gmt = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + 
					Calendar.getInstance().get(Calendar.DST_OFFSET)) / (1000f * 60 * 60) % 24;
			request.put(Consts.HData.GMT, String.format(Locale.ENGLISH, "%.1f", gmt));
			final LocationMngr.Location loc = LocationMngr.getInstance().getCurrentLocation();
			if (loc != null){
				request.put(Consts.HData.Lat,loc.getLatitude());
				request.put(Consts.HData.Lng,loc.getLongitude()); 
			}
		}

		/**
		 * Upper-case hexadecimal MD5 of the string's bytes in the platform default charset. Each
		 * byte is written as two digits, high nibble first; for example, byte 0x3A becomes "3a"
		 * and then "3A". Any failure gives null.
		 */
		private static String md5(final String s) {
			final String MD5 = "MD5";
			try {
				// Create MD5 Hash
				MessageDigest digest = MessageDigest
						.getInstance(MD5);
				digest.reset();
				digest.update(s.getBytes());
				byte[] messageDigest = digest.digest();

				// Create Hex String
				int len = messageDigest.length;
				StringBuilder hexString = new StringBuilder(len << 1);
				for (int i = 0; i < len; i++) {
					hexString.append(Character.forDigit((messageDigest[i] & 0xf0) >> 4, 16));
					hexString.append(Character.forDigit(messageDigest[i] & 0x0f, 16));
				}
				return hexString.toString().toUpperCase(Locale.ENGLISH);

			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Posts one or more method calls in one multipart request and returns the raw response
		 * body, or null on any failure. Byte-array values become binary parts, JSONObject values
		 * nest into the method node, and other values are sent as their string form.
		 */
		private static String sendRequestPackage(Context context, String url, ArrayList<HashMap<String, Object>> methods, SessionData sessionData) {
			String result = null;						
			try {
				HttpPost post = new HttpPost(url);				
				JSONObject request = new JSONObject();
				JSONArray methodsNodes = new JSONArray();								
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				Charset chars = Charset.forName("UTF-8");
				if (methods != null)
				{
					for(HashMap<String, Object> parameters : methods){
						JSONObject json = new JSONObject ();
						if (parameters != null) {
							for (Entry<String, Object> entry : parameters.entrySet()){								
								final Object val = entry.getValue();
								if (val != null){
									if (val instanceof byte[])
									{
										ByteArrayBody brr = new ByteArrayBody((byte[]) val, "application/octet-stream", entry.getKey());
										FormBodyPart formBodyPart = new FormBodyPart(entry.getKey(), brr);
										entity.addPart(formBodyPart);
									}else 
										if (val instanceof JSONObject){
											json.put(entry.getKey(), (JSONObject) val);
										}else{
											json.put(entry.getKey(), val.toString());
										}
								}								
							}
						}
						methodsNodes.put(json); 
					}
				}
				JSONObject hData = new JSONObject();
				addHardwareDataToRequest(context, hData);
				request.put(Consts.Method.Method, methodsNodes);
				request.put(Consts.Params, hData);		
				final String requestStr = request.toString(); 
				// The signature is the MD5 of the exact Request JSON text with the password
				// appended, so the server can rebuild it only from the unchanged Request part that
				// follows. Changing how the JSON is serialised between these two steps would break
				// it.
				if (sessionData != null && sessionData.hasAccountData()) {
					entity.addPart(Consts.Login, new StringBody(sessionData.getEmail()));						
					String value = md5(requestStr + sessionData.getPassword());
					entity.addPart(Consts.Signature, new StringBody(value));
				}
				StringBody body = new StringBody(request.toString(),chars);
				FormBodyPart part = new FormBodyPart(Consts.Request, body);
				entity.addPart(part);
				post.setEntity(entity);
				// 30,000 ms is the connection timeout, but it takes effect only if this call is
				// the one that creates the shared client.
				final DefaultHttpClient httpClient = HttpClientFactory.getThreadSafeClient(30000);
				final HttpResponse response = httpClient.execute(post);
				result = EntityUtils.toString(response.getEntity());
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}				
			return result;
		}		

		/**
		 * Unsigned variant used for dispatch lookups, which go to an explicit URL instead of the
		 * processing server.
		 */
		private static String sendRequest(Context context, String url, HashMap<String, Object> parameters) {
			ArrayList<HashMap<String, Object>> method = new ArrayList<HashMap<String, Object>>(1);
			method.add(parameters);
			return sendRequestPackage(context,url,method,null);
		}

		/**
		 * Resolves the processing server once per session and caches it in SessionData. If no
		 * dispatch server answers, it returns null without sending, which callers treat like a
		 * connection error. The lookup is tried again on the next request because the cached value
		 * stays empty.
		 */
		private static String sendRequest(Context context, HashMap<String, Object> parameters, SessionData sessionData) {
			if (sessionData != null && (sessionData.getProcessing() == null || sessionData.getProcessing().length() == 0)) {
				sessionData.setProcessing(Dispatch.getProcessingServer(context, sessionData.getEmail(), sessionData.getInstance()));
			}
			if (sessionData != null && sessionData.getProcessing() == null) {
				return null;
			}
			final ArrayList<HashMap<String, Object>> method = new ArrayList<HashMap<String, Object>>(1);
			method.add(parameters);
			return sendRequestPackage(context, sessionData.getProcessing(), method, sessionData);
		}

		/**
		 * Wraps the response's Method array. A response that fails to parse, or a null one, leaves
		 * the array null, and getResponseByIndex then returns null instead of throwing.
		 */
		private static class APIResultPackage {
			private JSONArray mJSON;
			private HashMap<String,Integer> responseMap;			
			private static class Consts{
				private static final String MethodArray = "Method";
				private static final String MethodName = "Name";
			}
			protected APIResultPackage(String json){				
				try {
					mJSON = new JSONObject(json).getJSONArray(Consts.MethodArray);
					responseMap = new HashMap<String, Integer>(mJSON.length());
					for (int i = 0; i < mJSON.length(); i++) {
						// Maps each reply's method Name to its position in the array.
						responseMap.put(mJSON.getJSONObject(i).getString(Consts.MethodName), i);
					}
				}catch (Exception e){
				}
			}

			public JSONObject getResponseByIndex(int index){

				try {
					return mJSON.getJSONObject(index);
				} catch (Exception e) {
				}				
				return null;
			}

			public final String toString(){
				return mJSON.toString();
			}
		}

		private static class APIScheduleSubmitResult extends APIResult{

			private static final long serialVersionUID = -286558393480846392L;

			private static final String Schedule = "Schedule";
			private static final String Validation = "Validation";			
			private ArrayList<Validation> mValidations = null;

			public APIScheduleSubmitResult(JSONObject json) throws JSONException {
				super(json);
			}

			/**
			 * Returns null when the reply has no Schedule or it fails to parse.
			 */
			public ScheduleItem getSchedule(){
				try {
					return getJSON().has(Schedule) && !getJSON().isNull(Schedule) ? 
							new ScheduleItem(getJSON().getJSONObject(Schedule)) : null;
				} catch (Exception e) {
				}
				return null; 
			}

			/**
			 * Parsed once and cached. When the Validation array is absent or malformed, null is
			 * returned and parsing is tried again on the next call.
			 */
			public ArrayList<Validation> getValidation(){
				if (mValidations == null) {
					try {
						final JSONArray valids = getJSON().getJSONArray(Validation);
						final int size = valids.length();
						mValidations = new ArrayList<Validation>(size);
						for (int i = 0; i < size; i++){
							mValidations.add(new Validation(valids.getJSONObject(i)));
						}
					} catch (Exception e) {
						mValidations = null;
					}
				}
				return mValidations;
			}	
		}

		private static class APIScheduleStepResult extends APIResult {

			private static final long serialVersionUID = -434600022964550837L;
			private static final String Validation = "Validation";
			private static final String Steps = "Steps";
			private static final String Amount = "Amount";
			private ArrayList<ScheduleStep> mSteps = null;
			private ArrayList<Validation> mValidations = null;

			public APIScheduleStepResult(JSONObject json) throws JSONException {
				super(json);				
			}

			/**
			 * Parsed once and cached, like getValidation. A missing or malformed Steps array gives
			 * null.
			 */
			public ArrayList<ScheduleStep> getSteps() {
				if (mSteps == null) {
					try {
						final JSONArray steps = getJSON().getJSONArray(Steps);
						final int size = steps.length();
						mSteps = new ArrayList<ScheduleStep>(size);
						for (int i = 0; i < size; i++){
							mSteps.add(new ScheduleStep(steps.getJSONObject(i)));
						}
					} catch (Exception e) {
						mSteps = null;
					}
				}
				return mSteps;
			}
			
			public ArrayList<Validation> getValidation(){
				if (mValidations == null) {
					try {
						final JSONArray valids = getJSON().getJSONArray(Validation);
						final int size = valids.length();
						mValidations = new ArrayList<Validation>(size);
						for (int i = 0; i < size; i++){
							mValidations.add(new Validation(valids.getJSONObject(i)));
						}
					} catch (Exception e) {
						mValidations = null;
					}
				}
				return mValidations;
			}
			
			/**
			 * A missing or non-numeric Amount reads as 0.0.
			 */
			public double getAmount() {
				try {
					return getJSON().getDouble(Amount);
				} catch (Exception e) {
					return 0.0;
				}
			}		
		}

		private static class ScheduleStep {
			private JSONObject mJSON;

			private static class Consts {
				private static final String Amount = "Amount";
				private static final String DateTry = "DateTry";				
			}

			public ScheduleStep (JSONObject json) {
				mJSON = json;
			}

			public double getAmount() {
				try {
					return mJSON.getDouble(Consts.Amount);
				} catch (Exception e) {
					return 0.0;
				}
			}

			/**
			 * DateTry is parsed with the yyyy-MM-dd format; a missing, null or unparsable value
			 * gives null.
			 */
			public Date getDateTry() {
				try {
					return mJSON.has(Consts.DateTry) && !mJSON.isNull(Consts.DateTry) ?
							APIClient.DayFormat.parse(mJSON.getString(Consts.DateTry)) : null;
				} catch (Exception e) {
					return null;
				}
			}
		}

		private static class Validation {
			private JSONObject mJSON;
			protected static class Consts {
				protected static final String Message = "Message";
			}

			public Validation(JSONObject json) {
				mJSON = json;
			}

			public String getMessage ()
			{
				try {
					// A missing or null Message reads as an empty string, so the joined error text
					// in the worker still gets its semicolon.
					return !mJSON.has(Consts.Message)|| mJSON.isNull(Consts.Message) ? "" : mJSON.getString(Consts.Message);
				} catch (Exception e) {
					return "";
				}
			}
		}

	}
}
