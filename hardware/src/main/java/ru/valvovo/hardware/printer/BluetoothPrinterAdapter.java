/*
 * Holds the printer logic shared by Bluetooth printers, built on a Bluetooth device base class.
 * Enable runs a blocking discovery and keeps the devices it finds, and onEnabled then passes their
 * names and addresses to the search listener. Connect blocks until the base class reports a
 * connection or a failure. Receipts are built from lower-level printer calls such as PrintDivider,
 * PrintText, Sale and the amount-based CloseInvoice. Passwords, header and footer text, invoice
 * labels and the computed header tabulation are stored by setters, and the printing methods read
 * them later; most printing steps stop at the first null or error response and return it.
 */
package ru.valvovo.hardware.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import ru.valvovo.hardware.BluetoothManager;
import ru.valvovo.hardware.IboxBluetoothDevice;

/**
 * Базовый класс, содержащий логику работы, общую для различных принтеров и их интерфейсов.
 */
public abstract class BluetoothPrinterAdapter extends IboxBluetoothDevice implements IPrinterAdapter {
    /**
     * Receives the name and address arrays from onEnabled; while it is null, search results are
     * not reported.
     */
    protected PrinterSearchListener mPrinterSearchListener = null;
    /**
     * Told about connects and disconnects; it may be null, and every use checks for that.
     */
    protected PrinterStateListener mPrinterStateListener;
    /**
     * Пароль от кассы
     */
    protected String mCashierPassword;
    protected String mAdminPassword;
    protected String mAccessPassword;
    /**
     * состояние сессии
     */
    protected SessionStates mState = SessionStates.UNAVALIBLE;

    /**
     * Lets getAddress answer while mDevice is null.
     */
    protected String mLastAddress = "";

    protected String mHeader;
    protected String mFooter;

    protected List<String> mHeaderStrings;
    protected List<String> mAdviceStrings;

    /**
     * Single indentation used for every header line, computed by setHeadersTabulated and read by
     * printHeader.
     */
    protected int mHeaderTabulation;
    /**
     * Labels printed in front of the invoice number and approval code values in CloseInvoice.
     */
    protected String sInvoiceNumber;
    protected String sApprovalCode;

    protected BluetoothPrinterAdapter(Context context) {
        super(context);
    }

