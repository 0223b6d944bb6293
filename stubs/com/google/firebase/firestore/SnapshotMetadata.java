/*
 * Stand-in for Firebase Firestore's SnapshotMetadata: whether a snapshot holds writes the server
 * has not acknowledged yet.
 */
package com.google.firebase.firestore;

public class SnapshotMetadata {
    private final boolean hasPendingWrites;

    SnapshotMetadata(boolean hasPendingWrites) {
        this.hasPendingWrites = hasPendingWrites;
    }

    public boolean hasPendingWrites() {
        return hasPendingWrites;
    }
}
