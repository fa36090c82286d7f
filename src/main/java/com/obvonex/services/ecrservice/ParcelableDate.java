package com.obvonex.services.ecrservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ParcelableDate extends Date implements android.os.Parcelable {
	
	static final long serialVersionUID = 1;

	/**
	 * @param date milliseconds since the epoch
	 */
	private ParcelableDate(long date) {
		// Private so instances come only through CREATOR when unparcelling.
		super(date);
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		// Only the millisecond time is sent, so any subclass state beyond getTime() is lost across
		// the parcel.
		parcel.writeLong(getTime());
	}
	
	/** Creator for binder */
	public static final Parcelable.Creator<ParcelableDate> CREATOR =
		new Parcelable.Creator<ParcelableDate>() {
		
		/* (non-Javadoc)
		 * @see android.os.Parcelable.Creator#newArray(int)
		 */
		public ParcelableDate[] newArray(int size) {
			return new ParcelableDate[size];
		}

		/* (non-Javadoc)
		 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
		 */
		public ParcelableDate createFromParcel(Parcel source) {
			// Reads back the single long written by writeToParcel; the read and write order must
			// match, so adding fields means writing and reading them in the same sequence.
			return new ParcelableDate(source.readLong());
		}
	};

}
