// Stand-in for com.google.firebase:firebase-auth (FirebaseAuthException), which no registry here
// serves: a small working replacement. The base of the auth failures.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Firebase's constructor also takes an error code, exposed by getErrorCode.
 */
public class FirebaseAuthException extends FirebaseException {

    public FirebaseAuthException(String message) {
        super(message);
    }
}
