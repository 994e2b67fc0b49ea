/*
 * Pairs a name with an Exception so both can travel as a Parcelable. writeToParcel writes the
 * name, then the exception as a Serializable, and the Parcel constructor used by CREATOR reads
 * them back in that same order.
 */
package com.dortarix.stagingsdk.service;

import android.os.Parcel;
import android.os.Parcelable;

public class NamedException implements Parcelable {
    private String name;
    private Exception exception;

    public NamedException(String name, Exception exception) {
        this.name = name;
        this.exception = exception;
    }

    protected NamedException(Parcel in) {
        name = in.readString();
        // The cast matches writeToParcel, which writes only the exception field at this position.
        exception = (Exception) in.readSerializable();
    }

    public static final Creator<NamedException> CREATOR = new Creator<NamedException>() {
        @Override
        public NamedException createFromParcel(Parcel in) {
            return new NamedException(in);
        }

        @Override
        public NamedException[] newArray(int size) {
            return new NamedException[size];
        }
    };

    public String getName() {
        return name;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeSerializable(exception);
    }
}
