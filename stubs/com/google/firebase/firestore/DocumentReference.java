/*
 * Stand-in for Firebase Firestore's DocumentReference: reads and writes one document of the
 * in-memory database.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike Firestore's DocumentReference, this one does not override equals or hashCode, so two
 * references to the same document compare unequal.
 */
public class DocumentReference {
    private final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null) throw new NullPointerException("Provided collection path must not be null.");
        return new CollectionReference(db, FirebaseFirestore.path(path, collectionPath, true));
    }

    /** Succeeds with a snapshot whether or not the document exists. */
    public Task<DocumentSnapshot> get() {
        return db.answer(() -> db.snapshot(path));
    }

    /** Replaces the whole document with the fields of a Map or a bean. */
    public Task<Void> set(Object data) {
        return db.write(path, Mapper.document(data), null);
    }

    public Task<Void> update(Map<String, Object> data) {
        return applyUpdate(new LinkedHashMap<>(data));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update().  There must be an even number of arguments that alternate between field names and values");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            // After the first pair, only String names are accepted here, unlike Firestore, which
            // also takes FieldPath objects in these positions.
            if (!(moreFieldsAndValues[i] instanceof String)) {
                throw new IllegalArgumentException("Excepted field name at argument position " + (i + 3) + " but got " + moreFieldsAndValues[i] + " in call to update.");
            }
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return applyUpdate(data);
    }

    public Task<Void> delete() {
        return db.write(path, null, null);
    }

    /** Field paths may be dotted; FieldValue.delete() removes a field. Fails on a missing document. */
    private Task<Void> applyUpdate(Map<String, Object> fields) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Mapper.segments(e.getKey());
            Object value = Mapper.encode(e.getValue());
            if (value != FieldValue.delete()) {
                Mapper.checkNoDelete(value, "FieldValue.delete() can only appear at the top level of your update data");
            }
            values.put(e.getKey(), value);
        }
        synchronized (db) {
            Map<String, Object> current = db.docs.get(path);
            if (current == null) {
                return db.fail(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
            }
            Map<String, Object> next = Mapper.copy(current);
            for (Map.Entry<String, Object> e : values.entrySet()) Mapper.put(next, e.getKey(), e.getValue());
            return db.write(path, next, null);
        }
    }
}
