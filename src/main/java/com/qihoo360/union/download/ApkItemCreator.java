/*
 * Parcel factory for ApkItem: reads one item through ApkItem's Parcel constructor and allocates
 * typed arrays.
 */
package com.qihoo360.union.download;

import android.os.Parcel;
import android.os.Parcelable;

class ApkItemCreator implements Parcelable.Creator<ApkItem> {

	public ApkItem createFromParcel(Parcel in) {
		return new ApkItem(in);
	}

	public ApkItem[] newArray(int size) {
		return new ApkItem[size];
	}
}
