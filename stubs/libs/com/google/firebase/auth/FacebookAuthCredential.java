// Stand-in for com.google.firebase:firebase-auth (FacebookAuthCredential), which no registry here
// serves: a small working replacement. It carries the Facebook access token.
package com.google.firebase.auth;

/**
 * This stub makes the class package-private, unlike Firebase's public one.
 */
class FacebookAuthCredential extends AuthCredential {

    private final String accessToken;

    FacebookAuthCredential(String accessToken) {
        this.accessToken = accessToken;
    }

    String getAccessToken() {
        return accessToken;
    }
}
