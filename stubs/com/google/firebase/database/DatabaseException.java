/* Stand-in for the Firebase Realtime Database client's exception (see FirebaseDatabase). */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
