/*
 * Declares, as abstract methods, the reader events a context is told about, with its own enums for
 * card, PIN, printer, phone entry, battery, display and error results instead of
 * WisePadController's types. ResultMapper converts two of the controller's enums into these. The
 * single field is a static controller reference shared by every context.
 */
package com.bbpos.transport;

import android.content.Context;

import com.bbpos.wisepad.WisePadController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * What the transport reports reader events to: the reader's state and dialogue, in the
 * context's own enums. Nothing in the library implements it yet.
 */
abstract class ReaderContext {
  /** The reader the context answers the connectivity check through. */
  static WisePadController serverConnectivity;

  /**
   * Passed to showWaiting to say which way of presenting a card is awaited.
   */
  enum CardMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT }

  /**
   * Produced by ResultMapper, which uses NONE for any controller value it has no counterpart for;
   * taken by handleCheckCardResult and handleMagCardNumber.
   */
  enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE }

  /**
   * Taken by handleTerminalRead and handleTerminalUpdate; ResultMapper maps every controller
   * status other than SUCCESS to FAILED.
   */
  enum TerminalSettingStatus { SUCCESS, FAILED }

  /**
   * Taken by handleTransactionOutcome.
   */
  enum TransactionOutcome {
    APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR,
    APPLICATION_BLOCKED, ICC_CARD_REMOVED, CARD_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED,
    INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NO_EMV_APPS
  }

  /**
   * Taken by handlePinResult together with the reader's data table.
   */
  enum PinResult { ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, WRONG_PIN_LENGTH, INCORRECT_PIN }

  enum PrinterResult { SUCCESS, NO_PAPER, WRONG_CMD }

  /**
   * Taken by handlePhoneNumber along with the entered text.
   */
  enum PhoneEntryResult { ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS }

  enum BatteryStatus { LOW, CRITICALLY_LOW }

  /**
   * requestPin is called with this, and KEYPAD is its only value.
   */
  enum PinMethod { KEYPAD }

  /**
   * The messages showDisplayText asks the context to show.
   */
  enum DisplayText {
    AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_PIN,
    INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD,
    USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED,
    TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED, PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD,
    CAPK_LOADING_FAILED, LAST_PIN_TRY, SELECT_ACCOUNT, ENTER_AMOUNT, INSERT_OR_TAP_CARD,
    APPROVED_PLEASE_SIGN, TAP_CARD_AGAIN, AUTHORISING, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD,
    INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED
  }

  /**
   * Taken by both handleError and reportError.
   */
  enum ErrorCode {
    UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_INVALID, CRC_ERROR, COMM_ERROR,
    FAIL_TO_START_BTV2, FAIL_TO_START_BTV4, FAIL_TO_START_AUDIO, INVALID_FUNCTION_IN_CURRENT_MODE,
    COMM_LINK_UNINITIALIZED, ILLEGAL_STATE, BTV4_NOT_SUPPORTED, FAIL_TO_START_SERIAL, VOLUME_WARNING_NOT_ACCEPTED
  }

  abstract void audioNotFound();

  abstract void clearDisplay();

  abstract void connectedV2();

  abstract void connectedV4();

  abstract void connectionClosed();

  abstract void finalConfirm();

  /**
   * The Android Context the transport works in.
   */
  abstract Context getContext();

  abstract void handleAmount(Hashtable<String, String> data);

  abstract void handleAmountConfirm(boolean flag);

  abstract void handleBatchData(String text);

  abstract void handleBattery(BatteryStatus batteryStatus);

  abstract void handleCancelCheckCard(boolean flag);

  abstract void handleCardBalance(boolean flag, String text);

  abstract void handleCardData(boolean flag, String text);

  /**
   * The data table goes along with the result.
   */
  abstract void handleCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> data);

  abstract void handleDeviceInfo(Hashtable<String, String> data);

  abstract void handleDisableAmountInput(boolean flag);

  abstract void handleEmvCardNumber(String text);

  abstract void handleEnableAmountInput(boolean flag);

  abstract void handleEncryptResult(boolean flag, Hashtable<String, String> data);

  abstract void handleError(ErrorCode errorCode);

  abstract void handleMagCardNumber(CheckCardResult checkCardResult, String text);

  abstract void handlePhoneNumber(PhoneEntryResult phoneEntryResult, String text);

  abstract void handlePinResult(PinResult pinResult, Hashtable<String, String> data);

  abstract void handlePrinterResult(PrinterResult printerResult);

  abstract void handleReversalData(String text);

  abstract void handleTerminalRead(TerminalSettingStatus terminalSettingStatus, String text);

  abstract void handleTerminalUpdate(TerminalSettingStatus terminalSettingStatus);

  abstract void handleTransactionOutcome(TransactionOutcome transactionOutcome);

  abstract void printData(int index, boolean flag);

  abstract void printerEnd();

  abstract void processOnline(String text);

  abstract void reportError(ErrorCode errorCode);

  abstract void requestAmount();

  abstract void requestPin(PinMethod pinMethod);

  abstract void requestTerminalTime();

  abstract void selectApplication(ArrayList<String> applications, boolean flag);

  /**
   * Takes an input and output stream pair for the link.
   */
  abstract void setStreams(InputStream in, OutputStream out);

  abstract void showDisplayText(DisplayText displayText);

  abstract void showWaiting(CardMode cardMode);

  abstract void verifyId(String text);
}
