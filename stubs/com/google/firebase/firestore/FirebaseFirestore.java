// Stand-in for Cloud Firestore (not served): a small working replacement that reads each collection's
// documents from a JSON file, {"collection": [{document}, ...]}. The system property "firestore.data"
// names the file; the default is stubs/firestore.json.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    public static synchronized FirebaseFirestore getInstance() {
        // Needs no FirebaseApp, unlike Firestore, whose getInstance throws when the default app is
        // uninitialized.
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        // nothing to set: the data comes from the local file
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(System.getProperty("firestore.data", "stubs/firestore.json"), name);
    }
}
