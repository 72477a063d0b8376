// Stand-in for Cloud Firestore (not served): settings with nothing to set.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {

    public static class Builder {
        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