    /**
     * Stores the address for getAddress, clears failedConnection and starts the connection through
     * the device-based Connect overload. It then polls once a second until isConnected is true or
     * failedConnection is set; onConnected is fired only on success. Any exception returns false
     * and disconnects if the connect thread already reports a connection. This includes an
     * interrupted sleep and the IllegalArgumentException that getRemoteDevice throws for an
     * invalid address.
     */
    @Override
    public boolean Connect(String address) {
        try {
            mLastAddress = address;
            // Cleared before connecting so that a failure flag left from an earlier attempt does
            // not end this wait at once.
            failedConnection = false;
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Connect(mBluetoothAdapter.getRemoteDevice(address));
            while (!isConnected()) {
                if (failedConnection) {
                    return false;
                } else {
                    Thread.sleep(1000);
                }
            }
            if (mPrinterStateListener != null) {
                mPrinterStateListener.onConnected();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (connectThread != null && connectThread.connected) {
                Disconnect();
            }
            return false;
        }
    }

    /**
     * The listener is told first, on every call, whether or not a connection exists.
     */
    @Override
    public void Disconnect() {
        if (mPrinterStateListener != null) {
            mPrinterStateListener.onDisconnected();
        }
        super.Disconnect();
    }

    /**
     * Runs a blocking discovery and returns true only if at least one device was found, keeping
     * the list in mDevices for onEnabled. When already connected it returns false without
     * searching.
     */
    @Override
    public boolean Enable() {
        if (!isConnected()) {
            try {
                // Resets the search state that the callback below writes and the wait loop further
                // down reads, so results from an earlier search are not reused.
                mDevices = null;
                isCancelled = false;
                searchFinished = false;
                mBluetoothManager.registerReceiver();

                mBluetoothManager.setDeviceFoundListener(new BluetoothManager.DeviceFoundListener() {
                    public void onSearchFinished(ArrayList<BluetoothDevice> devices) {
                        try {
                            mBluetoothManager.StopSearch();
                            // After a cancel (an interrupted wait), late results are ignored:
                            // mDevices stays null and searchFinished stays false.
                            if (!isCancelled) {
                                mDevices = devices;
                                searchFinished = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mBluetoothManager.StopSearch();
                            Disconnect();
                        }
                    }

                    public void onDeviceFound(BluetoothDevice device) {
                    }
                });
                mBluetoothManager.Start();
                mBluetoothManager.StartSearch();

                // Polls once a second; the loop ends only when the callback sets searchFinished or
                // the sleep is interrupted.
                while (!searchFinished) {
                    Thread.sleep(1000);
                }
                // Discovery is cancelled and the receiver unregistered only on this normal path;
                // the interrupt path calls Stop instead.
                mBluetoothManager.cancelDiscovery();
                mBluetoothManager.unregisterReceiver();
                if (mDevices != null && mDevices.size() > 0) {
                    return true;
                } else
                    return false;
            } catch (InterruptedException e) {
                // Marking the search cancelled stops a later onSearchFinished from filling
                // mDevices.
                mDevices = null;
                isCancelled = true;
                mBluetoothManager.Stop();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else
            return false;
    }

    /**
     * Returns true only when an open connection was closed; the manager's onDestroy runs in both
     * branches.
     */
    @Override
    public boolean Disable() {

        if (isConnected()) {
            Disconnect();
            mBluetoothManager.onDestroy();
            return true;
        } else {
            mBluetoothManager.onDestroy();
            return false;
        }
    }

    /**
     * Here, enabled means connected, not that a search found devices.
     */
    @Override
    public boolean isEnabled() {
        return isConnected();
    }

    /**
     * Turns the last search result into parallel arrays whose matching indexes hold one device's
     * display name and its address. The name falls back to the address when it is null or empty,
     * so a named printer and an unnamed one give names {name, address2} and addresses {address1,
     * address2}. Nothing is reported when the list is null or empty or no listener is set.
     */
    @Override
    public void onEnabled() {

        if (mDevices != null && mDevices.size() > 0) {
            String[] deviceNames = new String[mDevices.size()];
            String[] deviceMACs = new String[mDevices.size()];
            // Starts at -1 because it is pre-incremented before the first write.
            int j = -1;
            for (BluetoothDevice device : mDevices) {
                String value;
                if (device.getName() == null || device.getName().equals(""))
                    value = device.getAddress();
                else
                    value = device.getName();
                deviceNames[++j] = value;
                deviceMACs[j] = device.getAddress();
            }


            if (mPrinterSearchListener != null) {
                mPrinterSearchListener.onSearchFinished(deviceNames, deviceMACs);
            }
        }
    }

    /**
     * Prints the lines prepared by setHeadersTabulated, each indented by mHeaderTabulation,
     * between two '*' dividers. It returns the first null or error response, otherwise the closing
     * divider's response. mHeaderStrings must have been set through SetInvoiceStrings before this
     * runs.
     */
    protected PrinterResponse printHeader() throws PrinterException {
        PrinterResponse pr = null;
        pr = PrintDivider("*");
        if (pr == null || pr.isError()) {
            return pr;
        }

        for (String header : mHeaderStrings) {
            pr = PrintHeader(mHeaderTabulation, header, "*");
            if (pr == null || pr.isError()) {
                return pr;
            }
        }
        pr = PrintDivider("*");
        if (pr == null || pr.isError()) {
            return pr;
        }
        return pr;
    }


    /**
     * Trims the whole block, splits it at newlines and prints each line left-aligned. A line
     * longer than getTapeWidth is passed with that width to Utils.SplitString, and each piece is
     * printed. A null text throws ILLEGAL_ARGUMENT; an empty text still prints one empty line,
     * because splitting an empty string yields one empty element. Returns the first null or error
     * response, else the last one.
     */
    protected PrinterResponse printTextBlock(String text) throws PrinterException {
        PrinterResponse response = null;
        if (text != null) {
            String[] larr = text.trim().split("\n");
            for (int i = 0; i < larr.length; i++) {
                String str = larr[i];

                if (str.length() > getTapeWidth()) {
                    String[] rawStrings = Utils.SplitString(str, getTapeWidth());
                    for (int j = 0; j < rawStrings.length; j++) {
                        String rawStr = rawStrings[j];
                        response = PrintText(rawStr, TextAlignment.LEFT);
                        if (response == null || response.isError()) {
                            return response;
                        }
                    }
                } else {
                    response = PrintText(str, TextAlignment.LEFT);
                    if (response == null || response.isError()) return response;
                }
            }
        } else
            throw new PrinterException(PrinterException.Code.ILLEGAL_ARGUMENT);
        return response;
    }


    /**
     * Checks availability first. It then cancels a receipt left open and feeds one line, syncs the
     * tax mode and tax list when taxes are applied, and prints the free-text header and the framed
     * header lines. Only after that does it open the receipt through the type-only overload. Each
     * step returns early on a null or error response, and a failed sync returns the local error
     * response with code -3 or -4.
     */
    @Override
    public PrinterResponse OpenInvoice(InvoiceTypes invoiceType, List<TaxHolder> appliedTaxes)
            throws PrinterException {
        PrinterResponse pr = isAvailable();
        if (pr == null || pr.isError())
            return pr;
        // Only INVOICE_NOT_CLOSED needs work; in every other state pr stays the availability
        // response.
        switch (mState) {
            case UNAVALIBLE:
                break;
            case CASHIER_MODE:
                break;
            case ADMIN_MODE:
                break;
            case INVOICE_NOT_CLOSED:
                pr = CancelInvoice();
                // The feed's result is not checked; only the cancel result decides whether to go
                // on.
                Scroll(1);
                break;
            default:
                break;
        }
        if (pr == null || pr.isError())
            return pr;

        if (appliedTaxes != null && appliedTaxes.size() > 0) {
            // Boolean.TRUE.equals counts a null result as failure, so a null from either sync call
            // also aborts.
            if (!Boolean.TRUE.equals(synchronizeTaxCalcMode(IPrinterAdapter.TaxCalcModes.getValue(TaxHolder.getTaxesCalcMode()))))
                return new synchTaxModeErrorResponse();
            if (!Boolean.TRUE.equals(synchronizeTaxes(appliedTaxes)))
                return new synchTaxesErrorResponse();
        }

        if (mHeader != null && mHeader.trim().length() > 0) {
            pr = printTextBlock(mHeader);
            if (pr == null || pr.isError()) {
                return pr;
            }
        }

        pr = printHeader();
        if (pr == null || pr.isError())
            return pr;
        return OpenInvoice(invoiceType);
    }

    /**
     * Prints the invoice number and approval code lines and a '-' divider, then registers each
     * purchase as a sale or a return. It closes the receipt with the whole total under the single
     * pay type, prints the advice block after a 200 ms pause, and ends with the footer. On success
     * or failure, each applied tax has dropTotal called on it when the method leaves.
     */
    @Override
    public PrinterResponse CloseInvoice(InvoiceTypes invoiceType, String invoiceNumber,
                                        String approvalCode, PayTypes payType,
                                        List<PurchaseHolder> purchases,
                                        List<TaxHolder> appliedTaxes, double totalAmount)
            throws PrinterException {
        PrinterResponse pr = null;
        long l_cost = 0L;
        long l_quantity = 0L;
        pr = PrintInvoiceNumber(sInvoiceNumber, invoiceNumber);
        if (pr == null || pr.isError())
            return pr;
        pr = PrintInvoiceNumber(sApprovalCode, approvalCode);
        if (pr == null || pr.isError())
            return pr;
        pr = PrintDivider("-");
        if (pr == null || pr.isError())
            return pr;

        // печать чека
        try {
            // The printer gets costs in hundredths and quantities in thousandths: a cost of 19.99
            // becomes 1999 and a quantity of 0.5 becomes 500.
            for (PurchaseHolder item : purchases) {
                // округление до двух знаков после запятой
                l_cost = Math.round(item.getCost() * 100);
                // округление до трёх знаков после запятой
                l_quantity = Math.round(item.getQuantity() * 1000);

                // Item taxes are passed only in FOR_EACH tax mode, otherwise null. Any other
                // invoice type registers nothing and leaves pr as the previous response, so the
                // loop goes on.
                switch (invoiceType) {
                    case SALE:
                        pr = Sale(l_quantity, l_cost,
                                TaxHolder.getTaxesCalcMode() == IPrinterAdapter.TaxCalcModes.FOR_EACH ?
                                        item.getTaxes() : null, item.getTitle());
                        break;
                    case RETURN_SALE:
                        pr = ReturnSale(l_quantity, l_cost,
                                TaxHolder.getTaxesCalcMode() == IPrinterAdapter.TaxCalcModes.FOR_EACH ?
                                        item.getTaxes() : null, item.getTitle());
                        break;
                }
                if (pr == null || pr.isError()) {
                    return pr;
                }
                // Extra lines for the item are printed after it, skipping empty entries.
                if (item.getAdditionalFields() != null) {
                    for (int i = 0; i < item.getAdditionalFields().length; i++) {
                        if (item.getAdditionalFields()[i].length() > 0) {
                            pr = PrintText(item.getAdditionalFields()[i], TextAlignment.LEFT);
                            if (pr == null || pr.isError()) {
                                return pr;
                            }
                        }
                    }
                }
            }

            // Same scaling as item costs: a total of 150.5 becomes 15050.
            long totalPerInvoice = Math.round(totalAmount * 100);

            long cashTotal = 0L;
            long visaTotal = 0L;
            long mastercardTotal = 0L;
            long cardTotal = 0L;

            // The whole total goes into the bucket for the pay type and the other three stay 0; a
            // pay type not listed leaves all four at 0.
            switch(payType) {
                case VISA:
                    visaTotal = totalPerInvoice;
                    break;
                case MASTERCARD:
                    mastercardTotal = totalPerInvoice;
                    break;
                case CARD:
                    cardTotal = totalPerInvoice;
                    break;
                case CASH:
                    cashTotal = totalPerInvoice;
                    break;
            }

            pr = CloseInvoice(cashTotal, visaTotal, mastercardTotal, cardTotal, appliedTaxes, "-");

            if (pr == null || pr.isError()) {
                return pr;
            }
            // The advice result is not checked; printAdvice returns nothing and logs its own
            // errors.
            printAdvice(200);


            if (mFooter != null && mFooter.trim().length() > 0) {
                pr = printTextBlock(mFooter);
                if (pr == null || pr.isError()) {
                    return pr;
                }
                // Feeds only after a footer; when there is no footer, printAdvice does the feed
                // instead.
                Scroll(3);
            }
            return pr;
        } catch (PrinterException ex) {
            if (appliedTaxes != null) {
                for (int i = 0; i < appliedTaxes.size(); i++) {
                    appliedTaxes.get(i).dropTotal();
                }
            }
            throw ex;
        } finally {
            if (appliedTaxes != null) {
                for (int i = 0; i < appliedTaxes.size(); i++) {
                    appliedTaxes.get(i).dropTotal();
                }
            }
        }
    }

    /**
     * Prints a '-' divider and then each entry. A non-empty key is printed with its value through
     * PrintInvoiceNumber; otherwise the value alone is printed centred. It stops at the first null
     * or error response and feeds four lines at the end. With an empty list, the divider's
     * response is returned.
     */
    @Override
    public PrinterResponse PrintSlip(ArrayList<SlipParamEntry> text)
            throws PrinterException {
        PrinterResponse pr = PrintDivider("-");
        for (int i = 0; i < text.size(); i++) {
            if (text.get(i).getKey() != null && text.get(i).getKey().length() != 0) {

                pr = PrintInvoiceNumber(text.get(i).getKey(), text.get(i).getValue());
            } else {

                pr = PrintText(text.get(i).getValue(), TextAlignment.CENTER);
            }
            if (pr == null || pr.isError()) {
                return pr;
            }
        }
        Scroll(4);
        return pr;
    }

    /**
     * Returned by OpenInvoice when syncing the tax list fails; it always reports an error with
     * code -4 and writes nothing to a parcel.
     */
    private class synchTaxesErrorResponse implements PrinterResponse {
        @Override
        public boolean isError() {
            return true;
        }

        @Override
        public String getErrorMessage() {
            return "taxes synch error";
        }

        @Override
        public int getErrorCode() {
            return -4;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    }

    /**
     * Returned by OpenInvoice when syncing the tax calculation mode fails; it always reports an
     * error with code -3.
     */
    private class synchTaxModeErrorResponse implements PrinterResponse {
        @Override
        public boolean isError() {
            return true;
        }

        @Override
        public String getErrorMessage() {
            return "taxMode synch error";
        }

        @Override
        public int getErrorCode() {
            return -3;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    }

    /**
     * Stores the three passwords; only the cashier and admin passwords have getters here.
     */
    @Override
    public void SetPasswords(String cashierPass, String adminPass,
                             String accessPasword) {
        mCashierPassword = cashierPass;
        mAdminPassword = adminPass;
        mAccessPassword = accessPasword;
    }

    /**
     * OpenInvoice prints the header and CloseInvoice the footer through printTextBlock; a null or
     * blank value means it is not printed.
     */
    @Override
    public void SetHeaderAndFooter(String header, String footer) {
        mHeader = header;
        mFooter = footer;
    }

    @Override
    public void setPrinterSearchListener(PrinterSearchListener searchListener) {
        mPrinterSearchListener = searchListener;
    }

    @Override
    public void setPrinterStateListener(PrinterStateListener stateListener) {
        this.mPrinterStateListener = stateListener;
    }

    /**
     * Falls back to the last address passed to Connect while no device object is held.
     */
    @Override
    public String getAddress() {
        return mDevice == null ? mLastAddress : mDevice.getAddress();
    }

    @Override
    public String getName() {
        return mDevice == null ? "" : mDevice.getName();
    }

    @Override
    public String getCashierPass() {
        return this.mCashierPassword;
    }

    @Override
    public String getAdminPass() {
        return this.mAdminPassword;
    }

    @Override
    public SessionStates getSessionState() {
        return this.mState;
    }

    /**
     * Stores the receipt strings and at once recomputes the header lines and the tabulation, so
     * header must not be null.
     */
    @Override
    public void SetInvoiceStrings(List<String> header, List<String> advice, String invoiceNumber, String approvalCode) {
        this.mHeaderStrings = header;
        this.mAdviceStrings = advice;
        this.sInvoiceNumber = invoiceNumber;
        this.sApprovalCode = approvalCode;
        setHeadersTabulated();
    }

    /**
     * Rewrites mHeaderStrings into lines that fit getHeaderMaxLength and picks one tabulation for
     * them all, starting from getHeaderMaxTabulation. A line that fits is kept, and the tabulation
     * may shrink toward centring it. A longer line is word-wrapped, and a word or line too long to
     * wrap is cut by Utils.SplitString, which forces the minimum tabulation. The tabulation never
     * grows, and once at the minimum no later line changes it.
     */
    protected void setHeadersTabulated() {
        int headerTabulation = getHeaderMaxTabulation();

        ArrayList<String> headers = new ArrayList<>(mHeaderStrings.size());
        for (String origHeader : mHeaderStrings) {
            // A line is wrapped when it is longer than the room left after the current tabulation;
            // a line with a single word goes straight to cutting.
            if (origHeader.length() > getHeaderMaxLength() - headerTabulation) {
                String[] lexems = origHeader.split("\\s");
                if (lexems.length > 1) {
                    for (int i = 0; i < lexems.length; i++) {
                        // Greedy wrap: from word i, the following words are added while the line
                        // stays shorter than the max length minus twice the minimum tabulation,
                        // and i moves past each word used.
                        StringBuilder newLine = new StringBuilder(lexems[i]);
                        if (newLine.length() < getHeaderMaxLength() - getHeaderMinTabulation() * 2) {
                            for (int y = i  + 1; y < lexems.length
                                    && newLine.length() + lexems[y].length() + 1 < getHeaderMaxLength() - getHeaderMinTabulation() * 2; y++) {
                                newLine.append(' ').append(lexems[y]);
                                // If the line plus the next word's length equals that width
                                // exactly, the minimum tabulation is used.
                                if (y + 1 < lexems.length
                                        && newLine.length() + lexems[y + 1].length()
                                        == getHeaderMaxLength() - getHeaderMinTabulation() * 2) {
                                    headerTabulation = getHeaderMinTabulation();
                                }
                                i++;
                            }
                            headers.add(newLine.toString());
                        } else {
                            // A single word already at or over the width forces the minimum
                            // tabulation and is cut into pieces.
                            headerTabulation = getHeaderMinTabulation();
                            // Example: with a max length of 32 and a minimum tabulation of 2,
                            // pieces are cut at 32 - 4 - 1 = 27.
                            String cutted[] = Utils.SplitString(newLine.toString(), getHeaderMaxLength() - headerTabulation * 2 - 1);
                            for (int y = 0; y < cutted.length; y++) {
                                headers.add(cutted[y]);
                            }
                        }
                        // After each wrapped line the tabulation may shrink, by the same rule as
                        // for lines that fit.
                        if (headerTabulation != getHeaderMinTabulation()) {
                            int headerH = (getHeaderMaxLength() - newLine.length()) / 2;
                            headerH = headerH % 2 == 0 ? headerH : headerH + 1;
                            if (headerH < headerTabulation && headerH >= getHeaderMinTabulation()) {
                                headerTabulation = headerH;
                            }
                        }
                    }
                } else {
                    headerTabulation = getHeaderMinTabulation();
                    String cutted[] = Utils.SplitString(origHeader, getHeaderMaxLength() - headerTabulation * 2 - 1);
                    for (int y = 0; y < cutted.length; y++) {
                        headers.add(cutted[y]);
                    }
                }
            } else {
                // Example: with a max length of 32, a 21-character line gives (32 - 21) / 2 = 5,
                // rounded up to an even 6. The tabulation drops to 6 only if it was larger and 6
                // is not below the minimum.
                if (headerTabulation != getHeaderMinTabulation()) {
                    int headerH = (getHeaderMaxLength() - origHeader.length()) / 2;
                    headerH = headerH % 2 == 0 ? headerH : headerH + 1;
                    if (headerH < headerTabulation && headerH >= getHeaderMinTabulation()) {
                        headerTabulation = headerH;
                    }
                }

                headers.add(origHeader);
            }
        }

        // Both fields are replaced together, because printHeader prints every stored line with
        // this one tabulation.
        mHeaderTabulation = headerTabulation;
        mHeaderStrings = headers;
    }

    /**
     * Prints the advice lines centred under a '*' divider after an optional pause. Response values
     * are ignored, and PrinterException and InterruptedException are only logged. A three-line
     * feed follows only when no footer will be printed after it.
     */
    protected void printAdvice(int startTimeout) {
        if (mAdviceStrings == null || mAdviceStrings.size() <= 0) {
            return;
        }
        try {
            if (startTimeout > 0) {
                Thread.sleep(startTimeout);
            }
            // ждём, пока принтер освободится, не более 20 попыток
            int count = 0;
            // Twenty 50 ms waits give the printer about one second; if it is still busy, the
            // advice is skipped.
            while (isOnPrintNow()) {
                Thread.sleep(50);
                if (++count == 20) {
                    return;
                }
            }
            PrintDivider("*");
            for (String advice : mAdviceStrings) {
                PrintText(advice, TextAlignment.CENTER);
            }
            if (mFooter == null || mFooter.trim().length() == 0) {
                Scroll(3);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
