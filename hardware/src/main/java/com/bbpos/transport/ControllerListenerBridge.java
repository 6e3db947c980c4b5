/*
 * Turns each event that a WisePadController reports through its listener into a call on one
 * ReaderContext, which is held from construction onward. Most callbacks pass their arguments
 * straight through. Some first convert a controller enum to the ReaderContext enum of the same
 * constant name, either with a local switch or through ResultMapper. The remaining callbacks have
 * empty bodies, so those events never reach the context. The bridge keeps no state of its own
 * between calls, so it imposes no call order; each callback acts only on its own arguments.
 */
package com.bbpos.transport;

import android.bluetooth.BluetoothDevice;

import com.bbpos.wisepad.WisePadController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Forwards WisePadController events to the reader context, translating
 * the controller's enums into the context's own enums.
 */
final class ControllerListenerBridge implements WisePadController.WisePadControllerListener {
  /**
   * Target of every forwarding callback. It is assigned only in the constructor, so a null here
   * makes the first forwarding callback throw NullPointerException; the empty callbacks and the
   * server-connectivity one do not touch it.
   */
  private ReaderContext context;

  /**
   * Protected on a final class, so in practice only code in this package creates the bridge and
   * hands it to the controller as its listener.
   */
  protected ControllerListenerBridge(ReaderContext context) {
    this.context = context;
  }

  // onWaitingForCard: WisePadController.CheckCardMode checkCardMode
  @Override
  public final void onWaitingForCard(WisePadController.CheckCardMode checkCardMode) {
    // Null is both the start value and the result for a null argument or a constant with no case
    // below; showWaiting must therefore accept null as a card mode.
    ReaderContext.CardMode integratorCardMode = null;
    if (checkCardMode == null) {
        integratorCardMode = null;
    } else {
        // Constants map one to one by name; for example TAP becomes ReaderContext.CardMode.TAP. A
        // new controller constant without a case here falls to default and is sent as null.
        switch (checkCardMode) {
            case SWIPE_OR_INSERT:
                integratorCardMode = ReaderContext.CardMode.SWIPE_OR_INSERT;
                break;
            case SWIPE:
                integratorCardMode = ReaderContext.CardMode.SWIPE;
                break;
            case INSERT:
                integratorCardMode = ReaderContext.CardMode.INSERT;
                break;
            case TAP:
                integratorCardMode = ReaderContext.CardMode.TAP;
                break;
            default:
                integratorCardMode = null;
                break;
        }
    }
    // Called even when the mode is null, so the context is told it is waiting in every case.
    context.showWaiting(integratorCardMode);
  }

  // onReturnCheckCardResult: WisePadController.CheckCardResult checkCardResult, Hashtable<String,String> decodeData
  @Override
  public final void onReturnCheckCardResult(WisePadController.CheckCardResult checkCardResult, Hashtable<String,String> decodeData) {
    // Unlike the other enums here, check-card results are converted by ResultMapper, the same
    // conversion used for magnetic-stripe card numbers below.
    ReaderContext.CheckCardResult integratorCheckCardResult = ResultMapper.mapCheckCardResult(checkCardResult);
    // The decoded card table is passed on as the same Hashtable reference, unfiltered.
    context.handleCheckCardResult(integratorCheckCardResult, decodeData);
  }

  // onBTv2Detected
  // deprecated
  @Override
  @Deprecated
  public final void onBTv2Detected() {}

  // onBTv2DeviceListRefresh: List<BluetoothDevice> foundDevices
  @Override
  public final void onBTv2DeviceListRefresh(List<BluetoothDevice> foundDevices) {
    // no operation onBTv2DeviceListRefresh (not mapped to the integrator callback)
  }

  // onBTv2Connected: BluetoothDevice bluetoothDevice
  @Override
  public final void onBTv2Connected(BluetoothDevice bluetoothDevice) {
    // The BluetoothDevice argument is dropped; the context only learns that a classic Bluetooth
    // connection was made, not with which device.
    context.connectedV2();
  }

