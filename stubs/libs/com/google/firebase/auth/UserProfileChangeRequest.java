// Stand-in for com.google.firebase:firebase-auth (UserProfileChangeRequest), which no registry here
// serves: a small working replacement.
package com.google.firebase.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * This stub carries only the display name, while the library's builder also has setPhotoUri.
 */
public class UserProfileChangeRequest {

    private final String displayName;

    private UserProfileChangeRequest(String displayName) {
        this.displayName = displayName;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    public static class Builder {

        private String displayName;

        @NonNull
        public Builder setDisplayName(@Nullable String displayName) {
            this.displayName = displayName;
            return this;
        }

        @NonNull
        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayName);
        }
    }
}
