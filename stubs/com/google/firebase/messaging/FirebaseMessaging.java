// Stand-in for Firebase Cloud Messaging (not served by any registry), as the instance-id source: a
// random token made once, given as a Task; setFailure makes getToken fail instead.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();
    private volatile Exception failure;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        Exception e = failure;
        return e != null ? Tasks.forException(e) : Tasks.forResult(token);
    }

    /** Host control: getToken fails with this exception while it is non-null. */
    public void setFailure(Exception failure) { this.failure = failure; }
}
