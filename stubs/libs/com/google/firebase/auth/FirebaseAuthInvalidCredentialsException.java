// Stand-in for com.google.firebase:firebase-auth (FirebaseAuthInvalidCredentialsException), which
// no registry here serves: a small working replacement. A wrong password, SMS code or verification
// id, a weak password or a malformed phone number.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
