/*
 * Stand-in for the Firebase Realtime Database: there are no Google servers here, so the database is
 * one tree kept in memory in this process (every URL names its root). Listeners hear the value or
 * the children at their path at once and after each change under it, on the main thread, as the
 * real client calls them. ".info/connected" is true: the database is always at hand.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static FirebaseDatabase instance;

    /**
     * A write replaces the maps along its path with new ones and changes no map that is already in
     * the tree, so the snapshots handed out keep the values of their moment.
     */
    private Map<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastPushRandom = new int[12];
    private long lastPushTime = -1;

    private FirebaseDatabase() {
        Map<String, Object> info = new TreeMap<>();
        info.put("connected", true);
        root.put(".info", info);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * Only the URL's path is read here; Firebase throws a DatabaseException for a URL that does
     * not match the configured database URL.
     */
    public DatabaseReference getReferenceFromUrl(String url) {
        return new DatabaseReference(this, normalize(URI.create(url).getPath()));
    }

    /**
     * No path characters are checked here, so child names may hold '.', '#', '$', '[' or ']',
     * which Firebase rejects with a DatabaseException.
     */
    static String normalize(String path) {
        StringBuilder normalized = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                if (normalized.length() > 0) {
                    normalized.append('/');
                }
                normalized.append(segment);
            }
        }
        return normalized.toString();
    }

    /**
     * 8 characters of the time in milliseconds, then 12 random ones; within one millisecond the
     * random part counts up, so the keys stay in order.
     */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = lastPushRandom.length - 1;
            while (i >= 0 && lastPushRandom[i] == PUSH_CHARS.length() - 1) {
                lastPushRandom[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastPushRandom[i]++;
            }
        } else {
            for (int i = 0; i < lastPushRandom.length; i++) {
                lastPushRandom[i] = random.nextInt(PUSH_CHARS.length());
            }
        }
        lastPushTime = now;
        char[] key = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % PUSH_CHARS.length()));
            time /= PUSH_CHARS.length();
        }
        for (int i = 0; i < lastPushRandom.length; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        }
        return new String(key);
    }

    /**
     * Any path can be written here, ".info/connected" included, and the root then replaces the
     * true value; Firebase rejects writes under .info with a DatabaseException.
     */
    synchronized void setValue(String path, Object value) {
        Map<String, Object> oldRoot = root;
        @SuppressWarnings("unchecked")
        Map<String, Object> newRoot = (Map<String, Object>) with(oldRoot, segments(path), 0, value);
        root = newRoot != null ? newRoot : new TreeMap<String, Object>();
        for (Registration registration : new ArrayList<>(registrations)) {
            if (within(registration.path, path) || within(path, registration.path)) {
                registration.changed(valueAt(oldRoot, registration.path), valueAt(root, registration.path));
            }
        }
    }

    synchronized void addValueEventListener(String path, ValueEventListener listener) {
        Registration registration = new ValueRegistration(path, listener);
        registrations.add(registration);
        registration.added(valueAt(root, path));
    }

    synchronized void addListenerForSingleValueEvent(String path, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(key(path), valueAt(root, path));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    synchronized void addChildEventListener(String path, ChildEventListener listener) {
        Registration registration = new ChildRegistration(path, listener);
        registrations.add(registration);
        registration.added(valueAt(root, path));
    }

    /**
     * Events already on their way to the listener are not delivered either.
     */
    synchronized void removeEventListener(String path, Object listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    private static Object with(Object node, List<String> segments, int index, Object value) {
        if (index == segments.size()) {
            return value;
        }
        // TreeMap orders keys as plain strings, so "10" comes before "2", both in snapshots and in
        // the previousChildName that child listeners get; Firebase sorts keys that parse as 32-bit
        // integers numerically and ahead of the other keys.
        Map<String, Object> copy = new TreeMap<>();
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) node;
            copy.putAll(map);
        }
        String name = segments.get(index);
        Object child = with(copy.get(name), segments, index + 1, value);
        if (child != null) {
            copy.put(name, child);
        } else {
            copy.remove(name);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Object valueAt(Object node, String path) {
        for (String segment : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    private static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        if (!path.isEmpty()) {
            Collections.addAll(segments, path.split("/"));
        }
        return segments;
    }

    /**
     * Whether the path is the given one or under it.
     */
    private static boolean within(String path, String ancestor) {
        return ancestor.isEmpty() || path.equals(ancestor) || path.startsWith(ancestor + "/");
    }

    private static String key(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    private abstract static class Registration {
        final String path;
        final Object listener;
        volatile boolean active = true;

        Registration(String path, Object listener) {
            this.path = path;
            this.listener = listener;
        }

        abstract void added(Object value);

        abstract void changed(Object oldValue, Object newValue);

        void deliver(final Runnable event) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        event.run();
                    }
                }
            });
        }
    }

    private static final class ValueRegistration extends Registration {
        private final ValueEventListener valueListener;

        ValueRegistration(String path, ValueEventListener listener) {
            super(path, listener);
            this.valueListener = listener;
        }

        @Override
        void added(Object value) {
            final DataSnapshot snapshot = new DataSnapshot(key(path), value);
            deliver(new Runnable() {
                @Override
                public void run() {
                    valueListener.onDataChange(snapshot);
                }
            });
        }

        @Override
        void changed(Object oldValue, Object newValue) {
            if (!Objects.equals(oldValue, newValue)) {
                added(newValue);
            }
        }
    }

    private static final class ChildRegistration extends Registration {
        private final ChildEventListener childListener;

        ChildRegistration(String path, ChildEventListener listener) {
            super(path, listener);
            this.childListener = listener;
        }

        @Override
        void added(Object value) {
            changed(null, value);
        }

        @Override
        void changed(Object oldValue, Object newValue) {
            Map<String, Object> oldChildren = children(oldValue);
            Map<String, Object> newChildren = children(newValue);
            for (Map.Entry<String, Object> entry : oldChildren.entrySet()) {
                if (!newChildren.containsKey(entry.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            childListener.onChildRemoved(snapshot);
                        }
                    });
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> entry : newChildren.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                final String previousChildName = previous;
                if (!oldChildren.containsKey(entry.getKey())) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            childListener.onChildAdded(snapshot, previousChildName);
                        }
                    });
                } else if (!Objects.equals(oldChildren.get(entry.getKey()), entry.getValue())) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            childListener.onChildChanged(snapshot, previousChildName);
                        }
                    });
                }
                previous = entry.getKey();
            }
        }
    }
}
