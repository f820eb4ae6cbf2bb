/*
 * Parcelable wrapper around an epoch-millisecond timestamp. The public constructors fall back to
 * the current time when given null or a non-positive value, and the parcel form is a single long.
 */
package com.lorredex.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class Datetime implements Parcelable {

	public static final Parcelable.Creator<Datetime> CREATOR = new DatetimeCreator();

	private long timeMillis;

	public Datetime() {
		this.timeMillis = Datetime.now();
	}

	/**
	 * Zero and negative values count as unset; e.g. new Datetime(0) and new Datetime(-5) both hold
	 * now().
	 */
	public Datetime(long timeMillis) {
		if (timeMillis <= 0L)
			this.timeMillis = Datetime.now();
		else
			this.timeMillis = timeMillis;
	}

	public Datetime(Date date) {
		if (date == null)
			this.timeMillis = Datetime.now();
		else
			this.timeMillis = date.getTime();
	}

	public Datetime(Calendar calendar) {
		if (calendar == null)
			this.timeMillis = Datetime.now();
		else
			this.timeMillis = calendar.getTimeInMillis();
	}

	/**
	 * Reads the single long that writeToParcel writes, so the two must stay in step.
	 */
	protected Datetime(Parcel in) {
		timeMillis = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(timeMillis);
	}

	public long getTime() {
		return timeMillis;
	}

	public Date getDate() {
		return new Date(timeMillis);
	}

	public static long now() {
		return System.currentTimeMillis();
	}

}
