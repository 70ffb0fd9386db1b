/*
 * Stand-in for the Firebase Realtime Database Query: the listeners of a path. Children come in key
 * order; there is no other ordering or limit.
 */
package com.google.firebase.database;

public class Query {

    final FirebaseDatabase database;
    final String path;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addValueEventListener(path, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListenerForSingleValueEvent(path, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildEventListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeEventListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeEventListener(path, listener);
    }
}
