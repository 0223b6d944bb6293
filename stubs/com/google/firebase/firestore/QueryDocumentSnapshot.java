/*
 * Stand-in for Firebase Firestore's QueryDocumentSnapshot: a DocumentSnapshot from a query result,
 * so the document exists.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(FirebaseFirestore db, String path, Map<String, Object> data, boolean pending) {
        super(db, path, data, pending);
    }
}
