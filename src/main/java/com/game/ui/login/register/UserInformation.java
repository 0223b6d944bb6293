/*
 * Holds one user's profile as fifteen strings plus an optional interest map, so it can be loaded
 * from Firestore and carried between Android components inside a Parcel. CREATOR rebuilds an
 * instance through the protected constructor. That constructor reads the sixteen values back in
 * exactly the order writeToParcel wrote them, so a new field must be added to both methods at the
 * same position. The getters return the stored references, so a caller holding the interest map
 * changes this object's map as well.
 */
package com.game.ui.login.register;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * A user's profile, stored as the users/{id} document; id is the Auth uid. Firestore maps the
 * document onto it through the getters and setters, so their names are the document's field names.
 * The parcel holds the fields in declaration order, interest last; the parcel constructor must read
 * them in the same order.
 */
public class UserInformation implements Parcelable {

    private String id;
    private String name;
    /**
     * Both age and ageDateFormat are plain text; nothing here checks or converts them, so whatever
     * string the document holds arrives unchanged.
     */
    private String age;
    private String ageDateFormat;
    private String gender;
    private String biography;
    private String knockStatus;
    private String email;
    private String image;
    private String token;
    private String height;
    private String socialMedia;
    private String instagramProfile;
    private String facebookProfile;
    private String tiktokProfile;
    /**
     * Null when the user chose no interests; otherwise it holds the chosen list under one key.
     */
    private HashMap<String, Object> interest;

    /**
     * Android finds this field by name when it unparcels the class, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<UserInformation> CREATOR = new Creator<UserInformation>() {
        @Override
        public UserInformation createFromParcel(Parcel in) {
            return new UserInformation(in);
        }

        @Override
        public UserInformation[] newArray(int size) {
            // Only allocates the array; its slots stay null until the framework fills them.
            return new UserInformation[size];
        }
    };

    /**
     * Firestore's toObject needs this public no-argument constructor.
     */
    public UserInformation() {

    }

    /**
     * Covers the unchecked cast of readValue's Object result to the typed map below.
     */
    @SuppressWarnings("unchecked")
    protected UserInformation(Parcel in) {
        // Each readString consumes the next value in the parcel, and a null written by writeString
        // reads back as null, so unset fields survive the round trip.
        id = in.readString();
        name = in.readString();
        age = in.readString();
        ageDateFormat = in.readString();
        gender = in.readString();
        biography = in.readString();
        knockStatus = in.readString();
        email = in.readString();
        image = in.readString();
        token = in.readString();
        height = in.readString();
        socialMedia = in.readString();
        instagramProfile = in.readString();
        facebookProfile = in.readString();
        tiktokProfile = in.readString();
        // writeValue keeps a null map null; a map comes back as a HashMap.
        interest = (HashMap<String, Object>) in.readValue(UserInformation.class.getClassLoader());
    }

    /**
     * flags are not consulted, so every field is written the same way whatever context the parcel
     * is used in.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(age);
        dest.writeString(ageDateFormat);
        dest.writeString(gender);
        dest.writeString(biography);
        dest.writeString(knockStatus);
        dest.writeString(email);
        dest.writeString(image);
        dest.writeString(token);
        dest.writeString(height);
        dest.writeString(socialMedia);
        dest.writeString(instagramProfile);
        dest.writeString(facebookProfile);
        dest.writeString(tiktokProfile);
        // writeValue tags the map with its type so readValue can rebuild it; each value inside the
        // map must itself be a type a Parcel can write, or writing throws.
        dest.writeValue(interest);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getAgeDateFormat() {
        return ageDateFormat;
    }

    public void setAgeDateFormat(String ageDateFormat) {
        this.ageDateFormat = ageDateFormat;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBiography() {
        return biography;
    }

    public void setBiography(String biography) {
        this.biography = biography;
    }

    public String getKnockStatus() {
        return knockStatus;
    }

    public void setKnockStatus(String knockStatus) {
        this.knockStatus = knockStatus;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getSocialMedia() {
        return socialMedia;
    }

    public void setSocialMedia(String socialMedia) {
        this.socialMedia = socialMedia;
    }

    public String getInstagramProfile() {
        return instagramProfile;
    }

    public void setInstagramProfile(String instagramProfile) {
        this.instagramProfile = instagramProfile;
    }

    public String getFacebookProfile() {
        return facebookProfile;
    }

    public void setFacebookProfile(String facebookProfile) {
        this.facebookProfile = facebookProfile;
    }

    public String getTiktokProfile() {
        return tiktokProfile;
    }

    public void setTiktokProfile(String tiktokProfile) {
        this.tiktokProfile = tiktokProfile;
    }

    /**
     * Returns the map itself, not a copy; changes made through it show up here and in any later
     * parcel.
     */
    public HashMap<String, Object> getInterest() {
        return interest;
    }

    /**
     * Stores the given map itself; passing null makes the next parcel carry null for interest.
     */
    public void setInterest(HashMap<String, Object> interest) {
        this.interest = interest;
    }
}
