// Stand-in for Cloud Firestore (see FirebaseFirestore): equality filters, ordering and limits over
// the documents of one collection, or of every collection with one id (a collection group).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    final boolean group;
    final List<Object[]> filters = new ArrayList<>();
    final List<Object[]> orders = new ArrayList<>();
    long limit = -1;

    Query(FirebaseFirestore db, String path, boolean group) {
        this.db = db;
        this.path = path;
        this.group = group;
    }

    private Query with(Object[] filter, Object[] order, long newLimit) {
        Query query = new Query(db, path, group);
        query.filters.addAll(filters);
        query.orders.addAll(orders);
        if (filter != null) query.filters.add(filter);
        if (order != null) query.orders.add(order);
        query.limit = newLimit;
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        return with(new Object[]{field, FirebaseFirestore.copy(value, true)}, null, limit);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        return with(null, new Object[]{field, direction}, limit);
    }

    /**
     * Any count is kept here: a negative count means no limit and zero returns no documents.
     * Firestore's limit() instead throws IllegalArgumentException for a count that is not
     * positive.
     */
    public Query limit(long count) {
        return with(null, null, count);
    }

    /**
     * The task has already completed when it is returned, unlike Firestore, where get() finishes
     * later.
     */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return new Registration(db, listener, this::snapshot);
    }

    QuerySnapshot snapshot() {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> entry : db.documents.entrySet()) {
                String documentPath = entry.getKey();
                String parent = documentPath.substring(0, Math.max(documentPath.lastIndexOf('/'), 0));
                boolean inCollection = group ? parent.equals(path) || parent.endsWith("/" + path) : parent.equals(path);
                if (!inCollection || !matches(entry.getValue())) continue;
                result.add(new QueryDocumentSnapshot(new DocumentReference(db, documentPath), db.read(documentPath), !db.networkEnabled));
            }
        }
        // As in Firestore, ordering by a field leaves out the documents that lack it.
        for (Object[] order : orders) result.removeIf(d -> !d.data.containsKey((String) order[0]));
        // With no orderBy, or with ties, the documents keep the store's iteration order. Firestore
        // instead orders them by document id.
        Comparator<DocumentSnapshot> comparator = (a, b) -> 0;
        for (Object[] order : orders) {
            Comparator<DocumentSnapshot> byField = (a, b) -> compare(a.get((String) order[0]), b.get((String) order[0]));
            comparator = comparator.thenComparing(order[1] == Direction.DESCENDING ? byField.reversed() : byField);
        }
        result.sort(comparator);
        if (limit >= 0 && result.size() > limit) result = new ArrayList<>(result.subList(0, (int) limit));
        return new QuerySnapshot(result, !db.networkEnabled);
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] filter : filters) {
            Object value = data.get((String) filter[0]);
            // Neither a missing field nor a stored null ever matches, so whereEqualTo(field, null)
            // finds nothing here. In Firestore it finds the documents whose field holds null.
            if (value == null || compare(value, filter[1]) != 0) return false;
        }
        return true;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    static int compare(Object a, Object b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable) return ((Comparable<Object>) a).compareTo(b);
        return a == null || a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }

    /** A snapshot listener: fires once on attach, then on every write that changes what it sees. */
    static class Registration implements ListenerRegistration {
        final FirebaseFirestore db;
        final EventListener listener;
        final Supplier<?> source;
        Object lastSeen;
        boolean removed;

        Registration(FirebaseFirestore db, EventListener<?> listener, Supplier<?> source) {
            this.db = db;
            this.listener = listener;
            this.source = source;
            synchronized (db) {
                db.registrations.add(this);
            }
            refresh();
        }

        void refresh() {
            Object snapshot = source.get();
            Object seen = snapshot instanceof QuerySnapshot ? ((QuerySnapshot) snapshot).contents() : ((DocumentSnapshot) snapshot).contents();
            if (seen.equals(lastSeen)) return;
            lastSeen = seen;
            db.mainHandler.post(() -> {
                if (!removed) listener.onEvent(snapshot, null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (db) {
                db.registrations.remove(this);
            }
        }
    }
}