  // onBTv2Disconnected
  @Override
  public final void onBTv2Disconnected() {
    // no operation onBTv2Disconnected (not mapped to the integrator callback)
  }

  // onBTv2ScanStopped
  // no operation onBTv2ScanStopped (not mapped to the integrator callback)
  @Override
  public final void onBTv2ScanStopped(){}

  // onBTv2ScanTimeout
  // no operation onBTv2ScanTimeout (not mapped to the integrator callback)
  @Override
  public final void onBTv2ScanTimeout(){}

  // onBTv4DeviceListRefresh: List<BluetoothDevice> foundDevices
  @Override
  public final void onBTv4DeviceListRefresh(List<BluetoothDevice> foundDevices){
    // no operation onBTv4DeviceListRefresh (not mapped to the integrator callback)
  }

  // onBTv4Connected
  @Override
  public final void onBTv4Connected(){
    // The BLE connect event has no device argument, so it maps to its own context method instead
    // of sharing connectedV2.
    context.connectedV4();
  }

  // onBTv4Disconnected
  // no operation onBTv4Disconnected (not mapped to the integrator callback)
  @Override
  public final void onBTv4Disconnected(){}

  // onBTv4ScanStopped
  // no operation onBTv4ScanStopped (not mapped to the integrator callback)
  @Override
  public final void onBTv4ScanStopped(){}

  // onBTv4ScanTimeout
  // no operation onBTv4ScanTimeout (not mapped to the integrator callback)
  @Override
  public final void onBTv4ScanTimeout(){}

  // onReturnCancelCheckCardResult: boolean isSuccess
  @Override
  public final void onReturnCancelCheckCardResult(boolean isSuccess) {
    // The cancel outcome is passed as a plain boolean with no mapping.
    context.handleCancelCheckCard(isSuccess);
  }

  // onReturnStartEmvResult: WisePadController.StartEmvResult result, String ksn
  // no operation onReturnStartEmvResult (not mapped to the integrator callback)
  @Override
  public final void onReturnStartEmvResult(WisePadController.StartEmvResult result, String ksn) {}

  // onReturnDeviceInfo: Hashtable<String,String> deviceInfoTable
  @Override
  public final void onReturnDeviceInfo(Hashtable<String,String> deviceInfoTable) {
    // The device-info table reaches the context as the same reference the controller supplied.
    context.handleDeviceInfo(deviceInfoTable);
  }

  // onReturnEmvTransactionLog: String[] transactionLogs
  // no operation onReturnEmvTransactionLog (not mapped to the integrator callback)
  @Override
  public final void onReturnEmvTransactionLog(String[] transactionLogs) {}

  // onReturnEmvLoadLog: String[] loadLogs
  // no operation onReturnEmvLoadLog (not mapped to the integrator callback)
  @Override
  public final void onReturnEmvLoadLog(String[] loadLogs) {}

  // onReturnTransactionResult: WisePadController.TransactionResult transResult
  // deprecated
  @Override
  @Deprecated
  public final void onReturnTransactionResult(WisePadController.TransactionResult transResult) {}

