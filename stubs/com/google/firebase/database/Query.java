/*
 * Stand-in for the Firebase Realtime Database client's query (see FirebaseDatabase): the children of one node,
 * ordered by key or by one child's value, and kept between startAt and endAt. Events reach listeners on the
 * main thread, as the real client's do.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final String path;
    /** The child whose value orders the children; null orders them by key. */
    private final String orderBy;
    private final String start;
    private final String end;

    Query(FirebaseDatabase database, String path, String orderBy, String start, String end) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, start, end);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderBy, value, end);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderBy, start, value);
    }

    /** The whole database is in memory: nothing to sync. */
    public void keepSynced(boolean keepSynced) {
    }

    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        post(listener, () -> {
            Object node = node();
            DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(database, path), node);
            String previous = null;
            for (String key : keys(node)) {
                listener.onChildAdded(snapshot.child(key), previous);
                previous = key;
            }
        });
        return listener;
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        post(listener, () -> listener.onDataChange(snapshot()));
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        post(listener, () -> {
            database.listeners.remove(listener);
            listener.onDataChange(snapshot());
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        database.listeners.remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.listeners.remove(listener);
    }

    private void post(final Object listener, final Runnable event) {
        database.listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (database.listeners.contains(listener)) {
                event.run();
            }
        });
    }

    private Object node() {
        Object node = database.root;
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
            }
        }
        return node;
    }

    /** The node as this query sees it: only the children that lie between start and end, in order. */
    private DataSnapshot snapshot() {
        Object node = node();
        if (node instanceof JSONObject) {
            Map<String, Object> children = new LinkedHashMap<>();
            for (String key : keys(node)) {
                children.put(key, ((JSONObject) node).opt(key));
            }
            node = new JSONObject(children);
        }
        return new DataSnapshot(new DatabaseReference(database, path), node);
    }

    /** The keys of the children between start and end, in the database's order, ties by key. */
    private List<String> keys(Object node) {
        List<String> keys = new ArrayList<>();
        JSONObject children = node instanceof JSONObject ? (JSONObject) node : new JSONObject();
        for (Iterator<String> it = children.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = orderValue(children, key);
            if ((start == null || compare(value, start) >= 0) && (end == null || compare(value, end) <= 0)) {
                keys.add(key);
            }
        }
        keys.sort(Comparator.<String, Object>comparing(key -> orderValue(children, key), Query::compare)
                .thenComparing(Comparator.naturalOrder()));
        return keys;
    }

    private Object orderValue(JSONObject children, String key) {
        if (orderBy == null) {
            return key;
        }
        Object child = children.opt(key);
        return child instanceof JSONObject ? ((JSONObject) child).opt(orderBy) : null;
    }

    /** The database's order of values: missing, booleans, numbers, strings, then objects. */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        int order = Integer.compare(rank(a), rank(b));
        if (order != 0 || rank(a) == 0 || rank(a) == 4) {
            return order;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }
}
