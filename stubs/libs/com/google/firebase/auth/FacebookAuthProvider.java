// Stand-in for com.google.firebase:firebase-auth (FacebookAuthProvider), which no registry here
// serves: a small working replacement.
package com.google.firebase.auth;

import android.support.annotation.NonNull;

public class FacebookAuthProvider {

    private FacebookAuthProvider() {
    }

    @NonNull
    public static AuthCredential getCredential(@NonNull String accessToken) {
        return new FacebookAuthCredential(accessToken);
    }
}
