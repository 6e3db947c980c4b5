/*
 * Holds one receipt line: a title, cost, quantity, tax list and optional extra strings, passed to
 * CloseInvoice as a List<PurchaseHolder>. It can travel as either a Serializable or a Parcelable.
 * The parcel path writes and reads the title, cost, quantity and tax list in the same order, each
 * TaxHolder through its own CREATOR.
 */
package ru.valvovo.hardware.printer;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class PurchaseHolder implements Serializable, Parcelable {

	private String mPurchaseTitle;
	private double mPurchaseCost;
	private double mQuantity;
	private String[] mAdditionalFields;
	private ArrayList<TaxHolder> mAcceptedTaxes;

	private static final long serialVersionUID = 7864702556569779144L;

	/**
	 * Leaves mAdditionalFields null, so getAdditionalFields returns null for objects built this
	 * way.
	 */
	public PurchaseHolder(String name, double cost, double quantity, ArrayList<TaxHolder> acceptedTaxes) {
		mPurchaseTitle = name;
		mPurchaseCost = cost;
		mQuantity = quantity;
		// Stores the list by reference, so later changes the caller makes to it show through
		// getTaxes.
		mAcceptedTaxes = acceptedTaxes;
	}

	public PurchaseHolder(String name, double cost, double quantity, ArrayList<TaxHolder> acceptedTaxes, String[] additionalFields) {
		mPurchaseTitle = name;
		mPurchaseCost = cost;
		mQuantity = quantity;
		mAcceptedTaxes = acceptedTaxes;
		mAdditionalFields = additionalFields;
	}

	public String getTitle() {
		return mPurchaseTitle;
	}

	public double getCost() {
		return mPurchaseCost;
	}

	public double getQuantity() {
		return mQuantity;
	}

	public String[] getAdditionalFields() {
		return mAdditionalFields;
	}

	public ArrayList<TaxHolder> getTaxes() {
		return mAcceptedTaxes;
	}

	/**
	 * Private; objects are built from a parcel only through CREATOR.
	 */
	private PurchaseHolder(Parcel source) {
		this.readFromParcel(source);
	}

	public static final Parcelable.Creator<PurchaseHolder> CREATOR = new Parcelable.Creator<PurchaseHolder>() {
		public PurchaseHolder[] newArray(int size) {
			return new PurchaseHolder[size];
		}

		@Override
		public PurchaseHolder createFromParcel(Parcel source) {
			return new PurchaseHolder(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPurchaseTitle);
		dest.writeDouble(mPurchaseCost);
		dest.writeDouble(mQuantity);
		dest.writeTypedList(mAcceptedTaxes);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. Changing one side without
	 * the other shifts every later value.
	 */
	private void readFromParcel(Parcel source) {
		mPurchaseTitle = source.readString();
		mPurchaseCost = source.readDouble();
		mQuantity = source.readDouble();
		// the list is not yet allocated when restoring from a parcel
		mAcceptedTaxes = source.createTypedArrayList(TaxHolder.CREATOR);
	}
}
