/*
 * Stand-in for Firebase Firestore's DocumentChange: one document added to, changed in or removed
 * from a query's results.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final QueryDocumentSnapshot document;

    private DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    /** For REMOVED, the document as it was last seen. */
    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    /** Removed (in old order), then added, then modified (in new order), as Firestore sorts them. */
    static List<DocumentChange> diff(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        Map<String, QueryDocumentSnapshot> old = new HashMap<>();
        if (before != null) for (QueryDocumentSnapshot d : before) old.put(d.path, d);
        Set<String> now = new HashSet<>();
        for (QueryDocumentSnapshot d : after) now.add(d.path);
        List<DocumentChange> changes = new ArrayList<>();
        List<DocumentChange> modified = new ArrayList<>();
        if (before != null) {
            for (QueryDocumentSnapshot d : before) if (!now.contains(d.path)) changes.add(new DocumentChange(Type.REMOVED, d));
        }
        for (QueryDocumentSnapshot d : after) {
            QueryDocumentSnapshot was = old.get(d.path);
            if (was == null) changes.add(new DocumentChange(Type.ADDED, d));
            else if (!was.data.equals(d.data)) modified.add(new DocumentChange(Type.MODIFIED, d));
        }
        changes.addAll(modified);
        return changes;
    }
}
