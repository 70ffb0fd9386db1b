/*
 * Stand-in for the Firebase Realtime Database DatabaseError. The database lives in this process and
 * has no rules, so no listener is ever cancelled with one.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
