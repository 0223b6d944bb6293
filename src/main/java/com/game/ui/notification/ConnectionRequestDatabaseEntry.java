/*
 * Holds one connection-request record, a user id and a request type, as a Firestore-mapped bean
 * and as a Parcelable for intents. Writing and reading the parcel use the same field order:
 * request type first, then user.
 */
package com.game.ui.notification;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionRequestDatabaseEntry implements Parcelable {

    public static final Creator<ConnectionRequestDatabaseEntry> CREATOR = new Creator<ConnectionRequestDatabaseEntry>() {
        @Override
        public ConnectionRequestDatabaseEntry createFromParcel(Parcel in) {
            return new ConnectionRequestDatabaseEntry(in);
        }

        @Override
        public ConnectionRequestDatabaseEntry[] newArray(int size) {
            return new ConnectionRequestDatabaseEntry[size];
        }
    };
    private String user;
    private String requestType;

    /**
     * The no-argument constructor and the setters let Firestore's toObject fill the fields from a
     * stored document.
     */
    public ConnectionRequestDatabaseEntry(){}

    protected ConnectionRequestDatabaseEntry(Parcel in) {
        // Must read in the order writeToParcel writes; swapping these two lines would load the
        // user id into requestType.
        requestType = in.readString();
        user = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestType);
        dest.writeString(user);
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
