package com.game.ui.messages;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

/**
 * One chat message in a user's copy of a conversation. text is the message, or the picture's
 * download URL for the image types; type is "sent", "received", "image-sent" or
 * "image-received"; user is the other person in the chat. messageTimestamp is the time text shown
 * under the message, timestamp the server time the thread is ordered by.
 */
public class Message {

    private String text;
    private String user;
    private String type;
    private String messageTimestamp;
    /**
     * Firestore fills this with the server time when a write sends it as null.
     */
    @ServerTimestamp
    private Date timestamp;

    /**
     * Firestore's toObject needs this public no-argument constructor.
     */
    public Message() {

    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessageTimestamp() {
        return messageTimestamp;
    }

    public void setMessageTimestamp(String messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
