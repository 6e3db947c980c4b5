/*
 * Exposes a printer adapter to bound clients through an AIDL stub, turning each printing request
 * into a queued message that release() runs against the current adapter. Messages run in queue
 * order, and each one that succeeds is removed. The first null or error result stops the run and
 * leaves that message and any after it queued, so the next request retries them before its own
 * work. A lost connection puts a reconnect to the adapter's address at the head of the queue. With
 * the ShtrihMobile adapter, one wait code puts a continue-print request there. setPrinter must
 * come before the other stub calls, since most of them use the adapter without a null check.
 */
package ru.valvovo.hardware.services.printer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.valvovo.hardware.printer.FiscalStateResponse;
import ru.valvovo.hardware.printer.GetCurrentCashResponse;
import ru.valvovo.hardware.printer.GetRegistersResponse;
import ru.valvovo.hardware.printer.IPrinterAdapter;
import ru.valvovo.hardware.printer.PrinterException;
import ru.valvovo.hardware.printer.PrinterFactory;
import ru.valvovo.hardware.printer.PrinterResponse;
import ru.valvovo.hardware.printer.PurchaseHolder;
import ru.valvovo.hardware.printer.ShtrihMobile.ShtrihMobileAdapter;
import ru.valvovo.hardware.printer.SimpleErrorResponse;
import ru.valvovo.hardware.printer.SlipParamEntry;
import ru.valvovo.hardware.printer.TaxHolder;

public class PrinterService extends Service {
    private static final String LogTag = "PRINTER SERVICE";

    /**
     * Plain ArrayList shared by all binder calls. Every binder method that adds to it, clears it
     * or drains it is synchronized on the binder, so binder threads never change it under
     * release().
     */
    private ArrayList<PrinterServiceMessage> mActionsQueue = new ArrayList<PrinterServiceMessage>();

    /**
     * Replaced on each setPrinter call; the queue is not cleared then, so messages left from a
     * failed run execute against the new adapter.
     */
    private IPrinterAdapter mPrinter;
    /**
     * Set by the first onBind and reset by onUnbind; while it is set, further onBind calls return
     * null instead of the stub.
     */
    private boolean isBinded;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = null;
        if (!isBinded) {
            isBinded = true;
            // A new binding starts with an empty queue, dropping any messages a previous client
            // left after a failed run.
            mActionsQueue.clear();
            binder = mBind;
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBinded = false;
        return super.onUnbind(intent);
    }
    /**
     * Each nested class captures one adapter call and its arguments at construction, so the
     * message can wait in the queue and run later, again after each failed run. A null returned
     * from action() reaches release() as a lost connection.
     */
    private static class Actions {

        private static class Connect extends PrinterServiceMessage {
            private final String address;

            /**
             * The address is taken from the adapter when release() queues the reconnect, not when
             * the reconnect runs.
             */
            private Connect(String address) { this.address = address; }

            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                // The adapter's boolean becomes a response: true gives SimpleOkResponse, false an
                // error with the CONNECTION_LOST code, which makes release() put another Connect
                // ahead of this one.
                return printer.Connect(address) ? new SimpleOkResponse() : new SimpleErrorResponse() {
                    @Override
                    public int getErrorCode() {
                        return IPrinterAdapter.SimpleError.CONNECTION_LOST.getValue();
                    }
                };
            }
        }

