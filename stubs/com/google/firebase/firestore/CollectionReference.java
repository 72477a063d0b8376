// Stand-in for Cloud Firestore (not served): a collection whose documents are read from the JSON file.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class CollectionReference {
    private final String file;
    private final String name;

    CollectionReference(String file, String name) {
        this.file = file;
        this.name = name;
    }

    /** The collection's documents in file order; a failed task when the file can't be read. */
    public Task<QuerySnapshot> get() {
        try {
            String json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            JSONArray array = new org.json.JSONObject(json).optJSONArray(name);
            List<DocumentSnapshot> documents = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                documents.add(new DocumentSnapshot(array.getJSONObject(i)));
            }
            // The task is already complete when returned, whereas Firestore's completes later
            // after reaching the server; a collection key absent from the file gives an empty
            // result.
            return Tasks.forResult(new QuerySnapshot(documents));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
