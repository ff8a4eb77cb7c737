// Stand-in for the Firebase Realtime Database's DataSnapshot (not served here): a copy of a node
// of the in-memory database, taken when it is read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;
    private final List<DataSnapshot> children = new ArrayList<>();

    DataSnapshot(String key, FirebaseDatabase.Node node) {
        this.key = key;
        this.value = node == null ? null : node.value;
        if (node != null) {
            for (Map.Entry<String, FirebaseDatabase.Node> child : node.children.entrySet()) {
                children.add(new DataSnapshot(child.getKey(), child.getValue()));
            }
        }
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        return children;
    }

    /** The stored value when it is of the asked type, else null. */
    public <T> T getValue(Class<T> valueType) {
        return valueType.isInstance(value) ? valueType.cast(value) : null;
    }
}
