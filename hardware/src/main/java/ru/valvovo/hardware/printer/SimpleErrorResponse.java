/*
 * Base class for responses that always report an error. Subclasses supply only the code, and the
 * message is built from it.
 */
package ru.valvovo.hardware.printer;

import android.os.Parcel;

public abstract class SimpleErrorResponse implements PrinterResponse {

    public abstract int getErrorCode();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final boolean isError() {return true;}

    @Override
    public String getErrorMessage() {
        // For example, a code of -2 gives "ERROR (-2)".
        return String.format("ERROR (%d)", getErrorCode());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
