/*
 * Stand-in for the Firebase Realtime Database DataSnapshot: the value at a path when the event
 * happened. getValue(Class) maps it to a POJO as Firebase does (no-argument constructor, then a
 * setter or else a field for each key).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The last segment of the path; null at the root.
     */
    public String getKey() {
        return key;
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.fromTree(value, valueType);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /**
     * The children in key order (push keys sort by the time they were made).
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }
}
