// Stand-in for com.google.firebase:firebase-auth (FirebaseAuthInvalidUserException), which no
// registry here serves: a small working replacement. No account for the address.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
