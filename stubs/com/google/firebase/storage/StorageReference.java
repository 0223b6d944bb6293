/* Stand-in for Firebase Storage's StorageReference: a path whose bytes are a file in the app's files dir. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(joined);
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(FirebaseStorage.later(() -> write(new ByteArrayInputStream(bytes))));
    }

    /** Reads the Uri through the app's ContentResolver. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(FirebaseStorage.later(() -> {
            InputStream in = FirebaseStorage.context().getContentResolver().openInputStream(uri);
            if (in == null) throw new IOException("Cannot open " + uri);
            return write(in);
        }));
    }

    /** The stored file's Uri, which the app's image loader opens; fails if nothing is stored at this path. */
    public Task<Uri> getDownloadUrl() {
        return FirebaseStorage.later(() -> {
            File file = FirebaseStorage.file(path);
            if (!file.isFile()) throw new FirebaseException("Object does not exist at location.");
            return Uri.fromFile(file);
        });
    }

    private UploadTask.TaskSnapshot write(InputStream in) throws IOException {
        File file = FirebaseStorage.file(path);
        file.getParentFile().mkdirs();
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return new UploadTask.TaskSnapshot();
    }
}
