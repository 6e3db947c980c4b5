/*
 * Describes one tax (an id, a name, a rate value, its index on the printer and a running total)
 * and carries it through a Parcel or Java serialization. A single static calculation mode,
 * FOR_TOTAL until changed, is shared by all instances. The total is built up with addTotal and
 * cleared with dropTotal, and equality ignores it.
 */
package ru.valvovo.hardware.printer;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

public class TaxHolder implements Serializable, Parcelable {

	private int ID = 0;
	private String name;
	private Double value;
	/**
	 * Boxed so that the no-argument constructor can mark it as unset with null.
	 */
	private Integer printerTaxIndex = 0;
	private long total = 0;

	/**
	 * Static, so a call to setTaxesCalcMode changes the mode seen by all code that reads it.
	 */
	private static IPrinterAdapter.TaxCalcModes Mode = IPrinterAdapter.TaxCalcModes.FOR_TOTAL;

	public static void setTaxesCalcMode(IPrinterAdapter.TaxCalcModes mode) {
		Mode = mode;
	}

	public static IPrinterAdapter.TaxCalcModes getTaxesCalcMode() {
		return Mode;
	}

	/**
	 * Leaves name, value and index null. isValid reports false until all three have been set.
	 */
	public TaxHolder() {
		this.name = null;
		this.value = null;
		this.printerTaxIndex = null;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null)
			return false;
		if (object == this)
			return true;

		if (!(object instanceof TaxHolder))
			return false;
		// Compares ID, name and value only; index and total are ignored. A null name or value
		// equals only a null one.
		return ((ID == ((TaxHolder) object).ID) && Objects.equals(((TaxHolder) object).name, name) && (Objects.equals(((TaxHolder) object).value,
				value)));
	}

	@Override
	public int hashCode() {
		// Built from the same three fields that equals compares, so equal holders produce the same
		// hash. For example, ID 1, name "VAT" and value 20.0 hash the string "1VAT20.0".
		return (String.valueOf(ID) + this.name + String.valueOf(value)).hashCode();
	}

	public TaxHolder(int mID, String mName, double mValue, int mPrinterTaxIndex) {
		ID = mID;
		name = mName;
		value = mValue;
		printerTaxIndex = mPrinterTaxIndex;
	}

	public static final Parcelable.Creator<TaxHolder> CREATOR = new Parcelable.Creator<TaxHolder>() {

		public TaxHolder[] newArray(int size) {
			return new TaxHolder[size];
		}

		public TaxHolder createFromParcel(Parcel in) {
			return new TaxHolder(in);
		}
	};

	private TaxHolder(Parcel in) {
		readFromParcel(in);
	}

	private static final long serialVersionUID = -4929749975579012121L;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ID);
		dest.writeString(name);
		// value and printerTaxIndex are unboxed here, so both must be non-null before the holder
		// is written.
		dest.writeDouble(value);
		dest.writeInt(printerTaxIndex);
		dest.writeLong(total);
	}

	/**
	 * Reads in the same order writeToParcel writes, including the total.
	 */
	private void readFromParcel(Parcel in) {
		ID = in.readInt();
		name = in.readString();
		value = in.readDouble();
		printerTaxIndex = in.readInt();
		total = in.readLong();
	}

	public boolean isValid() {
		return (this.name != null && this.value != null && this.printerTaxIndex != null);
	}

	public void setID(int mID) {
		ID = mID;
	}

	public int getID() {
		return ID;
	}

	public void setName(String mName) {
		this.name = mName;
	}

	public String getName() {
		return name;
	}

	public void setValue(double mValue) {
		this.value = mValue;
	}

	/**
	 * Unboxes value, so calling this on a holder from the no-argument constructor before setValue
	 * throws NullPointerException.
	 */
	public double getValue() {
		return value;
	}

	public void setPrinterTaxIndex(int mPrinterTaxIndex) {
		this.printerTaxIndex = mPrinterTaxIndex;
	}

	public int getPrinterTaxIndex() {
		return printerTaxIndex;
	}

	/**
	 * Adds to the current total: starting from 0, two calls of addTotal(150) give 300.
	 */
	public void addTotal(long mTotal) {
		this.total += mTotal;
	}

	public long getTotal() {
		return this.total;
	}

	public void dropTotal() {
		this.total = 0;
	}
}
