// Stand-in for com.google.firebase:firebase-auth (PhoneAuthCredential), which no registry here
// serves: a small working replacement. It carries the verification id and the code typed in.
package com.google.firebase.auth;

import android.support.annotation.Nullable;

public class PhoneAuthCredential extends AuthCredential {

    private final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    @Nullable
    public String getSmsCode() {
        return smsCode;
    }

    String getVerificationId() {
        return verificationId;
    }
}
