package com.game.ui.messages;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

/**
 * One row of a user's conversation list: the friend the conversation is with, the last message
 * (text) and its time. unreadMessage is the unread count the row shows; the chat screen does
 * not write it, so it is 0 unless set before the row is shown.
 */
public class ConversationListDatabaseEntry {

    private String friendId;
    private String friendName;
    private String friendAge;
    private String friendGender;
    private String friendBiography;
    private String image;
    private String text;
    private int unreadMessage;
    /**
     * Firestore fills this with the server time when a write sends it as null.
     */
    @ServerTimestamp
    private Date timestamp;

    /**
     * Firestore's toObject needs this public no-argument constructor.
     */
    public ConversationListDatabaseEntry() {

    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public String getFriendAge() {
        return friendAge;
    }

    public void setFriendAge(String friendAge) {
        this.friendAge = friendAge;
    }

    public String getFriendGender() {
        return friendGender;
    }

    public void setFriendGender(String friendGender) {
        this.friendGender = friendGender;
    }

    public String getFriendBiography() {
        return friendBiography;
    }

    public void setFriendBiography(String friendBiography) {
        this.friendBiography = friendBiography;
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

    public int getUnreadMessage() {
        return unreadMessage;
    }

    public void setUnreadMessage(int unreadMessage) {
        this.unreadMessage = unreadMessage;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
