/*
 * Plain record that Firestore maps to and from a document, with eight string fields reached only
 * through their getters and setters.
 */
package com.game.ui.messages;

/**
 * A new-message notice stored under the receiver: sender and receiver ids (from, to), the
 * sender's name and profile fields, and the message text.
 */
public class MessageNotificationDatabaseEntry {

    /**
     * from and to are the two user ids; sender is only a display name, so it is not used to
     * identify anyone.
     */
    private String from;
    private String to;
    private String sender;
    private String age;
    private String gender;
    private String biography;
    private String image;
    private String text;

    /**
     * Firestore's toObject needs this public no-argument constructor.
     */
    public MessageNotificationDatabaseEntry() {

    }

    /**
     * Firestore takes the document's keys from these accessor names, so getFrom maps to the key
     * from; renaming an accessor renames the stored field, and older documents would no longer
     * fill it.
     */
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