        private static class isAvailable extends PrinterServiceMessage {
            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.isAvailable();
            }
        }

        /**
         * This is also the message release() puts at the head of the queue when the wait code is
         * seen.
         */
        private static class ContinuePrint extends PrinterServiceMessage {
            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.ContinuePrint();
            }
        }

        private static class CancelInvoice extends PrinterServiceMessage {
            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.CancelInvoice();
            }
        }

        private static class OpenInvoice extends PrinterServiceMessage {
            /**
             * OpenInvoice and CloseInvoice keep the caller's lists by reference, unlike PrintSlip,
             * which copies its list.
             */
            private final List<TaxHolder> appliedTaxes;
            private final IPrinterAdapter.InvoiceTypes invoiceType;

            public OpenInvoice(IPrinterAdapter.InvoiceTypes invoiceType, List<TaxHolder> appliedTaxes) {
                this.invoiceType = invoiceType;
                this.appliedTaxes = appliedTaxes;
            }

            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.OpenInvoice(invoiceType, appliedTaxes);
            }
        }

        private static class CloseInvoice extends PrinterServiceMessage {
            private final String invoiceNumber;
            private final String approvalCode;
            private final IPrinterAdapter.PayTypes payType;
            private final List<PurchaseHolder> purchases;
            private final List<TaxHolder> appliedTaxes;
            private final IPrinterAdapter.InvoiceTypes invoiceType;
            private final double total;

            public CloseInvoice(IPrinterAdapter.InvoiceTypes invoiceType, String invoiceNumber, String approvalCode, IPrinterAdapter.PayTypes payType, List<PurchaseHolder> purchases, List<TaxHolder> appliedTaxes, double total) {
                this.invoiceType = invoiceType;
                this.invoiceNumber = invoiceNumber;
                this.approvalCode = approvalCode;
                this.payType = payType;
                this.purchases = purchases;
                this.appliedTaxes = appliedTaxes;
                this.total = total;
            }

            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.CloseInvoice(invoiceType, invoiceNumber, approvalCode, payType, purchases, appliedTaxes, total);
            }
        }

        private static class ReprintInvoice extends PrinterServiceMessage {
            private final String approvalCode;
            private final String invoiceNum;

            private ReprintInvoice(String invoiceNum, String approvalCode) {
                this.invoiceNum = invoiceNum;
                this.approvalCode = approvalCode;
            }

            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.ReprintInvoice(invoiceNum, approvalCode);
            }
        }

        private static class OpenShift extends PrinterServiceMessage {
            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.OpenShift();
            }
        }

        private static class CloseShift extends PrinterServiceMessage {
            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.CloseShift();
            }
        }

        private static class PrintXReport extends PrinterServiceMessage {
            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.PrintXReport();
            }
        }

        private static class Introduce extends PrinterServiceMessage {
            private final long amount;

            private Introduce(long amount) {
                this.amount = amount;
            }

            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.Introduce(amount);
            }
        }

        private static class CheckTaxes extends PrinterServiceMessage {
            private final List<TaxHolder> taxRates;

            private CheckTaxes(List<TaxHolder> taxRates) {
                this.taxRates = taxRates;
            }

            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                // The adapter answers with a Boolean that may be null. Null is passed on, so
                // release() treats it as a lost connection and queues a reconnect; true maps to
                // SimpleOkResponse and false to an error carrying TAXES_SYNCH.
                Boolean result = printer.synchronizeTaxes(taxRates);
                if(result == null) return null;
                return result ? new SimpleOkResponse() : new SimpleErrorResponse() {
                        @Override
                        public int getErrorCode() {
                            return IPrinterAdapter.SimpleError.TAXES_SYNCH.getValue();
                        }
                    };
            }
        }

        private static class CheckTaxCalcMode extends PrinterServiceMessage {
            private final int taxMode;

            private CheckTaxCalcMode(int mode) {
                this.taxMode = mode;
            }

            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                // Same three-way mapping as CheckTaxes, with TAX_MODE_SYNCH as the failure code.
                Boolean result = printer.synchronizeTaxCalcMode(taxMode);
                if(result == null) return null;
                return result ? new SimpleOkResponse() : new SimpleErrorResponse() {
                    @Override
                    public int getErrorCode() {
                        return IPrinterAdapter.SimpleError.TAX_MODE_SYNCH.getValue();
                    }
                };
            }
        }

        private static class SetUserData extends PrinterServiceMessage {
            private final Map<String, Object> params;

            private SetUserData(Map<String, Object> params) {
                this.params = params;
            }

            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.SetUserData(params);
            }
        }

        private static class PrintSlip extends PrinterServiceMessage {
            private final ArrayList<SlipParamEntry> params;

            private PrintSlip(List<SlipParamEntry> params) {
                // The list is copied when the message is built, so later changes to the caller's
                // list do not alter a queued slip, though the entries themselves are shared.
                this.params = new ArrayList<SlipParamEntry>(params);
            }

            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.PrintSlip(params);
            }
        }

        private static class GetFiscalState extends PrinterServiceMessage {
            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.getFiscalState();
            }
        }

        private static class GetRegisters extends PrinterServiceMessage {
            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.getRegisters();
            }
        }

        private static class GetCurrentCash extends PrinterServiceMessage {
            @Override
            protected PrinterResponse action(IPrinterAdapter printer) throws PrinterException {
                return printer.getCurrentCash();
            }
        }
    }

    /**
     * Methods that touch the queue lock this stub instance. The unsynchronized methods go straight
     * to the adapter and can run on another binder thread while release() is using it.
     */
    private final IPrinterService.Stub mBind = new IPrinterService.Stub() {
        // Compared with an error code only when the adapter is a ShtrihMobileAdapter.
        private static final int WAIT_FOR_PRINT = 88;

        @Override
        public void setPrinter(String printerName) throws RemoteException {
            // Builds the adapter from the application context and the given name through
            // PrinterFactory, replacing the previous reference.
            mPrinter = PrinterFactory.getPrinter(getApplicationContext(), printerName);
        }

        @Override
        public boolean enable() throws RemoteException {
            return mPrinter.Enable();
        }

        // Clearing the queue before Disable means no pending message, including a queued
        // reconnect, survives into the next enable.
        @Override
        public synchronized boolean disable() throws RemoteException {
            mActionsQueue.clear();
            return mPrinter.Disable();
        }

        @Override
        public boolean isEnabled() throws RemoteException {
            return mPrinter.isEnabled();
        }

        @Override
        public void onEnabled() throws RemoteException {
            mPrinter.onEnabled();
        }

        @Override
        public String getType() throws RemoteException {
            // The only accessor that tolerates a missing adapter; it returns null then.
            return mPrinter == null ? null : mPrinter.getType();
        }

        @Override
        public String getAddress() throws RemoteException {
            return mPrinter.getAddress();
        }
        @Override
        public String getName() throws RemoteException {
            return mPrinter.getName();
        }
        @Override
        public boolean connect(String connectionString) throws RemoteException {
            // Connect is attempted only while the adapter reports itself not enabled. An enabled
            // adapter counts as connected, and true is returned without calling Connect.
            if(!mPrinter.isEnabled())
                return mPrinter.Connect(connectionString);
            else
                return true;
        }

        // Pending messages are dropped first, so neither queued work nor a queued reconnect runs
        // after a later connect.
        @Override
        public synchronized void disconnect() throws RemoteException {
            mActionsQueue.clear();
            mPrinter.Disconnect();
        }

        @Override
        public void setPrinterSearchListener(IPrinterAdapter.PrinterSearchListener listener) throws RemoteException {
            mPrinter.setPrinterSearchListener(listener);
        }

        @Override
        public void setPrinterStateListener(IPrinterAdapter.PrinterStateListener listener) throws RemoteException {
            mPrinter.setPrinterStateListener(listener);
        }

        @Override
        public void setPasswords(String cashierPassword, String adminPassword, String accessPassword) throws RemoteException {
            mPrinter.SetPasswords(cashierPassword, adminPassword, accessPassword);
        }

        @Override
        public void setHeaderAndFooter(String header, String footer) throws RemoteException {
            mPrinter.SetHeaderAndFooter(header, footer);
        }

        @Override
        public void setInvoiceStrings(List<String> headerStrings, List<String> adviceStrings, String invoice, String approvalCode) throws RemoteException {
            mPrinter.SetInvoiceStrings(headerStrings, adviceStrings, invoice, approvalCode);
        }

        @Override
        public synchronized void clearMessageQueue() throws RemoteException {
            mActionsQueue.clear();
        }

        @Override
        public synchronized PrinterResponse release() throws RemoteException {
            // Stays null when the queue is empty, so a direct release() call with nothing queued
            // returns null.
            PrinterResponse response = null;
            Iterator<PrinterServiceMessage> iter = mActionsQueue.iterator();
            // Example: openShift fails with CONNECTION_LOST, leaving [Connect, OpenShift]. A later
            // closeShift makes it [Connect, OpenShift, CloseShift], and this loop reconnects,
            // opens the shift, closes it and returns the CloseShift response.
            while(iter.hasNext()) {
                final PrinterServiceMessage msg = iter.next();
                // The adapter is checked inside the loop, so an empty queue returns null even
                // without an adapter, and a missing adapter leaves every message queued.
                if(mPrinter == null) {
                    return new SimpleErrorResponse() {
                        @Override
                        public int getErrorCode() {
                            return IPrinterAdapter.SimpleError.CONNECTION_LOST.getValue();
                        }
                    };
                }

                // doAction turns adapter exceptions into error responses, so a null here comes
                // only from an action returning null.
                response = msg.doAction(mPrinter);
                if(response == null) {
                    // The list is changed only just before returning, so the abandoned iterator is
                    // never advanced over it. The failed message stays queued behind the new
                    // Connect and runs again on the next release.
                    mActionsQueue.add(0, new Actions.Connect(mPrinter.getAddress()));
                    return new SimpleErrorResponse() {
                        @Override
                        public int getErrorCode() {
                            return IPrinterAdapter.SimpleError.CONNECTION_LOST.getValue();
                        }
                    };
                } else if(response.isError()) {
                    // The error goes back to the caller with its message still queued. Only the
                    // two codes below add a recovery step ahead of it; any other error repeats on
                    // the next release unless the queue is cleared.
                    if (response.getErrorCode() == IPrinterAdapter.SimpleError.CONNECTION_LOST.getValue())
                        mActionsQueue.add(0, new Actions.Connect(mPrinter.getAddress()));
                    if (response.getErrorCode() == WAIT_FOR_PRINT && mPrinter instanceof ShtrihMobileAdapter)
                        mActionsQueue.add(0, new Actions.ContinuePrint());
                    return response;
                }
                // Removing only after success keeps the queue holding exactly the messages that
                // have not yet succeeded.
                iter.remove();
            }
            mActionsQueue.clear();
            return response;
        }

        @Override
        public IPrinterAdapter.SessionStates getSessionState() throws RemoteException {
            return mPrinter.getSessionState();
        }

        // Every request method has this shape: append its message at the tail, then release. Its
        // own result comes back only after any leftover messages have succeeded; if one of them
        // fails, that error is returned and the new message waits in the queue.
        @Override
        public synchronized PrinterResponse isAvailable() throws RemoteException {
            mActionsQueue.add(new Actions.isAvailable());
            return release();
        }

        @Override
        public synchronized PrinterResponse continuePrint() throws RemoteException {
            mActionsQueue.add(new Actions.ContinuePrint());
            return release();
        }

        @Override
        public synchronized PrinterResponse openShift() throws RemoteException {
            mActionsQueue.add(new Actions.OpenShift());
            return release();
        }

        @Override
        public synchronized PrinterResponse closeShift() throws RemoteException {
            mActionsQueue.add(new Actions.CloseShift());
            return release();
        }

        @Override
        public synchronized PrinterResponse printXReport() throws RemoteException {
            mActionsQueue.add(new Actions.PrintXReport());
            return release();
        }

        @Override
        public synchronized PrinterResponse closeInvoice(IPrinterAdapter.InvoiceTypes invoiceType, String invoiceNumber, String approvalCode, IPrinterAdapter.PayTypes payType, List<PurchaseHolder> purchases, List<TaxHolder> appliedTaxes, double total)  throws RemoteException{
            mActionsQueue.add(new Actions.CloseInvoice(invoiceType, invoiceNumber, approvalCode, payType, purchases, appliedTaxes, total));
            return release();
        }

        @Override
        public synchronized PrinterResponse openInvoice(IPrinterAdapter.InvoiceTypes invoiceType, List<TaxHolder> appliedTaxes) throws RemoteException {
            mActionsQueue.add(new Actions.OpenInvoice(invoiceType, appliedTaxes));
            return release();
        }

        @Override
        public synchronized PrinterResponse reprintInvoice(String invoiceNum, String approvalCode) throws RemoteException {
            mActionsQueue.add(new Actions.ReprintInvoice(invoiceNum, approvalCode));
            return release();
        }

        @Override
        public synchronized PrinterResponse introduce(long amount) throws RemoteException {
            mActionsQueue.add(new Actions.Introduce(amount));
            return release();
        }

        @Override
        public synchronized PrinterResponse cancelInvoice() throws RemoteException {
            mActionsQueue.add(new Actions.CancelInvoice());
            return release();
        }

        @Override
        public synchronized PrinterResponse synchronizeTaxes(List<TaxHolder> taxRates) throws RemoteException {
            mActionsQueue.add(new Actions.CheckTaxes(taxRates));
            return release();
        }

        @Override
        public synchronized PrinterResponse synchronizeTaxCalcMode(int mode) throws RemoteException {
            mActionsQueue.add(new Actions.CheckTaxCalcMode(mode));
            return release();
        }

        @Override
        public synchronized PrinterResponse setUserData(Map userData) throws RemoteException {

            // The raw Map from the stub is cast without checking that its keys are Strings.
            mActionsQueue.add(new Actions.SetUserData((Map<String, Object>)userData));
            return release();
        }

        @Override
        public synchronized PrinterResponse PrintSlip(List<SlipParamEntry> params) throws RemoteException {
            mActionsQueue.add(new Actions.PrintSlip(params));
            return release();
        }

        @Override
        public synchronized FiscalStateResponse getFiscalState() throws RemoteException {
            mActionsQueue.add(new Actions.GetFiscalState());
            PrinterResponse response = release();
            // Any non-null response, error or not, goes to FiscalStateResponse's constructor,
            // whereas getRegisters and getCurrentCash build their own error objects.
            if(response == null) return null;
            return new FiscalStateResponse(response);
        }

        @Override
        public synchronized GetRegistersResponse getRegisters() throws RemoteException {
            mActionsQueue.add(new Actions.GetRegisters());
            PrinterResponse response = release();
            if(response == null) return null;
            // An error, which may come from an earlier leftover message, becomes a new
            // GetRegistersResponse with the same code and message. A success is always this
            // message's own result, and it must already be a GetRegistersResponse or the cast
            // throws ClassCastException.
            if(response.isError()) return new GetRegistersResponse(response.getErrorCode(), response.getErrorMessage());
            return (GetRegistersResponse)response;
        }

        @Override
        public synchronized GetCurrentCashResponse getCurrentCash() throws RemoteException {
            mActionsQueue.add(new Actions.GetCurrentCash());
            PrinterResponse response = release();
            if(response == null) return null;
            // Same conversion as getRegisters, for GetCurrentCashResponse.
            if(response.isError()) return new GetCurrentCashResponse(response.getErrorCode(), response.getErrorMessage());
            return (GetCurrentCashResponse)response;
        }
    };

    /**
     * Success result for Connect and the two tax checks: not an error, code 0, an empty message,
     * and nothing written to a Parcel.
     */
    private static final class SimpleOkResponse implements PrinterResponse {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public boolean isError() {
            return false;
        }

        @Override
        public String getErrorMessage() {
            return "";
        }

        @Override
        public int getErrorCode() {
            return 0;
        }
    }
}
