/*
 * Declares the printer operations that PrinterService offers and, in Stub, the binder side: a Stub
 * attaches itself under DESCRIPTOR, and asInterface recovers it by querying the binder for that
 * same descriptor. The example calls it in this order: choose the printer, set passwords and
 * invoice strings, connect, open a shift, open and close an invoice, disconnect.
 */
package ru.valvovo.hardware.services.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

import ru.valvovo.hardware.printer.FiscalStateResponse;
import ru.valvovo.hardware.printer.GetCurrentCashResponse;
import ru.valvovo.hardware.printer.GetRegistersResponse;
import ru.valvovo.hardware.printer.IPrinterAdapter;
import ru.valvovo.hardware.printer.PrinterResponse;
import ru.valvovo.hardware.printer.PurchaseHolder;
import ru.valvovo.hardware.printer.SlipParamEntry;
import ru.valvovo.hardware.printer.TaxHolder;

/**
 * What PrinterService's binder offers. The service runs in the client's process: Stub is a plain
 * Binder that hands itself back, and calls are local.
 */
public interface IPrinterService extends IInterface {

    /**
     * The example names a printer model here before connecting.
     */
    void setPrinter(String printerName) throws RemoteException;

    boolean enable() throws RemoteException;

    boolean disable() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    void onEnabled() throws RemoteException;

    String getType() throws RemoteException;

    String getAddress() throws RemoteException;

    String getName() throws RemoteException;

    /**
     * The example passes the printer's Bluetooth address here.
     */
    boolean connect(String connectionString) throws RemoteException;

    void disconnect() throws RemoteException;

    void setPrinterSearchListener(IPrinterAdapter.PrinterSearchListener listener) throws RemoteException;

    void setPrinterStateListener(IPrinterAdapter.PrinterStateListener listener) throws RemoteException;

    void setPasswords(String cashierPassword, String adminPassword, String accessPassword) throws RemoteException;

    void setHeaderAndFooter(String header, String footer) throws RemoteException;

    void setInvoiceStrings(List<String> headerStrings, List<String> adviceStrings, String invoice, String approvalCode) throws RemoteException;

    void clearMessageQueue() throws RemoteException;

    PrinterResponse release() throws RemoteException;

    IPrinterAdapter.SessionStates getSessionState() throws RemoteException;

    PrinterResponse isAvailable() throws RemoteException;

    PrinterResponse continuePrint() throws RemoteException;

    PrinterResponse openShift() throws RemoteException;

    PrinterResponse closeShift() throws RemoteException;

    PrinterResponse printXReport() throws RemoteException;

    /**
     * In the example, invoiceNumber gets the payment's transaction ID, approvalCode gets its
     * masked card number, and total gets the payment amount.
     */
    PrinterResponse closeInvoice(IPrinterAdapter.InvoiceTypes invoiceType, String invoiceNumber, String approvalCode, IPrinterAdapter.PayTypes payType, List<PurchaseHolder> purchases, List<TaxHolder> appliedTaxes, double total) throws RemoteException;

    /**
     * The example calls this before closeInvoice, with null taxes.
     */
    PrinterResponse openInvoice(IPrinterAdapter.InvoiceTypes invoiceType, List<TaxHolder> appliedTaxes) throws RemoteException;

    PrinterResponse reprintInvoice(String invoiceNum, String approvalCode) throws RemoteException;

    PrinterResponse introduce(long amount) throws RemoteException;

    PrinterResponse cancelInvoice() throws RemoteException;

    PrinterResponse synchronizeTaxes(List<TaxHolder> taxRates) throws RemoteException;

    PrinterResponse synchronizeTaxCalcMode(int mode) throws RemoteException;

    PrinterResponse setUserData(Map userData) throws RemoteException;

    PrinterResponse PrintSlip(List<SlipParamEntry> params) throws RemoteException;

    FiscalStateResponse getFiscalState() throws RemoteException;

    GetRegistersResponse getRegisters() throws RemoteException;

    GetCurrentCashResponse getCurrentCash() throws RemoteException;

    abstract class Stub extends Binder implements IPrinterService {
        /**
         * The interface's full class name, so that attachInterface and queryLocalInterface use the
         * same key.
         */
        private static final String DESCRIPTOR = IPrinterService.class.getName();

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets asInterface find it.
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrinterService asInterface(IBinder binder) {
            // A null binder gives null; otherwise the cast relies on a local object registered
            // under DESCRIPTOR, because a binder with none there returns null from
            // queryLocalInterface, and this returns null too.
            return binder == null ? null : (IPrinterService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is both the interface and its own binder.
            return this;
        }
    }
}
