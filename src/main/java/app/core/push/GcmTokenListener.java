/*
 * Completion listener for a push token request. On success it stores the token on Gcm and copies
 * it into the domain.
 */
package app.core.push;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import veldenia.ambi.gcm.Gcm;
import veldenia.ambi.model.Domain;

import app.util.Log2;

import java.util.Objects;

/**
 * The push token arrived: it is kept by Gcm and, when new, stored as the domain's notification
 * token.
 */
public final class GcmTokenListener implements OnCompleteListener<String> {
    public final Gcm gcm;

    public GcmTokenListener(Gcm gcm) {
        this.gcm = gcm;
    }

    @Override
    public void onComplete(Task<String> task) {
        // A failed task is logged, and both the old Gcm token and the domain's token stay as they
        // were.
        if (!task.isSuccessful()) {
            Log2.error("getToken failed " + task.getException(), task.getException());
            return;
        }
        gcm.token = task.getResult();
        Domain domain = gcm.domain;
        // Saves only on a change; Objects.equals also handles a null stored token.
        if (!Objects.equals(domain.notificationToken, gcm.token)) {
            domain.notificationToken = gcm.token;
            domain.save();
        }
    }
}
