/*
 * Stand-in for the Firebase Realtime Database DatabaseReference: a path in the database's tree.
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    /**
     * @param pathString a child's name, or a path of several ("a/b")
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.normalize(path + "/" + pathString));
    }

    /**
     * A new child with a unique key; keys made later sort after those made earlier.
     */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(database, "");
    }

    /**
     * Stores the value here (null removes it); a POJO is stored through its getters and public
     * fields.
     */
    public void setValue(Object value) {
        database.setValue(path, ValueMapper.toTree(value));
    }
}
