// Stand-in for Firebase Installations (not served by any registry): a random installation id made
// once, given as a Task; setFailure makes getId fail instead.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private final String id = UUID.randomUUID().toString();
    private volatile Exception failure;

    private FirebaseInstallations() {}

    public static FirebaseInstallations getInstance() { return INSTANCE; }

    public Task<String> getId() {
        Exception e = failure;
        return e != null ? Tasks.forException(e) : Tasks.forResult(id);
    }

    /** Host control: getId fails with this exception while it is non-null. */
    public void setFailure(Exception failure) { this.failure = failure; }
}
