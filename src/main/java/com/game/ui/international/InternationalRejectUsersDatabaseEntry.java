/*
 * Holds one rejected user's string so it can be passed between Android components as a Parcelable.
 * The parcel carries only that string: writeToParcel writes it, and CREATOR reads it back through
 * the Parcel constructor.
 */
package com.game.ui.international;

import android.os.Parcel;
import android.os.Parcelable;

public class InternationalRejectUsersDatabaseEntry implements Parcelable {

    private String rejectedUser;

    public InternationalRejectUsersDatabaseEntry() {

    }

    /**
     * Reads must mirror the writes in writeToParcel, and only one string is written, so exactly
     * one string is read here.
     */
    protected InternationalRejectUsersDatabaseEntry(Parcel in) {
        rejectedUser = in.readString();
    }

    public static final Creator<InternationalRejectUsersDatabaseEntry> CREATOR = new Creator<InternationalRejectUsersDatabaseEntry>() {
        @Override
        public InternationalRejectUsersDatabaseEntry createFromParcel(Parcel in) {
            return new InternationalRejectUsersDatabaseEntry(in);
        }

        @Override
        public InternationalRejectUsersDatabaseEntry[] newArray(int size) {
            return new InternationalRejectUsersDatabaseEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rejectedUser);
    }

    public String getRejectedUser() {
        return rejectedUser;
    }
    public void setRejectedUserId(String rejectedUser) {
        this.rejectedUser = rejectedUser;
    }
}
