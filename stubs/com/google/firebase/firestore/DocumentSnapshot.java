/*
 * Stand-in for Firebase Firestore's DocumentSnapshot: one document's data (or its absence) at the
 * time it was read.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final FirebaseFirestore db;
    final String path;
    final Map<String, Object> data; // null when the document does not exist; never changed once stored
    final boolean pending;

    DocumentSnapshot(FirebaseFirestore db, String path, Map<String, Object> data, boolean pending) {
        this.db = db;
        this.path = path;
        this.data = data;
        this.pending = pending;
    }

    public DocumentReference getReference() {
        return new DocumentReference(db, path);
    }

    /** Null for a missing field or document, and for a server timestamp not yet filled. */
    public String getString(String field) {
        Object value = data == null ? null : Mapper.field(data, field);
        if (value == Mapper.MISSING || value instanceof FieldValue) return null;
        if (value == null || value instanceof String) return (String) value;
        throw new RuntimeException("Field '" + field + "' is not a java.lang.String");
    }

    /** Null when the document does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Mapper.toObject(data, valueType);
    }
}
