// Stand-in for Cloud Storage for Firebase (see FirebaseStorage): a file's place in the bucket.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        return new StorageReference(path.isEmpty() ? childPath : path + "/" + childPath);
    }

    private File file() throws Exception {
        Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        return new File(new File(app.getFilesDir(), "storage"), path);
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        // The uri is opened as a plain file path, so only file URIs work here. Firebase Storage
        // also reads content URIs.
        try (InputStream in = new java.io.FileInputStream(uri.getPath())) {
            File target = file();
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(metadata)));
        } catch (Exception e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    public Task<Uri> getDownloadUrl() {
        try {
            File stored = file();
            // Firebase Storage fails with a StorageException coded OBJECT_NOT_FOUND, not with a
            // FileNotFoundException.
            if (!stored.exists()) return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
            return Tasks.forResult(Uri.fromFile(stored));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
