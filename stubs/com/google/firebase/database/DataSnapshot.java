/* Stand-in for the Firebase Realtime Database client's snapshot of one node (see FirebaseDatabase). */
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class DataSnapshot {

    private final DatabaseReference ref;
    /** A JSONObject for a node with children, else the plain value, or null where there is none. */
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), value instanceof JSONObject ? ((JSONObject) value).opt(path) : null);
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** A plain value as it is; a node fills a new object's fields named like its keys. */
    public <T> T getValue(Class<T> valueType) {
        if (!(value instanceof JSONObject)) {
            return valueType.cast(value);
        }
        try {
            T object = valueType.getDeclaredConstructor().newInstance();
            for (Field field : valueType.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && ((JSONObject) value).has(field.getName())) {
                    field.setAccessible(true);
                    field.set(object, child(field.getName()).getValue(field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot make " + valueType.getName() + " from " + ref.path, e);
        }
    }
}
