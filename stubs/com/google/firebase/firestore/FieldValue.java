/*
 * Stand-in for Firebase Firestore's FieldValue: the sentinels that delete a field or ask for the
 * server's time.
 */
package com.google.firebase.firestore;

public class FieldValue {
    private static final FieldValue DELETE = new FieldValue();
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    /** For update(): removes the field. */
    public static FieldValue delete() {
        return DELETE;
    }

    /** Replaced by the time of the write's server step; reads as null until then. */
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
