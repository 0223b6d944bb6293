package com.game.ui.messages;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

/**
 * One unread message, stored under its receiver: who sent it (senderId) and its text. The
 * receiver deletes a sender's counters when it opens the chat with that sender.
 */
public class MessageCounterDatabaseEntry {

    private String senderId;
    private String textMessage;
    /**
     * Firestore fills this with the server time when a write sends it as null.
     */
    @ServerTimestamp
    private Date timestamp;

    /**
     * Firestore's toObject needs this public no-argument constructor.
     */
    public MessageCounterDatabaseEntry() {

    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
