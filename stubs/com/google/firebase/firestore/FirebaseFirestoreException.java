/*
 * Stand-in for Firebase Firestore's FirebaseFirestoreException: a failed Firestore operation
 * (here: update of a missing document).
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    FirebaseFirestoreException(String message) {
        super(message);
    }
}
