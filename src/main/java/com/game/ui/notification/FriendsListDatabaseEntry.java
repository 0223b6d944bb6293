package com.game.ui.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

/**
 * One entry of a user's friends list: friends is the friend's user id, with the friend's name and
 * image. MainActivity passes the list to MapsActivity inside an Intent. The parcel holds friends,
 * name and image, in that order; the parcel constructor must read in the same order. The
 * timestamp is not parceled and is null after unparceling.
 */
public class FriendsListDatabaseEntry implements Parcelable {

    private String friends;
    private String name;
    private String image;
    /**
     * Firestore fills this with the server time when a write sends it as null; the friends list
     * is ordered by it.
     */
    @ServerTimestamp
    private Date timestamp;

    public static final Creator<FriendsListDatabaseEntry> CREATOR = new Creator<FriendsListDatabaseEntry>() {
        @Override
        public FriendsListDatabaseEntry createFromParcel(Parcel in) {
            return new FriendsListDatabaseEntry(in);
        }

        @Override
        public FriendsListDatabaseEntry[] newArray(int size) {
            return new FriendsListDatabaseEntry[size];
        }
    };

    /**
     * Firestore's toObject needs this public no-argument constructor.
     */
    public FriendsListDatabaseEntry() {

    }

    protected FriendsListDatabaseEntry(Parcel in) {
        friends = in.readString();
        name = in.readString();
        image = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(friends);
        dest.writeString(name);
        dest.writeString(image);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFriends() {
        return friends;
    }

    public void setFriends(String friends) {
        this.friends = friends;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
