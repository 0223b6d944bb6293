/*
 * Stand-in for Firebase Firestore's QuerySnapshot: a query's documents, the changes since the
 * listener's last snapshot, and metadata.
 */
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;
    private final SnapshotMetadata metadata;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<DocumentChange> changes, boolean hasPendingWrites) {
        this.documents = Collections.unmodifiableList(documents);
        this.changes = Collections.unmodifiableList(changes);
        // The metadata here carries only the pending-writes flag, while the library's
        // SnapshotMetadata also reports whether the snapshot came from the cache.
        this.metadata = new SnapshotMetadata(hasPendingWrites);
    }

    static boolean anyPending(List<QueryDocumentSnapshot> documents) {
        for (QueryDocumentSnapshot d : documents) if (d.pending) return true;
        return false;
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
