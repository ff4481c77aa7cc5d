/* Stand-in for the Firebase Realtime Database client's error (see FirebaseDatabase); the stand-in never cancels a listener. */
package com.google.firebase.database;

public class DatabaseError {

    public DatabaseException toException() {
        return new DatabaseException("Cancelled", null);
    }
}
