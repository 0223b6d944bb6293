/*
 * Data class for a user's position on the map: the user, a Firestore GeoPoint and a server-set
 * timestamp. It is read from and written to Firestore, and can be passed between Android
 * components as a Parcelable, which carries the user and coordinates but not the timestamp.
 */
package com.game.ui.login.model;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.game.ui.login.register.UserInformation;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

public class UserLocation implements Parcelable {

    private UserInformation userInformation;
    private GeoPoint geoPoint;
    /**
     * Firestore fills this with the server's time when it is null at write time.
     */
    @ServerTimestamp
    private Date timestamp;

    /**
     * Rebuilds instances from a Parcel through the protected constructor.
     */
    public static final Creator<UserLocation> CREATOR = new Creator<UserLocation>() {
        @Override
        public UserLocation createFromParcel(Parcel in) {
            return new UserLocation(in);
        }

        @Override
        public UserLocation[] newArray(int size) {
            return new UserLocation[size];
        }
    };

    public UserLocation(GeoPoint geoPoint, UserInformation userInformation, Date timestamp) {

        this.geoPoint = geoPoint;
        this.userInformation = userInformation;
        this.timestamp = timestamp;
    }

    /**
     * No-argument constructor that Firestore needs to turn documents into objects.
     */
    public UserLocation() {

    }

    /**
     * Reads fields in the order writeToParcel writes them: user first, then latitude, then
     * longitude. The timestamp isn't parceled, so it is null here.
     */
    protected UserLocation(Parcel in) {

        // The typed readParcelable exists from API 33 on; older devices use the untyped form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            userInformation = in.readParcelable(UserInformation.class.getClassLoader(), UserInformation.class);
        } else userInformation = in.readParcelable(UserInformation.class.getClassLoader());

        double latitude = in.readDouble();
        double longitude = in.readDouble();
        geoPoint = new GeoPoint(latitude, longitude);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(userInformation, flags);
        // geoPoint must be set before parceling, since its coordinates are read directly.
        dest.writeDouble(geoPoint.getLatitude());
        dest.writeDouble(geoPoint.getLongitude());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public UserInformation getUserInformation() {
        return userInformation;
    }

    public void setUserInformation(UserInformation userInformation) {
        this.userInformation = userInformation;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
