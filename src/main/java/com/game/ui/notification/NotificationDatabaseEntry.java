package com.game.ui.notification;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

/**
 * One document in a receiver's notifications: a connection request ("request") from one user to
 * another, carrying a copy of the sender's profile so the receiver can show it without another
 * read. Interest is the sender's interests joined into one string; "no", "?" and "nothing" mark
 * a missing social media status, height and interest or note.
 */
public class NotificationDatabaseEntry {

    private String from;
    private String to;
    private String type;
    private String sender;
    private String age;
    private String gender;
    private String biography;
    private String status;
    private String image;
    private String socialMedia;
    private String height;
    private String interest;
    private String note;
    /**
     * Firestore fills this with the server time when a write sends it as null; the lists of
     * notifications are ordered by it.
     */
    @ServerTimestamp
    private Date timestamp;

    /**
     * Firestore's toObject needs this public no-argument constructor.
     */
    public NotificationDatabaseEntry() {

    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSocialMedia() {
        return socialMedia;
    }

    public void setSocialMedia(String socialMedia) {
        this.socialMedia = socialMedia;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
