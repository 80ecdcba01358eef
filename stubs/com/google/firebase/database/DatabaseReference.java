// Stand-in for the Firebase Realtime Database's DatabaseReference: a path in the in-memory FirebaseDatabase stand-in.
// Each write is logged under the tag FirebaseDatabase as "<path> = <value>", so a run shows what the server received.
package com.google.firebase.database;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path.isEmpty() ? name : path + "/" + name);
    }

    public Task<Void> setValue(Object value) {
        database.data.put(path, value);
        Log.i("FirebaseDatabase", path + " = " + value);
        return Tasks.forResult(null);
    }
}
