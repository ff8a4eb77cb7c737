// Stand-in for the Firebase Realtime Database (not served here; the database is Google's server):
// a small in-memory tree of this process. Values are kept as the objects given, and value
// listeners are told on the main thread, posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    static class Node {
        Object value;
        final Map<String, Node> children = new TreeMap<>();
    }

    private static FirebaseDatabase instance;

    private final Node root = new Node();
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();
    private long lastKey = 0;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    private static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    private static String normalize(String path) {
        return String.join("/", segments(path));
    }

    /** Keys grow with each push, so children sort in the order that they were pushed. */
    synchronized String newKey() {
        return String.format("-%019d", ++lastKey);
    }

    private Node find(String path) {
        Node node = root;
        for (String segment : segments(path)) {
            node = node.children.get(segment);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    synchronized DataSnapshot snapshot(String path) {
        List<String> segments = segments(path);
        return new DataSnapshot(segments.isEmpty() ? null : segments.get(segments.size() - 1), find(path));
    }

    /** Stores the value (null removes the node), then tells the listeners at that path and above. */
    synchronized void setValue(String path, Object value) {
        List<String> segments = segments(path);
        Node node = root;
        Node parent = null;
        for (String segment : segments) {
            node.value = null;
            parent = node;
            node = node.children.computeIfAbsent(segment, key -> new Node());
        }
        if (value == null && parent != null) {
            parent.children.remove(segments.get(segments.size() - 1));
        } else {
            node.value = value;
            node.children.clear();
        }
        String target = normalize(path);
        for (Map.Entry<String, List<ValueEventListener>> entry : listeners.entrySet()) {
            String at = entry.getKey();
            if (at.isEmpty() || target.equals(at) || target.startsWith(at + "/")) {
                for (ValueEventListener listener : entry.getValue()) {
                    tell(listener, at);
                }
            }
        }
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        listeners.computeIfAbsent(normalize(path), key -> new ArrayList<>()).add(listener);
        tell(listener, normalize(path));
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> atPath = listeners.get(normalize(path));
        if (atPath != null) {
            atPath.remove(listener);
        }
    }

    private void tell(ValueEventListener listener, String path) {
        DataSnapshot snapshot = snapshot(path);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
