package ru.valvovo.hardware.reader;

import java.util.List;

public interface ReaderListener {
	public enum ReaderEvent
	{
		BAD_SWIPE,
		LOW_BATTERY
	}
	
	public enum PinPadKeyCode
	{
		KEY_NUM,
		KEY_CANCEL,
		KEY_OK
	}
	
	/**
	 * Codes fall in three ranges: -1 for EMV not allowed, 1 to 43 for approval and card or
	 * application outcomes, and 2001 to 2012 for device and input errors.
	 */
	public enum transactionResult
	{
		EMV_NOT_ALLOWED(-1),
		ERROR(20),
		APPROVED(1),
		TERMINATED(30),
		DECLINED(31),
		CONDITION_NOT_SATISFIED(32),
		CANCEL(33),
		CAPK_FAIL(34),
		NOT_ICC(35),
		MISSING_MANDATORY_DATA(36),
		INVALID_ICC_DATA(37),
		NO_EMV_APPS(38),
		CARD_BLOCKED(39),
		APPLICATION_BLOCKED(40),
		DEVICE_ERROR(41),
		CARD_NOT_SUPPORTED(42),
		SELECT_APP_FAIL(43),
		CMD_NOT_AVAILABLE(2001),
		TIMEOUT(2002),
		DEVICE_RESET(2003),
		DEVICE_BUSY(2004),
		INPUT_OUT_OF_RANGE(2005),
		INPUT_INVALID_FORMAT(2006),
		INPUT_ZERO_VALUES(2007),
		INPUT_INVALID(2008),
		CASHBACK_NOT_SUPPORTED(2009),
		CRC_ERROR(2010),
		COMM_ERROR(2011),
		ZERO_TRAN_EMV(2012);
		
		private int mValue;
		
		private transactionResult(int aValue) {
			mValue = aValue;
		}
		
		public int getValue() {
			return mValue;
		}
	}
	
	void onConnectionChanged(boolean isOnline);
	void onCardSwiped(String trackData);
	
	void onEMVInserted();
	/**
	 * Returns an int, read as the chosen entry among the listed applications.
	 */
	int onSelectApplication(List<String> apps);
	/**
	 * Receives TLV data and returns a TLV string as the online response.
	 */
	String onProcessOnline(String tlv);
	void onEMVFinished(transactionResult result, String tlv);
	void onPinEntered(String tlv);

	void StartInit();
	void StopInit(boolean successfull);
	
	void onWaitingForCard();
	void onWaitingForCardCanceled();
	void onPinPadPressed(PinPadKeyCode keyCode);
	void onError();
	void onBatteryStatus(int state);
	void onEvent(ReaderEvent status);
}
