// Stand-in for com.google.firebase:firebase-auth (FirebaseAuth), which no registry here serves: a
// small working replacement. Accounts and the signed-in user are kept in memory; results are real
// play-services Tasks, so listeners run on the main thread as with the real service.
package com.google.firebase.auth;

import android.support.annotation.NonNull;
import android.util.Log;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class FirebaseAuth {

    private static final String TAG = "FirebaseAuth";

    private static FirebaseAuth instance;

    private final Random random = new Random();

    // The accounts, as the auth server keeps them: by e-mail (with the password), by phone number
    // and by Facebook access token.
    private final Map<String, FirebaseUser> emailAccounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> phoneAccounts = new HashMap<>();
    private final Map<String, FirebaseUser> facebookAccounts = new HashMap<>();

    // SMS codes sent and not yet used, by verification id, with the number each was sent to.
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<String, String> pendingNumbers = new HashMap<>();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    @NonNull
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        String key = email.trim().toLowerCase();
        FirebaseUser user = emailAccounts.get(key);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException(
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (!passwords.get(key).equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The password is invalid or the user does not have a password."));
        }
        return signedIn(user);
    }

    @NonNull
    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        // An empty or malformed address is accepted here, unlike Firebase, which throws
        // IllegalArgumentException or fails with an invalid-credentials error.
        String key = email.trim().toLowerCase();
        if (emailAccounts.containsKey(key)) {
            // Firebase fails with FirebaseAuthUserCollisionException here, not the base class.
            return Tasks.forException(new FirebaseAuthException(
                    "The email address is already in use by another account."));
        }
        if (password.length() < 6) {
            // Firebase fails with FirebaseAuthWeakPasswordException, a subclass of this one.
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        FirebaseUser user = new FirebaseUser(newUid());
        emailAccounts.put(key, user);
        passwords.put(key, password);
        return signedIn(user);
    }

    @NonNull
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        if (credential instanceof PhoneAuthCredential) {
            PhoneAuthCredential phone = (PhoneAuthCredential) credential;
            String code = pendingCodes.get(phone.getVerificationId());
            if (code == null) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                        "The verification ID used to create the phone auth credential is invalid."));
            }
            if (!code.equals(phone.getSmsCode())) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                        "The sms verification code used to create the phone auth credential is invalid."));
            }
            pendingCodes.remove(phone.getVerificationId());
            String number = pendingNumbers.remove(phone.getVerificationId());
            FirebaseUser user = phoneAccounts.get(number);
            if (user == null) {
                user = new FirebaseUser(newUid());
                phoneAccounts.put(number, user);
            }
            return signedIn(user);
        }
        String token = ((FacebookAuthCredential) credential).getAccessToken();
        FirebaseUser user = facebookAccounts.get(token);
        if (user == null) {
            user = new FirebaseUser(newUid());
            facebookAccounts.put(token, user);
        }
        return signedIn(user);
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Sends the "SMS": makes a verification id and a 6-digit code for the number and writes the
     * message to the Android log (tag "FirebaseAuth"), where tests read it. Returns the id.
     */
    String sendCode(String phoneNumber) {
        String verificationId = newUid();
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        pendingCodes.put(verificationId, code);
        pendingNumbers.put(verificationId, phoneNumber);
        Log.i(TAG, "SMS to " + phoneNumber + ": " + code + " is your verification code.");
        return verificationId;
    }

    private Task<AuthResult> signedIn(final FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    // 28 letters and digits, the shape of the service's uids.
    private String newUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(chars.charAt(random.nextInt(chars.length())));
        }
        return uid.toString();
    }
}
