// Stand-in for Cloud Storage for Firebase, which no registry serves: files are copied into the
// app's own folder (files/storage/<path>) and their download address is that file's URI.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
