/*
 * Stand-in for Firebase Firestore's FirebaseFirestore: one in-memory document database for the
 * whole process. Every write is a local write: it applies at once and listeners first see it as
 * a pending write; then a "server" step posted to the main looper fills server timestamps,
 * completes the write's Task and lets listeners see the committed state.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    final Map<String, Map<String, Object>> docs = new HashMap<>(); // document path -> data
    final Map<String, Integer> pending = new HashMap<>(); // document path -> unacknowledged writes
    private final List<Listener> listeners = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null) throw new NullPointerException("Provided collection path must not be null.");
        return new CollectionReference(this, path(null, collectionPath, true));
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null) throw new NullPointerException("Provided document path must not be null.");
        return new DocumentReference(this, path(null, documentPath, false));
    }

    /** Joins base and relative into a collection (odd segment count) or document path. */
    static String path(String base, String relative, boolean collection) {
        if (relative.contains("//")) {
            throw new IllegalArgumentException("Invalid path (" + relative + "). Paths must not contain // in them.");
        }
        List<String> parts = new ArrayList<>();
        if (base != null) parts.add(base);
        for (String s : relative.split("/")) if (!s.isEmpty()) parts.add(s);
        String full = String.join("/", parts);
        int segments = full.isEmpty() ? 0 : full.split("/").length;
        if (collection && segments % 2 == 0) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd number of segments, but " + full + " has " + segments);
        }
        if (!collection && (segments == 0 || segments % 2 == 1)) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but " + full + " has " + segments);
        }
        return full;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    synchronized DocumentSnapshot snapshot(String path) {
        return new DocumentSnapshot(this, path, docs.get(path), pending.containsKey(path));
    }

    /** A Task answered on the main looper with what the supplier computes then. */
    <T> Task<T> answer(Supplier<T> result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result.get()));
        return source.getTask();
    }

    <T> Task<T> fail(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setException(e));
        return source.getTask();
    }

    /** Stores data (null deletes) now; the server step acknowledges it later on the main looper. */
    synchronized <T> Task<T> write(String path, Map<String, Object> data, T result) {
        if (data == null) docs.remove(path);
        else docs.put(path, data);
        pending.merge(path, 1, Integer::sum);
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(this::dispatch);
        post(() -> {
            synchronized (this) {
                Map<String, Object> stored = docs.get(path);
                if (stored != null) docs.put(path, Mapper.fill(stored, new Date()));
                pending.compute(path, (k, n) -> n == null || n <= 1 ? null : n - 1);
            }
            // As in Firestore, the write's callbacks come before the listeners' server snapshot.
            source.setResult(result);
            post(this::dispatch);
        });
        return source.getTask();
    }

    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> callback) {
        Listener listener = new Listener(query, callback);
        synchronized (this) {
            listeners.add(listener);
        }
        post(listener::refresh);
        return () -> {
            listener.active = false;
            synchronized (this) {
                listeners.remove(listener);
            }
        };
    }

    private void dispatch() {
        List<Listener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (Listener listener : current) listener.refresh();
    }

    /** Sends a snapshot when documents changed or the pending-writes state flipped. */
    private static final class Listener {
        final Query query;
        final EventListener<QuerySnapshot> callback;
        volatile boolean active = true;
        List<QueryDocumentSnapshot> last;
        boolean lastPending;

        Listener(Query query, EventListener<QuerySnapshot> callback) {
            this.query = query;
            this.callback = callback;
        }

        void refresh() {
            if (!active) return;
            List<QueryDocumentSnapshot> now = query.run();
            List<DocumentChange> changes = DocumentChange.diff(last, now);
            boolean hasPending = QuerySnapshot.anyPending(now);
            if (last != null && changes.isEmpty() && hasPending == lastPending) return;
            last = now;
            lastPending = hasPending;
            callback.onEvent(new QuerySnapshot(now, changes, hasPending), null);
        }
    }
}
