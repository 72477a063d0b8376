// Stand-in for Cloud Firestore (not served): one document; toObject fills a class's public fields by name.
package com.google.firebase.firestore;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class DocumentSnapshot {
    private final JSONObject data;

    DocumentSnapshot(JSONObject data) {
        this.data = data;
    }

    public <T> T toObject(Class<T> type) {
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !data.has(field.getName())) continue;
                Class<?> kind = field.getType();
                // Fields of any other type, such as lists, nested objects or boxed numbers, stay
                // at their defaults here, while Firestore's mapper fills them; setters are never
                // used.
                if (kind == String.class) field.set(object, data.getString(field.getName()));
                else if (kind == boolean.class) field.setBoolean(object, data.getBoolean(field.getName()));
                else if (kind == int.class) field.setInt(object, data.getInt(field.getName()));
                else if (kind == long.class) field.setLong(object, data.getLong(field.getName()));
                else if (kind == double.class) field.setDouble(object, data.getDouble(field.getName()));
            }
            return object;
        } catch (Exception e) {
            throw new RuntimeException("Could not map document to " + type.getName(), e);
        }
    }
}
