/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database is served by no
 * registry here, and the app's database server can't be had). The whole database is a tree held in memory,
 * loaded once from the JSON file (as the Firebase console exports it) that the system property
 * "firebase.database.json" names.
 */
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final Object root;
    /** Listeners added and not yet removed; events are delivered only to these. */
    final Set<Object> listeners = new HashSet<>();

    private FirebaseDatabase(Object root) {
        this.root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            String file = System.getProperty("firebase.database.json");
            try {
                String json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
                instance = new FirebaseDatabase(new JSONTokener(json).nextValue());
            } catch (IOException | JSONException | RuntimeException e) {
                throw new DatabaseException("Cannot load the database from firebase.database.json=" + file, e);
            }
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
