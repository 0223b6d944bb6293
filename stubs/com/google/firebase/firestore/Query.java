/*
 * Stand-in for Firebase Firestore's Query: equality filters and orderings over one collection
 * of the in-memory database, with one-time reads, counts and snapshot listeners.
 */
package com.google.firebase.firestore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Unlike Firestore's Query, this stub does not override equals or hashCode, so two queries with
 * the same collection, filters and orderings do not compare equal.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path; // collection path
    private final List<Object[]> filters; // {field, value}
    private final List<Object[]> orders; // {field, Direction}

    Query(FirebaseFirestore db, String path) {
        this(db, path, Collections.emptyList(), Collections.emptyList());
    }

    private Query(FirebaseFirestore db, String path, List<Object[]> filters, List<Object[]> orders) {
        this.db = db;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        Mapper.segments(field);
        return new Query(db, path, plus(filters, new Object[]{field, Mapper.encode(value)}), orders);
    }

    /** Documents without the field are left out of the results. */
    public Query orderBy(String field, Direction direction) {
        Mapper.segments(field);
        if (direction == null) throw new NullPointerException("Provided direction must not be null.");
        return new Query(db, path, filters, plus(orders, new Object[]{field, direction}));
    }

    public Task<QuerySnapshot> get() {
        return db.answer(() -> {
            List<QueryDocumentSnapshot> docs = run();
            return new QuerySnapshot(docs, DocumentChange.diff(null, docs), QuerySnapshot.anyPending(docs));
        });
    }

    public AggregateQuery count() {
        return new AggregateQuery(this);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(this, listener);
    }

    /** The listener is removed when the activity stops. */
    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<QuerySnapshot> listener) {
        ListenerRegistration registration = db.listen(this, listener);
        activity.getApplication().registerActivityLifecycleCallbacks(new StopWatcher(activity, registration));
        return registration;
    }

    /** The matching documents, in query order. */
    List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        String prefix = path + "/";
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> e : db.docs.entrySet()) {
                String key = e.getKey();
                if (key.startsWith(prefix) && key.indexOf('/', prefix.length()) < 0 && matches(e.getValue())) {
                    result.add(new QueryDocumentSnapshot(db, key, e.getValue(), db.pending.containsKey(key)));
                }
            }
        }
        result.sort(this::compare);
        return result;
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] filter : filters) {
            Object value = Mapper.field(data, (String) filter[0]);
            if (value == Mapper.MISSING || value instanceof FieldValue || Mapper.compare(value, filter[1]) != 0) return false;
        }
        for (Object[] order : orders) {
            if (Mapper.field(data, (String) order[0]) == Mapper.MISSING) return false;
        }
        return true;
    }

    private int compare(DocumentSnapshot a, DocumentSnapshot b) {
        boolean descending = false;
        for (Object[] order : orders) {
            descending = order[1] == Direction.DESCENDING;
            int c = Mapper.compare(Mapper.field(a.data, (String) order[0]), Mapper.field(b.data, (String) order[0]));
            if (c != 0) return descending ? -c : c;
        }
        int c = a.path.compareTo(b.path); // ties go by document id, in the last ordering's direction
        return descending ? -c : c;
    }

    private static List<Object[]> plus(List<Object[]> list, Object[] item) {
        List<Object[]> copy = new ArrayList<>(list);
        copy.add(item);
        return copy;
    }

    private static final class StopWatcher implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        private final ListenerRegistration registration;

        StopWatcher(Activity activity, ListenerRegistration registration) {
            this.activity = activity;
            this.registration = registration;
        }

        @Override
        public void onActivityStopped(Activity a) {
            if (a != activity) return;
            registration.remove();
            a.getApplication().unregisterActivityLifecycleCallbacks(this);
        }

        @Override public void onActivityCreated(Activity a, Bundle b) { }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }
}
