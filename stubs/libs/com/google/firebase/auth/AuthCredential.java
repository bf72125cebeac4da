// Stand-in for com.google.firebase:firebase-auth (AuthCredential), which no registry here serves:
// a small working replacement. FirebaseAuth.signInWithCredential tells the kinds apart.
package com.google.firebase.auth;

/**
 * This stub has no getProvider or getSignInMethod, unlike Firebase.
 */
public abstract class AuthCredential {

    AuthCredential() {
    }
}
