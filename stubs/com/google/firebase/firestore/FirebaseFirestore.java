// Stand-in for Cloud Firestore, which no registry serves: a working in-memory document database.
// Documents live under their paths ("events/event1/tasks/abc"); queries, snapshot listeners and the
// results of writes reach the app on the main thread, as the real client delivers them. With the
// system property firestore.data naming a JSON file ({"path": {fields}}), the database starts with
// those documents; a field written as {"_seconds": n} is a Timestamp.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    final Map<String, Map<String, Object>> documents = new TreeMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();
    boolean networkEnabled = true;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            String file = System.getProperty("firestore.data");
            if (file != null && file.length() > 0) instance.load(file);
        }
        return instance;
    }

    /** Drops the database, as a fresh install would; the next getInstance starts again. */
    public static synchronized void reset() {
        instance = null;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** A query over every collection with this id, wherever it lies. */
    public Query collectionGroup(String collectionId) {
        return new Query(this, collectionId, true);
    }

    public Task<Void> enableNetwork() {
        networkEnabled = true;
        return Tasks.forResult(null);
    }

    public Task<Void> disableNetwork() {
        networkEnabled = false;
        return Tasks.forResult(null);
    }

    synchronized void write(String path, Map<String, Object> data) {
        if (data == null) documents.remove(path);
        else documents.put(path, data);
        for (Query.Registration registration : new ArrayList<>(registrations)) registration.refresh();
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : (Map<String, Object>) copy(data, false);
    }

    /** Converts written values the way Firestore stores them: whole numbers as Long, decimals as
     * Double, dates as Timestamp, server timestamps as the time of the write. */
    static Object copy(Object value, boolean writing) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(e.getKey().toString(), copy(e.getValue(), writing));
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(copy(o, writing));
            return list;
        }
        if (!writing) return value;
        if (value instanceof FieldValue) return Timestamp.now();
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof java.util.Date) return new Timestamp((java.util.Date) value);
        return value;
    }

    private void load(String file) {
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String path = it.next();
                documents.put(path, (Map<String, Object>) fromJson(root.get(path)));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("firestore.data: " + file, e);
        }
    }

    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.has("_seconds")) return new Timestamp(object.getLong("_seconds"), object.optInt("_nanoseconds"));
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        if (json == JSONObject.NULL) return null;
        if (json instanceof Integer) return ((Integer) json).longValue();
        return json;
    }
}