  // onReturnTransactionResult: WisePadController.TransactionResult transResult, Hashtable<String,String> data
  @Override
  public final void onReturnTransactionResult(WisePadController.TransactionResult transResult, Hashtable<String,String> data) {
    // Stays null for a null outcome or for any controller constant without a case, so
    // handleTransactionOutcome can receive null.
    ReaderContext.TransactionOutcome integratorTransactionResult = null;
    if (transResult == null) {
        integratorTransactionResult = null;
    } else {
        // Sixteen outcomes are mapped by identical name; for example CAPK_FAIL becomes
        // TransactionOutcome.CAPK_FAIL.
        switch (transResult) {
            case APPROVED:
                integratorTransactionResult = ReaderContext.TransactionOutcome.APPROVED;
                break;
            case TERMINATED:
                integratorTransactionResult = ReaderContext.TransactionOutcome.TERMINATED;
                break;
            case DECLINED:
                integratorTransactionResult = ReaderContext.TransactionOutcome.DECLINED;
                break;
            case CANCEL:
                integratorTransactionResult = ReaderContext.TransactionOutcome.CANCEL;
                break;
            case CAPK_FAIL:
                integratorTransactionResult = ReaderContext.TransactionOutcome.CAPK_FAIL;
                break;
            case NOT_ICC:
                integratorTransactionResult = ReaderContext.TransactionOutcome.NOT_ICC;
                break;
            case SELECT_APP_FAIL:
                integratorTransactionResult = ReaderContext.TransactionOutcome.SELECT_APP_FAIL;
                break;
            case DEVICE_ERROR:
                integratorTransactionResult = ReaderContext.TransactionOutcome.DEVICE_ERROR;
                break;
            case APPLICATION_BLOCKED:
                integratorTransactionResult = ReaderContext.TransactionOutcome.APPLICATION_BLOCKED;
                break;
            case ICC_CARD_REMOVED:
                integratorTransactionResult = ReaderContext.TransactionOutcome.ICC_CARD_REMOVED;
                break;
            case CARD_BLOCKED:
                integratorTransactionResult = ReaderContext.TransactionOutcome.CARD_BLOCKED;
                break;
            case CARD_NOT_SUPPORTED:
                integratorTransactionResult = ReaderContext.TransactionOutcome.CARD_NOT_SUPPORTED;
                break;
            case CONDITION_NOT_SATISFIED:
                integratorTransactionResult = ReaderContext.TransactionOutcome.CONDITION_NOT_SATISFIED;
                break;
            case INVALID_ICC_DATA:
                integratorTransactionResult = ReaderContext.TransactionOutcome.INVALID_ICC_DATA;
                break;
            case MISSING_MANDATORY_DATA:
                integratorTransactionResult = ReaderContext.TransactionOutcome.MISSING_MANDATORY_DATA;
                break;
            case NO_EMV_APPS:
                integratorTransactionResult = ReaderContext.TransactionOutcome.NO_EMV_APPS;
                break;
            default:
                integratorTransactionResult = null;
                break;
        }
    }
    // Only the outcome is forwarded; the data table that comes with this callback is not passed to
    // the context.
    context.handleTransactionOutcome(integratorTransactionResult);
  }

  // onReturnBatchData: String tlv
  @Override
  public final void onReturnBatchData(String tlv) {
    // The batch data goes on as a raw TLV string; no parsing happens here.
    context.handleBatchData(tlv);
  }

  // onReturnTransactionLog: String tlv
  // deprecated
  @Override
  @Deprecated
  public final void onReturnTransactionLog(String tlv) {}

  // onReturnReversalData: String tlv
  @Override
  public final void onReturnReversalData(String tlv) {
    // Reversal data is forwarded as the raw TLV string, just as batch data is.
    context.handleReversalData(tlv);
  }

  // onReturnAmountConfirmResult: boolean isConfirmed
  @Override
  public final void onReturnAmountConfirmResult(boolean isConfirmed) {
    // Whether the cardholder confirmed the amount is passed through unchanged.
    context.handleAmountConfirm(isConfirmed);
  }

  // onReturnPinEntryResult: WisePadController.PinEntryResult pinEntryResult, Hashtable<String,String> data
  @Override
  public final void onReturnPinEntryResult(WisePadController.PinEntryResult pinEntryResult, Hashtable<String,String> data) {
    // Null for a null result or any unlisted constant, the same fallback the other enum
    // conversions use.
    ReaderContext.PinResult integratorPinResult = null;
    if (pinEntryResult == null) {
      integratorPinResult = null;
    } else {
      // Seven PIN results map by name; for example WRONG_PIN_LENGTH becomes
      // PinResult.WRONG_PIN_LENGTH.
      switch (pinEntryResult) {
        case ENTERED:
          integratorPinResult = ReaderContext.PinResult.ENTERED;
          break;
        case BYPASS:
          integratorPinResult = ReaderContext.PinResult.BYPASS;
          break;
        case CANCEL:
          integratorPinResult = ReaderContext.PinResult.CANCEL;
          break;
        case TIMEOUT:
          integratorPinResult = ReaderContext.PinResult.TIMEOUT;
          break;
        case KEY_ERROR:
          integratorPinResult = ReaderContext.PinResult.KEY_ERROR;
          break;
        case WRONG_PIN_LENGTH:
          integratorPinResult = ReaderContext.PinResult.WRONG_PIN_LENGTH;
          break;
        case INCORRECT_PIN:
          integratorPinResult = ReaderContext.PinResult.INCORRECT_PIN;
          break;
        default:
          integratorPinResult = null;
          break;
      }
    }
    // Unlike the transaction outcome, the PIN result keeps its data table, which is forwarded
    // together with the mapped value.
    context.handlePinResult(integratorPinResult, data);
  }

