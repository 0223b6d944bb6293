/* Stand-in for Firebase Firestore's AggregateQuery: counts the documents a query matches. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class AggregateQuery {
    private final Query query;

    AggregateQuery(Query query) {
        this.query = query;
    }

    public Task<AggregateQuerySnapshot> get(AggregateSource source) {
        if (source == null) throw new NullPointerException("AggregateSource must not be null");
        return query.db.answer(() -> new AggregateQuerySnapshot(query.run().size()));
    }
}
