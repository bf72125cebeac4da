// Stand-in for com.google.firebase:firebase-auth (FirebaseUser), which no registry here serves: a
// small working replacement. One object per account; the display name is null until set.
package com.google.firebase.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private String displayName;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    @NonNull
    public Task<Void> updateProfile(@NonNull UserProfileChangeRequest request) {
        // An unset name clears it here, while Firebase keeps the old one.
        displayName = request.getDisplayName();
        return Tasks.forResult(null);
    }
}
