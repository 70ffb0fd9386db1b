/*
 * Stand-in for the Firebase Realtime Database ValueEventListener: hears the value at a path, at
 * once and after each change under it.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
