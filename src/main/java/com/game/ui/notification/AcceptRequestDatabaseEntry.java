package com.game.ui.notification;

/**
 * Acceptance notice stored under the user whose request was accepted: receiverId is that user,
 * senderName the name of the user who accepted.
 */
public class AcceptRequestDatabaseEntry {

    private String receiverId;
    private String senderName;

    /**
     * Firestore's toObject needs this public no-argument constructor.
     */
    public AcceptRequestDatabaseEntry() {

    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }
}
