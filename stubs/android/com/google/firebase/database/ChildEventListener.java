/*
 * Stand-in for the Firebase Realtime Database ChildEventListener: hears the children of a path
 * (each existing one at once as added, then each that is added, changed or removed). Children are
 * kept in key order, so none ever moves.
 */
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
