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
  private ReaderContext controller;

  protected ControllerListenerBridge(ReaderContext controller) {
    this.controller = controller;
  }

  // onWaitingForCard: WisePadController.CheckCardMode checkCardMode
  @Override
  public final void onWaitingForCard(WisePadController.CheckCardMode checkCardMode) {
    com.bbpos.transport.ReaderContext.CardMode integratorCardMode = null;
    if (checkCardMode == null) {
        integratorCardMode = null;
    } else {
        switch (checkCardMode) {
            case SWIPE_OR_INSERT:
                integratorCardMode = com.bbpos.transport.ReaderContext.CardMode.SWIPE_OR_INSERT;
                break;
            case SWIPE:
                integratorCardMode = com.bbpos.transport.ReaderContext.CardMode.SWIPE;
                break;
            case INSERT:
                integratorCardMode = com.bbpos.transport.ReaderContext.CardMode.INSERT;
                break;
            case TAP:
                integratorCardMode = com.bbpos.transport.ReaderContext.CardMode.TAP;
                break;
            default:
                integratorCardMode = null;
                break;
        }
    }
    controller.showWaiting(integratorCardMode);
  }

  // onReturnCheckCardResult: WisePadController.CheckCardResult checkCardResult, Hashtable<String,String> decodeData
  @Override
  public final void onReturnCheckCardResult(WisePadController.CheckCardResult checkCardResult, Hashtable<String,String> decodeData) {
    com.bbpos.transport.ReaderContext.CheckCardResult integratorCheckCardResult = com.bbpos.transport.ResultMapper.mapCheckCardResult(checkCardResult);
    controller.handleCheckCardResult(integratorCheckCardResult, decodeData);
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
    controller.connectedV2();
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
    controller.connectedV4();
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
    controller.handleCancelCheckCard(isSuccess);
  }

  // onReturnStartEmvResult: WisePadController.StartEmvResult result, String ksn
  // no operation onReturnStartEmvResult (not mapped to the integrator callback)
  @Override
  public final void onReturnStartEmvResult(WisePadController.StartEmvResult result, String ksn) {}

  // onReturnDeviceInfo: Hashtable<String,String> deviceInfoTable
  @Override
  public final void onReturnDeviceInfo(Hashtable<String,String> deviceInfoTable) {
    controller.handleDeviceInfo(deviceInfoTable);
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
    com.bbpos.transport.ReaderContext.TransactionOutcome integratorTransactionResult = null;
    if (transResult == null) {
        integratorTransactionResult = null;
    } else {
        switch (transResult) {
            case APPROVED:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.APPROVED;
                break;
            case TERMINATED:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.TERMINATED;
                break;
            case DECLINED:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.DECLINED;
                break;
            case CANCEL:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.CANCEL;
                break;
            case CAPK_FAIL:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.CAPK_FAIL;
                break;
            case NOT_ICC:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.NOT_ICC;
                break;
            case SELECT_APP_FAIL:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.SELECT_APP_FAIL;
                break;
            case DEVICE_ERROR:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.DEVICE_ERROR;
                break;
            case APPLICATION_BLOCKED:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.APPLICATION_BLOCKED;
                break;
            case ICC_CARD_REMOVED:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.ICC_CARD_REMOVED;
                break;
            case CARD_BLOCKED:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.CARD_BLOCKED;
                break;
            case CARD_NOT_SUPPORTED:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.CARD_NOT_SUPPORTED;
                break;
            case CONDITION_NOT_SATISFIED:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.CONDITION_NOT_SATISFIED;
                break;
            case INVALID_ICC_DATA:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.INVALID_ICC_DATA;
                break;
            case MISSING_MANDATORY_DATA:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.MISSING_MANDATORY_DATA;
                break;
            case NO_EMV_APPS:
                integratorTransactionResult = com.bbpos.transport.ReaderContext.TransactionOutcome.NO_EMV_APPS;
                break;
            default:
                integratorTransactionResult = null;
                break;
        }
    }
    controller.handleTransactionOutcome(integratorTransactionResult);
  }

  // onReturnBatchData: String tlv
  @Override
  public final void onReturnBatchData(String tlv) {
    controller.handleBatchData(tlv);
  }

  // onReturnTransactionLog: String tlv
  // deprecated
  @Override
  @Deprecated
  public final void onReturnTransactionLog(String tlv) {}

  // onReturnReversalData: String tlv
  @Override
  public final void onReturnReversalData(String tlv) {
    controller.handleReversalData(tlv);
  }

  // onReturnAmountConfirmResult: boolean isConfirmed
  @Override
  public final void onReturnAmountConfirmResult(boolean isConfirmed) {
    controller.handleAmountConfirm(isConfirmed);
  }

  // onReturnPinEntryResult: WisePadController.PinEntryResult pinEntryResult, Hashtable<String,String> data
  @Override
  public final void onReturnPinEntryResult(WisePadController.PinEntryResult pinEntryResult, Hashtable<String,String> data) {
    com.bbpos.transport.ReaderContext.PinResult integratorPinResult = null;
    if (pinEntryResult == null) {
      integratorPinResult = null;
    } else {
      switch (pinEntryResult) {
        case ENTERED:
          integratorPinResult = com.bbpos.transport.ReaderContext.PinResult.ENTERED;
          break;
        case BYPASS:
          integratorPinResult = com.bbpos.transport.ReaderContext.PinResult.BYPASS;
          break;
        case CANCEL:
          integratorPinResult = com.bbpos.transport.ReaderContext.PinResult.CANCEL;
          break;
        case TIMEOUT:
          integratorPinResult = com.bbpos.transport.ReaderContext.PinResult.TIMEOUT;
          break;
        case KEY_ERROR:
          integratorPinResult = com.bbpos.transport.ReaderContext.PinResult.KEY_ERROR;
          break;
        case WRONG_PIN_LENGTH:
          integratorPinResult = com.bbpos.transport.ReaderContext.PinResult.WRONG_PIN_LENGTH;
          break;
        case INCORRECT_PIN:
          integratorPinResult = com.bbpos.transport.ReaderContext.PinResult.INCORRECT_PIN;
          break;
        default:
          integratorPinResult = null;
          break;
      }
    }
    controller.handlePinResult(integratorPinResult, data);
  }

  // onReturnPrinterResult WisePadController.PrinterResult printerResult
  @Override
  public final void onReturnPrinterResult(WisePadController.PrinterResult printerResult) {
    com.bbpos.transport.ReaderContext.PrinterResult integratorPrinterResult = null;
    if (printerResult == null) {
        integratorPrinterResult = null;
    } else {
        switch (printerResult) {
            case SUCCESS:
                integratorPrinterResult = com.bbpos.transport.ReaderContext.PrinterResult.SUCCESS;
                break;
            case NO_PAPER:
                integratorPrinterResult = com.bbpos.transport.ReaderContext.PrinterResult.NO_PAPER;
                break;
            case WRONG_CMD:
                integratorPrinterResult = com.bbpos.transport.ReaderContext.PrinterResult.WRONG_CMD;
                break;
            default:
                integratorPrinterResult = null;
                break;
        }
    }
    controller.handlePrinterResult(integratorPrinterResult);
  }

  // onReturnAmount: Hashtable<String,String> data
  @Override
  public final void onReturnAmount(Hashtable<String,String> data) {
    controller.handleAmount(data);
  }

  // onReturnUpdateTerminalSettingResult: WisePadController.TerminalSettingStatus terminalSettingStatus
  @Override
  public final void onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus terminalSettingStatus) {
    controller.handleTerminalUpdate(ResultMapper.mapTerminalSettingStatus(terminalSettingStatus));
  }

  // onReturnReadTerminalSettingResult: WisePadController.TerminalSettingStatus terminalSettingStatus, String value
  @Override
  public final void onReturnReadTerminalSettingResult(WisePadController.TerminalSettingStatus terminalSettingStatus, String value) {
    controller.handleTerminalRead(ResultMapper.mapTerminalSettingStatus(terminalSettingStatus), value);
  }

  // onReturnEnableInputAmountResult: boolean isSuccess
  @Override
  public final void onReturnEnableInputAmountResult(boolean isSuccess) {
    controller.handleEnableAmountInput(isSuccess);
  }

  // onReturnDisableInputAmountResult: boolean isSuccess
  @Override
  public final void onReturnDisableInputAmountResult(boolean isSuccess) {
    controller.handleDisableAmountInput(isSuccess);
  }

  // onReturnPhoneNumber: WisePadController.PhoneEntryResult phoneEntryResult, String phoneNumber
  @Override
  public final void onReturnPhoneNumber(WisePadController.PhoneEntryResult phoneEntryResult, String phoneNumber) {
    com.bbpos.transport.ReaderContext.PhoneEntryResult integratorPhoneEntryResult = null;
    if (phoneEntryResult == null) {
        integratorPhoneEntryResult = null;
    } else {
        switch (phoneEntryResult) {
            case ENTERED:
                integratorPhoneEntryResult = com.bbpos.transport.ReaderContext.PhoneEntryResult.ENTERED;
                break;
            case TIMEOUT:
                integratorPhoneEntryResult = com.bbpos.transport.ReaderContext.PhoneEntryResult.TIMEOUT;
                break;
            case CANCEL:
                integratorPhoneEntryResult = com.bbpos.transport.ReaderContext.PhoneEntryResult.CANCEL;
                break;
            case WRONG_LENGTH:
                integratorPhoneEntryResult = com.bbpos.transport.ReaderContext.PhoneEntryResult.WRONG_LENGTH;
                break;
            case BYPASS:
                integratorPhoneEntryResult = com.bbpos.transport.ReaderContext.PhoneEntryResult.BYPASS;
                break;
            default:
                integratorPhoneEntryResult = null;
                break;
        }
    }
    controller.handlePhoneNumber(integratorPhoneEntryResult, phoneNumber);
  }

  // onReturnEmvCardBalance: boolean isSuccess, String tlv
  @Override
  public final void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
    controller.handleCardBalance(isSuccess, tlv);
  }

  // onReturnEmvCardDataResult: boolean isSuccess, String tlv
  @Override
  public final void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
    controller.handleCardData(isSuccess, tlv);
  }

  // onReturnEmvCardNumber: String cardNumber
  @Override
  public final void onReturnEmvCardNumber(String cardNumber) {
    controller.handleEmvCardNumber(cardNumber);
  }

  // onReturnMagStripeCardNumber: WisePadController.CheckCardResult checkCardResult, String cardNumber
  @Override
  public final void onReturnMagStripeCardNumber(WisePadController.CheckCardResult checkCardResult, String cardNumber) {
    controller.handleMagCardNumber(ResultMapper.mapCheckCardResult(checkCardResult), cardNumber);
  }

  // onReturnEncryptDataResult: String encryptedData, String ksn
  @Override
  public final void onReturnEncryptDataResult(String encryptedData, String ksn) {
    if (encryptedData == null || ksn == null || encryptedData.equals("") || ksn.equals("") ) {
      controller.handleEncryptResult(false, (Hashtable<java.lang.String,java.lang.String>)null);
    } else {
      Hashtable<String, String> data = new Hashtable<String, String>();
      data.put("encryptedData", encryptedData);
      data.put("ksn", ksn);
      controller.handleEncryptResult(true, data);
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
    controller.selectApplication(appList, false);
  }

  // onRequestSetAmount
  @Override
  public final void onRequestSetAmount() {
    controller.requestAmount();
  }

  // onRequestPinEntry
  @Override
  public final void onRequestPinEntry() {
    controller.requestPin(com.bbpos.transport.ReaderContext.PinMethod.KEYPAD);
  }

  // onRequestCheckServerConnectivity
  @Override
  public final void onRequestCheckServerConnectivity() {
    ReaderContext.serverConnectivity.sendServerConnectivity(true);
  }

  // onRequestOnlineProcess: String tlv
  @Override
  public final void onRequestOnlineProcess(String tlv) {
    controller.processOnline(tlv);
  }

  // onRequestTerminalTime
  @Override
  public final void onRequestTerminalTime() {
    controller.requestTerminalTime();
  }

  // onRequestDisplayText: WisePadController.DisplayText displayText
  @Override
  public final void onRequestDisplayText(WisePadController.DisplayText displayText) {
    com.bbpos.transport.ReaderContext.DisplayText integratorDisplayText = null;
    if (displayText == null) {
        integratorDisplayText = null;
    } else {
        switch (displayText) {
            case AMOUNT_OK_OR_NOT:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.AMOUNT_OK_OR_NOT;
                break;
            case APPROVED:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.APPROVED;
                break;
            case CALL_YOUR_BANK:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.CALL_YOUR_BANK;
                break;
            case CANCEL_OR_ENTER:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.CANCEL_OR_ENTER;
                break;
            case CARD_ERROR:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.CARD_ERROR;
                break;
            case DECLINED:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.DECLINED;
                break;
            case ENTER_PIN:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.ENTER_PIN;
                break;
            case INCORRECT_PIN:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.INCORRECT_PIN;
                break;
            case INSERT_CARD:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.INSERT_CARD;
                break;
            case NOT_ACCEPTED:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.NOT_ACCEPTED;
                break;
            case PIN_OK:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.PIN_OK;
                break;
            case PLEASE_WAIT:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.PLEASE_WAIT;
                break;
            case PROCESSING_ERROR:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.PROCESSING_ERROR;
                break;
            case REMOVE_CARD:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.REMOVE_CARD;
                break;
            case USE_CHIP_READER:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.USE_CHIP_READER;
                break;
            case USE_MAG_STRIPE:
                integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.USE_MAG_STRIPE;
                break;
            case TRY_AGAIN:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.TRY_AGAIN;
              break;
            case REFER_TO_YOUR_PAYMENT_DEVICE:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
              break;
            case TRANSACTION_TERMINATED:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.TRANSACTION_TERMINATED;
              break;
            case TRY_ANOTHER_INTERFACE:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.TRY_ANOTHER_INTERFACE;
              break;
            case ONLINE_REQUIRED:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.ONLINE_REQUIRED;
              break;
            case PROCESSING:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.PROCESSING;
              break;
            case WELCOME:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.WELCOME;
              break;
            case PRESENT_ONLY_ONE_CARD:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.PRESENT_ONLY_ONE_CARD;
              break;
            case CAPK_LOADING_FAILED:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.CAPK_LOADING_FAILED;
              break;
            case LAST_PIN_TRY:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.LAST_PIN_TRY;
              break;
            case SELECT_ACCOUNT:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.SELECT_ACCOUNT;
              break;
            case ENTER_AMOUNT:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.ENTER_AMOUNT;
              break;
            case INSERT_OR_TAP_CARD:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.INSERT_OR_TAP_CARD;
              break;
            case APPROVED_PLEASE_SIGN:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.APPROVED_PLEASE_SIGN;
              break;
            case TAP_CARD_AGAIN:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.TAP_CARD_AGAIN;
              break;
            case AUTHORISING:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.AUTHORISING;
              break;
            case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
              break;
            case INSERT_OR_SWIPE_CARD:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.INSERT_OR_SWIPE_CARD;
              break;
            case MULTIPLE_CARDS_DETECTED:
              integratorDisplayText = com.bbpos.transport.ReaderContext.DisplayText.MULTIPLE_CARDS_DETECTED;
              break;
            default:
                integratorDisplayText = null;
                break;
        }
    }
    controller.showDisplayText(integratorDisplayText);
  }

  // onRequestClearDisplay
  @Override
  public final void onRequestClearDisplay() {
    controller.clearDisplay();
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
    controller.finalConfirm();
  }

  // onRequestVerifyID: String tlv
  @Override
  public final void onRequestVerifyID(String tlv) {
    controller.verifyId(tlv);
  }

  // onRequestInsertCard
  // deprecated
  @Override
  @Deprecated
  public final void onRequestInsertCard() {
    controller.showWaiting(com.bbpos.transport.ReaderContext.CardMode.INSERT);
  }

  // onRequestPrinterData: int index, boolean isReprint
  @Override
  public final void onRequestPrinterData(int index, boolean isReprint) {
    controller.printData(index, isReprint);
  }

  // onPrinterOperationEnd: no parameters
  @Override
  public final void onPrinterOperationEnd() {
    controller.printerEnd();
  }

  // onBatteryLow: WisePadController.BatteryStatus batteryStatus
  @Override
  public final void onBatteryLow(WisePadController.BatteryStatus batteryStatus) {
    com.bbpos.transport.ReaderContext.BatteryStatus integratorBatteryStatus = null;
    if (batteryStatus == null) {
        integratorBatteryStatus = null;
    } else {
        switch (batteryStatus) {
            case LOW:
                integratorBatteryStatus = com.bbpos.transport.ReaderContext.BatteryStatus.LOW;
                break;
            case CRITICALLY_LOW:
                integratorBatteryStatus = com.bbpos.transport.ReaderContext.BatteryStatus.CRITICALLY_LOW;
                break;
            default:
                integratorBatteryStatus = null;
                break;
        }
    }
    controller.handleBattery(integratorBatteryStatus);
  }

  // onBTv2DeviceNotFound
  // deprecated
  @Override
  @Deprecated
  public final void onBTv2DeviceNotFound() {}

  // onAudioDeviceNotFound
  @Override
  public final void onAudioDeviceNotFound() {
    controller.audioNotFound();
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
    com.bbpos.transport.ReaderContext.ErrorCode integratorErrorState = null;

    if (errorState == null) {
        integratorErrorState = null;
    } else {
        switch (errorState) {
          case UNKNOWN:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.UNKNOWN;
            break;
          case CMD_NOT_AVAILABLE:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.CMD_NOT_AVAILABLE;
            break;
          case TIMEOUT:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.TIMEOUT;
            break;
          case DEVICE_BUSY:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.DEVICE_BUSY;
            break;
          case INPUT_INVALID:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.INPUT_INVALID;
            break;
          case CRC_ERROR:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.CRC_ERROR;
            break;
          case COMM_ERROR:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.COMM_ERROR;
            break;
          case FAIL_TO_START_BTV2:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.FAIL_TO_START_BTV2;
            break;
          case FAIL_TO_START_BTV4:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.FAIL_TO_START_BTV4;
            break;
          case FAIL_TO_START_AUDIO:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.FAIL_TO_START_AUDIO;
            break;
          case INVALID_FUNCTION_IN_CURRENT_MODE:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE;
            break;
          case COMM_LINK_UNINITIALIZED:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.COMM_LINK_UNINITIALIZED;
            break;
          case ILLEGAL_STATE:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.ILLEGAL_STATE;
            break;
          case BTV4_NOT_SUPPORTED:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.BTV4_NOT_SUPPORTED;
            break;
          case FAIL_TO_START_SERIAL:
            integratorErrorState = com.bbpos.transport.ReaderContext.ErrorCode.FAIL_TO_START_SERIAL;
            break;
          default:
            integratorErrorState = null;
            break;
        }
    }
    controller.handleError(integratorErrorState);
  }
}
