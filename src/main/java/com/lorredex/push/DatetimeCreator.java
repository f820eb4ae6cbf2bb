/*
 * Rebuilds Datetime objects from a Parcel through Datetime's Parcel constructor and makes Datetime
 * arrays of a requested size.
 */
package com.lorredex.push;

import android.os.Parcel;
import android.os.Parcelable;

final class DatetimeCreator implements Parcelable.Creator<Datetime> {
    @Override
    public Datetime createFromParcel(Parcel in) {
        return new Datetime(in);
    }

    @Override
    public Datetime[] newArray(int size) {
        return new Datetime[size];
    }
}
