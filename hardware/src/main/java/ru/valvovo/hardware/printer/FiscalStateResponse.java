/*
 * Carries the printer's fiscal counters (printer serial, shift, CVC and fiscal document id) or
 * wraps another PrinterResponse, and can be sent through a Parcel. A response built from values is
 * an error only when all four numbers are -1. A wrapping one takes its error state, message and
 * code from the wrapped response. The parcel holds the four ints and then the wrapped parcelable,
 * and the Parcel constructor must read them in that order.
 */
package ru.valvovo.hardware.printer;

import android.os.Parcel;
import android.os.Parcelable;

public class FiscalStateResponse implements PrinterResponse {

    private final int printerSN;
    private final int shiftSN;

    private final int CVC;
    private final int fiscalID;

    /**
     * Set by the wrapping constructor, which leaves all four counters at -1, or copied from
     * another response; null for the value constructor.
     */
    private PrinterResponse wrappedResponse;

    public FiscalStateResponse(int printerSN, int shiftSN, int CVC, int fiscalID) {
        this.printerSN = printerSN;
        this.shiftSN = shiftSN;
        this.CVC = CVC;
        this.fiscalID = fiscalID;
    }

    /**
     * Wrapping a FiscalStateResponse copies its fields instead of nesting it, so wraps never
     * stack. Any other response is wrapped with all counters at -1. A null argument gives an error
     * response with no wrapped response, reporting the fiscal data message and code.
     */
    public FiscalStateResponse(PrinterResponse originalResponse) {
        if (!(originalResponse instanceof FiscalStateResponse)) {
            this.wrappedResponse = originalResponse;
            this.printerSN = -1;
            this.shiftSN = -1;
            this.CVC = -1;
            this.fiscalID = -1;
        } else {
            FiscalStateResponse wrap = (FiscalStateResponse) originalResponse;
            this.printerSN = wrap.printerSN;
            this.shiftSN = wrap.shiftSN;
            this.CVC = wrap.CVC;
            this.fiscalID = wrap.fiscalID;
            this.wrappedResponse = wrap.wrappedResponse;
        }
    }

    private FiscalStateResponse(Parcel source) {
        this.printerSN = source.readInt();
        this.shiftSN = source.readInt();
        this.CVC = source.readInt();
        this.fiscalID = source.readInt();
        // Restores the wrapped response with the interface's class loader; it comes back null if
        // null was written.
        this.wrappedResponse = source.readParcelable(PrinterResponse.class.getClassLoader());
    }

    public static final Parcelable.Creator<FiscalStateResponse> CREATOR = new Parcelable.Creator<FiscalStateResponse>() {
        public FiscalStateResponse[] newArray(int size) {
            return new FiscalStateResponse[size];
        }

        public FiscalStateResponse createFromParcel(Parcel source) {
            return new FiscalStateResponse(source);
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.printerSN);
        dest.writeInt(this.shiftSN);
        dest.writeInt(this.CVC);
        dest.writeInt(this.fiscalID);
        dest.writeParcelable(this.wrappedResponse, flags);
    }

    /**
     * Example: a response built from (-1, -1, -1, -1) is an error, while one built from (-1, 5,
     * -1, -1) is not.
     */
    @Override
    public boolean isError() {
        return this.wrappedResponse == null ?
                this.printerSN == -1 && this.shiftSN == -1 && this.CVC == -1 && this.fiscalID == -1 :
                wrappedResponse.isError();
    }

    @Override
    public String getErrorMessage() {
        return isError() ?
                wrappedResponse == null ?
                        "Fiscal data error" :
                        wrappedResponse.getErrorMessage() :
                "";
    }

    /**
     * Returns 0 without an error. A value response in error gives the FISCAL_DATA code; a wrapping
     * one gives the wrapped response's code.
     */
    @Override
    public int getErrorCode() {
        return isError() ?
                wrappedResponse == null ?
                        IPrinterAdapter.SimpleError.FISCAL_DATA.getValue() :
                        wrappedResponse.getErrorCode() :
                0;
    }


    /**
     * Функция возвращает cумму последних чековых операций.
     * </p>
     * Вид операции и номер чека - содержатся ли в последней распечатанной на принтере чековой ленте.
     *
     * @return сумма последних чековых операций
     */
    public int getCVC() {
        return this.CVC;
    }


    /**
     * Функция возвращает номер последнего фискального документа.
     * </p>
     * При отсутствии фискальных документов возвращается 0.
     *
     * @return номер последнего фискального документа
     */
    public int getFiscalID() {
        return this.fiscalID;
    }

    /**
     * Функция позволяет получить заводской номер принтера.
     *
     * @return заводской номер принтера
     */
    public int getPrinterSN() {
        return this.printerSN;
    }

    /**
     * Функция позволяет получить номер текущей смены.
     *
     * @return номер текущей смены
     */
    public int getShiftSN() {
        return this.shiftSN;
    }

}