  // onReturnPrinterResult WisePadController.PrinterResult printerResult
  @Override
  public final void onReturnPrinterResult(WisePadController.PrinterResult printerResult) {
    // Only SUCCESS, NO_PAPER and WRONG_CMD have cases; a null input or any other constant reaches
    // handlePrinterResult as null.
    ReaderContext.PrinterResult integratorPrinterResult = null;
    if (printerResult == null) {
        integratorPrinterResult = null;
    } else {
        switch (printerResult) {
            case SUCCESS:
                integratorPrinterResult = ReaderContext.PrinterResult.SUCCESS;
                break;
            case NO_PAPER:
                integratorPrinterResult = ReaderContext.PrinterResult.NO_PAPER;
                break;
            case WRONG_CMD:
                integratorPrinterResult = ReaderContext.PrinterResult.WRONG_CMD;
                break;
            default:
                integratorPrinterResult = null;
                break;
        }
    }
    context.handlePrinterResult(integratorPrinterResult);
  }

  // onReturnAmount: Hashtable<String,String> data
  @Override
  public final void onReturnAmount(Hashtable<String,String> data) {
    // The amount table is forwarded without reading any of its keys.
    context.handleAmount(data);
  }

  // onReturnUpdateTerminalSettingResult: WisePadController.TerminalSettingStatus terminalSettingStatus
  @Override
  public final void onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus terminalSettingStatus) {
    // Update and read results share ResultMapper.mapTerminalSettingStatus, so both report the same
    // status vocabulary to the context.
    context.handleTerminalUpdate(ResultMapper.mapTerminalSettingStatus(terminalSettingStatus));
  }

  // onReturnReadTerminalSettingResult: WisePadController.TerminalSettingStatus terminalSettingStatus, String value
  @Override
  public final void onReturnReadTerminalSettingResult(WisePadController.TerminalSettingStatus terminalSettingStatus, String value) {
    // The read value is passed as it came, alongside the mapped status.
    context.handleTerminalRead(ResultMapper.mapTerminalSettingStatus(terminalSettingStatus), value);
  }

  // onReturnEnableInputAmountResult: boolean isSuccess
  @Override
  public final void onReturnEnableInputAmountResult(boolean isSuccess) {
    // Enabling and disabling amount input each report to a separate context method.
    context.handleEnableAmountInput(isSuccess);
  }

  // onReturnDisableInputAmountResult: boolean isSuccess
  @Override
  public final void onReturnDisableInputAmountResult(boolean isSuccess) {
    context.handleDisableAmountInput(isSuccess);
  }

  // onReturnPhoneNumber: WisePadController.PhoneEntryResult phoneEntryResult, String phoneNumber
  @Override
  public final void onReturnPhoneNumber(WisePadController.PhoneEntryResult phoneEntryResult, String phoneNumber) {
    // Five phone-entry results map by name; null or any other constant becomes null.
    ReaderContext.PhoneEntryResult integratorPhoneEntryResult = null;
    if (phoneEntryResult == null) {
        integratorPhoneEntryResult = null;
    } else {
        switch (phoneEntryResult) {
            case ENTERED:
                integratorPhoneEntryResult = ReaderContext.PhoneEntryResult.ENTERED;
                break;
            case TIMEOUT:
                integratorPhoneEntryResult = ReaderContext.PhoneEntryResult.TIMEOUT;
                break;
            case CANCEL:
                integratorPhoneEntryResult = ReaderContext.PhoneEntryResult.CANCEL;
                break;
            case WRONG_LENGTH:
                integratorPhoneEntryResult = ReaderContext.PhoneEntryResult.WRONG_LENGTH;
                break;
            case BYPASS:
                integratorPhoneEntryResult = ReaderContext.PhoneEntryResult.BYPASS;
                break;
            default:
                integratorPhoneEntryResult = null;
                break;
        }
    }
    // The phone number string is forwarded with the mapped result, whatever that result is.
    context.handlePhoneNumber(integratorPhoneEntryResult, phoneNumber);
  }

  // onReturnEmvCardBalance: boolean isSuccess, String tlv
  @Override
  public final void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
    // The balance TLV is forwarded together with its success flag; no check ties the two together
    // here.
    context.handleCardBalance(isSuccess, tlv);
  }

  // onReturnEmvCardDataResult: boolean isSuccess, String tlv
  @Override
  public final void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
    // Card-data results follow the same success-plus-TLV pattern as the balance callback.
    context.handleCardData(isSuccess, tlv);
  }

  // onReturnEmvCardNumber: String cardNumber
  @Override
  public final void onReturnEmvCardNumber(String cardNumber) {
    // The EMV card number comes without a result enum, so it is forwarded alone.
    context.handleEmvCardNumber(cardNumber);
  }

  // onReturnMagStripeCardNumber: WisePadController.CheckCardResult checkCardResult, String cardNumber
  @Override
  public final void onReturnMagStripeCardNumber(WisePadController.CheckCardResult checkCardResult, String cardNumber) {
    // The magnetic-stripe path uses the same check-card conversion as onReturnCheckCardResult, so
    // both card-number paths report the same result enum.
    context.handleMagCardNumber(ResultMapper.mapCheckCardResult(checkCardResult), cardNumber);
  }

  // onReturnEncryptDataResult: String encryptedData, String ksn
  @Override
  public final void onReturnEncryptDataResult(String encryptedData, String ksn) {
    // Any missing or empty part counts as failure; for example encryptedData "A1B2" with ksn ""
    // gives handleEncryptResult(false, null). The null checks come first, so equals is never
    // called on null.
    if (encryptedData == null || ksn == null || encryptedData.equals("") || ksn.equals("") ) {
      context.handleEncryptResult(false, null);
    } else {
      // A fresh table is built on each success under the fixed keys "encryptedData" and "ksn",
      // which the context reads back.
      Hashtable<String, String> data = new Hashtable<String, String>();
      data.put("encryptedData", encryptedData);
      data.put("ksn", ksn);
      context.handleEncryptResult(true, data);
    }
  }

  // onReturnInjectSessionKeyResult: boolean isSuccess
  // no operation onReturnInjectSessionKeyResult (not mapped to the integrator callback)
  @Override
  public final void onReturnInjectSessionKeyResult(boolean isSuccess) {}

  // onReturnViposBatchExchangeApduResult: Hashtable<Integer,String> data
  // no operation onReturnViposBatchExchangeApduResult (not mapped to the integrator callback)
  @Override
  public final void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {}

  // onReturnViposExchangeApduResult: String apdu
  // no operation onReturnViposExchangeApduResult (not mapped to the integrator callback)
  @Override
  public final void onReturnViposExchangeApduResult(String apdu) {}

  // onRequestSelectApplication: ArrayList<String> appList
  @Override
  public final void onRequestSelectApplication(ArrayList<String> appList) {
    // The application list goes on as the same reference, with the second argument always false
    // from this path.
    context.selectApplication(appList, false);
  }

  // onRequestSetAmount
  @Override
  public final void onRequestSetAmount() {
    // This has no arguments; the context supplies the amount through its own means.
    context.requestAmount();
  }

  // onRequestPinEntry
  @Override
  public final void onRequestPinEntry() {
    // Controller PIN requests always map to KEYPAD as the PIN method.
    context.requestPin(ReaderContext.PinMethod.KEYPAD);
  }

  // onRequestCheckServerConnectivity
  @Override
  public final void onRequestCheckServerConnectivity() {
    // Goes through a static member of ReaderContext, not the held instance, and always sends true,
    // so the controller is told the server is reachable without a check here.
    ReaderContext.serverConnectivity.sendServerConnectivity(true);
  }

  // onRequestOnlineProcess: String tlv
  @Override
  public final void onRequestOnlineProcess(String tlv) {
    // The online-processing request carries its TLV unchanged to the context, which is expected to
    // answer the controller.
    context.processOnline(tlv);
  }

  // onRequestTerminalTime
  @Override
  public final void onRequestTerminalTime() {
    // The terminal-time request is forwarded without arguments.
    context.requestTerminalTime();
  }

  // onRequestDisplayText: WisePadController.DisplayText displayText
  @Override
  public final void onRequestDisplayText(WisePadController.DisplayText displayText) {
    // Null for a null prompt or any constant without a case; showDisplayText must accept null.
    ReaderContext.DisplayText integratorDisplayText = null;
    if (displayText == null) {
        integratorDisplayText = null;
    } else {
        // Every listed prompt maps to the ReaderContext constant of the same name; for example
        // LAST_PIN_TRY becomes DisplayText.LAST_PIN_TRY.
        switch (displayText) {
            case AMOUNT_OK_OR_NOT:
                integratorDisplayText = ReaderContext.DisplayText.AMOUNT_OK_OR_NOT;
                break;
            case APPROVED:
                integratorDisplayText = ReaderContext.DisplayText.APPROVED;
                break;
            case CALL_YOUR_BANK:
                integratorDisplayText = ReaderContext.DisplayText.CALL_YOUR_BANK;
                break;
            case CANCEL_OR_ENTER:
                integratorDisplayText = ReaderContext.DisplayText.CANCEL_OR_ENTER;
                break;
            case CARD_ERROR:
                integratorDisplayText = ReaderContext.DisplayText.CARD_ERROR;
                break;
            case DECLINED:
                integratorDisplayText = ReaderContext.DisplayText.DECLINED;
                break;
            case ENTER_PIN:
                integratorDisplayText = ReaderContext.DisplayText.ENTER_PIN;
                break;
            case INCORRECT_PIN:
                integratorDisplayText = ReaderContext.DisplayText.INCORRECT_PIN;
                break;
            case INSERT_CARD:
                integratorDisplayText = ReaderContext.DisplayText.INSERT_CARD;
                break;
            case NOT_ACCEPTED:
                integratorDisplayText = ReaderContext.DisplayText.NOT_ACCEPTED;
                break;
            case PIN_OK:
                integratorDisplayText = ReaderContext.DisplayText.PIN_OK;
                break;
            case PLEASE_WAIT:
                integratorDisplayText = ReaderContext.DisplayText.PLEASE_WAIT;
                break;
            case PROCESSING_ERROR:
                integratorDisplayText = ReaderContext.DisplayText.PROCESSING_ERROR;
                break;
            case REMOVE_CARD:
                integratorDisplayText = ReaderContext.DisplayText.REMOVE_CARD;
                break;
            case USE_CHIP_READER:
                integratorDisplayText = ReaderContext.DisplayText.USE_CHIP_READER;
                break;
            case USE_MAG_STRIPE:
                integratorDisplayText = ReaderContext.DisplayText.USE_MAG_STRIPE;
                break;
            case TRY_AGAIN:
              integratorDisplayText = ReaderContext.DisplayText.TRY_AGAIN;
              break;
            case REFER_TO_YOUR_PAYMENT_DEVICE:
              integratorDisplayText = ReaderContext.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
              break;
            case TRANSACTION_TERMINATED:
              integratorDisplayText = ReaderContext.DisplayText.TRANSACTION_TERMINATED;
              break;
            case TRY_ANOTHER_INTERFACE:
              integratorDisplayText = ReaderContext.DisplayText.TRY_ANOTHER_INTERFACE;
              break;
            case ONLINE_REQUIRED:
              integratorDisplayText = ReaderContext.DisplayText.ONLINE_REQUIRED;
              break;
            case PROCESSING:
              integratorDisplayText = ReaderContext.DisplayText.PROCESSING;
              break;
            case WELCOME:
              integratorDisplayText = ReaderContext.DisplayText.WELCOME;
              break;
            case PRESENT_ONLY_ONE_CARD:
              integratorDisplayText = ReaderContext.DisplayText.PRESENT_ONLY_ONE_CARD;
              break;
            case CAPK_LOADING_FAILED:
              integratorDisplayText = ReaderContext.DisplayText.CAPK_LOADING_FAILED;
              break;
            case LAST_PIN_TRY:
              integratorDisplayText = ReaderContext.DisplayText.LAST_PIN_TRY;
              break;
            case SELECT_ACCOUNT:
              integratorDisplayText = ReaderContext.DisplayText.SELECT_ACCOUNT;
              break;
            case ENTER_AMOUNT:
              integratorDisplayText = ReaderContext.DisplayText.ENTER_AMOUNT;
              break;
            case INSERT_OR_TAP_CARD:
              integratorDisplayText = ReaderContext.DisplayText.INSERT_OR_TAP_CARD;
              break;
            case APPROVED_PLEASE_SIGN:
              integratorDisplayText = ReaderContext.DisplayText.APPROVED_PLEASE_SIGN;
              break;
            case TAP_CARD_AGAIN:
              integratorDisplayText = ReaderContext.DisplayText.TAP_CARD_AGAIN;
              break;
            case AUTHORISING:
              integratorDisplayText = ReaderContext.DisplayText.AUTHORISING;
              break;
            case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
              integratorDisplayText = ReaderContext.DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
              break;
            case INSERT_OR_SWIPE_CARD:
              integratorDisplayText = ReaderContext.DisplayText.INSERT_OR_SWIPE_CARD;
              break;
            case MULTIPLE_CARDS_DETECTED:
              integratorDisplayText = ReaderContext.DisplayText.MULTIPLE_CARDS_DETECTED;
              break;
            default:
                integratorDisplayText = null;
                break;
        }
    }
    // The mapped prompt is shown even when it is null, so the context decides what an unmapped
    // prompt displays.
    context.showDisplayText(integratorDisplayText);
  }

  // onRequestClearDisplay
  @Override
  public final void onRequestClearDisplay() {
    // Clearing the display is forwarded with no arguments.
    context.clearDisplay();
  }

  // onRequestReferProcess: String pan
  // deprecated
  @Override
  @Deprecated
  public final void onRequestReferProcess(String pan) {}

  // onRequestAdviceProcess: String tlv
  // deprecated
  @Override
  @Deprecated
  public final void onRequestAdviceProcess(String tlv) {}

  // onRequestFinalConfirm
  @Override
  public final void onRequestFinalConfirm(){
    // The final-confirmation request goes on with no arguments.
    context.finalConfirm();
  }

  // onRequestVerifyID: String tlv
  @Override
  public final void onRequestVerifyID(String tlv) {
    // The ID-verification TLV is forwarded unparsed.
    context.verifyId(tlv);
  }

  // onRequestInsertCard
  // deprecated
  @Override
  @Deprecated
  public final void onRequestInsertCard() {
    // This deprecated request reuses the waiting path with INSERT, the same call onWaitingForCard
    // makes for an INSERT mode.
    context.showWaiting(ReaderContext.CardMode.INSERT);
  }

  // onRequestPrinterData: int index, boolean isReprint
  @Override
  public final void onRequestPrinterData(int index, boolean isReprint) {
    // The printer index and reprint flag are passed through as they came.
    context.printData(index, isReprint);
  }

  // onPrinterOperationEnd: no parameters
  @Override
  public final void onPrinterOperationEnd() {
    // The end of a printer operation is forwarded with no arguments.
    context.printerEnd();
  }

  // onBatteryLow: WisePadController.BatteryStatus batteryStatus
  @Override
  public final void onBatteryLow(WisePadController.BatteryStatus batteryStatus) {
    // Only LOW and CRITICALLY_LOW have cases; null or any other status becomes null.
    ReaderContext.BatteryStatus integratorBatteryStatus = null;
    if (batteryStatus == null) {
        integratorBatteryStatus = null;
    } else {
        switch (batteryStatus) {
            case LOW:
                integratorBatteryStatus = ReaderContext.BatteryStatus.LOW;
                break;
            case CRITICALLY_LOW:
                integratorBatteryStatus = ReaderContext.BatteryStatus.CRITICALLY_LOW;
                break;
            default:
                integratorBatteryStatus = null;
                break;
        }
    }
    // Called even when the status maps to null.
    context.handleBattery(integratorBatteryStatus);
  }

  // onBTv2DeviceNotFound
  // deprecated
  @Override
  @Deprecated
  public final void onBTv2DeviceNotFound() {}

  // onAudioDeviceNotFound
  @Override
  public final void onAudioDeviceNotFound() {
    // The only audio event forwarded; plug and unplug events are dropped.
    context.audioNotFound();
  }

  // onDevicePlugged
  @Override
  public final void onDevicePlugged() {
    // no operation onDevicePlugged (not mapped to the integrator callback)
  }

  // onDeviceUnplugged
  @Override
  public final void onDeviceUnplugged() {
    // no operation onDeviceUnplugged (not mapped to the integrator callback)
  }

  // onError: WisePadController.Error errorState
  @Override
  public final void onError(WisePadController.Error errorState) {
    // This result is distinct from ErrorCode.UNKNOWN: the controller's UNKNOWN maps to UNKNOWN,
    // while a null error or an unlisted constant becomes null.
    ReaderContext.ErrorCode integratorErrorState = null;

    if (errorState == null) {
        integratorErrorState = null;
    } else {
        // Fifteen error constants map by identical name; for example FAIL_TO_START_SERIAL becomes
        // ErrorCode.FAIL_TO_START_SERIAL.
        switch (errorState) {
          case UNKNOWN:
            integratorErrorState = ReaderContext.ErrorCode.UNKNOWN;
            break;
          case CMD_NOT_AVAILABLE:
            integratorErrorState = ReaderContext.ErrorCode.CMD_NOT_AVAILABLE;
            break;
          case TIMEOUT:
            integratorErrorState = ReaderContext.ErrorCode.TIMEOUT;
            break;
          case DEVICE_BUSY:
            integratorErrorState = ReaderContext.ErrorCode.DEVICE_BUSY;
            break;
          case INPUT_INVALID:
            integratorErrorState = ReaderContext.ErrorCode.INPUT_INVALID;
            break;
          case CRC_ERROR:
            integratorErrorState = ReaderContext.ErrorCode.CRC_ERROR;
            break;
          case COMM_ERROR:
            integratorErrorState = ReaderContext.ErrorCode.COMM_ERROR;
            break;
          case FAIL_TO_START_BTV2:
            integratorErrorState = ReaderContext.ErrorCode.FAIL_TO_START_BTV2;
            break;
          case FAIL_TO_START_BTV4:
            integratorErrorState = ReaderContext.ErrorCode.FAIL_TO_START_BTV4;
            break;
          case FAIL_TO_START_AUDIO:
            integratorErrorState = ReaderContext.ErrorCode.FAIL_TO_START_AUDIO;
            break;
          case INVALID_FUNCTION_IN_CURRENT_MODE:
            integratorErrorState = ReaderContext.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE;
            break;
          case COMM_LINK_UNINITIALIZED:
            integratorErrorState = ReaderContext.ErrorCode.COMM_LINK_UNINITIALIZED;
            break;
          case ILLEGAL_STATE:
            integratorErrorState = ReaderContext.ErrorCode.ILLEGAL_STATE;
            break;
          case BTV4_NOT_SUPPORTED:
            integratorErrorState = ReaderContext.ErrorCode.BTV4_NOT_SUPPORTED;
            break;
          case FAIL_TO_START_SERIAL:
            integratorErrorState = ReaderContext.ErrorCode.FAIL_TO_START_SERIAL;
            break;
          default:
            integratorErrorState = null;
            break;
        }
    }
    // Every error goes to the one handleError entry point, including a null one.
    context.handleError(integratorErrorState);
  }
}
