// Stand-in for com.google.firebase:firebase-auth (AuthResult), which no registry here serves: a
// small working replacement.
package com.google.firebase.auth;

/**
 * Firebase's AuthResult also has getAdditionalUserInfo and getCredential.
 */
public interface AuthResult {

    FirebaseUser getUser();
}
