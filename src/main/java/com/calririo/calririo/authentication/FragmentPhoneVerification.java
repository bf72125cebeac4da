/*
 * Runs Firebase phone-number sign-in for the number passed in through newInstance. When the view
 * is created, it asks PhoneAuthProvider to send an SMS code and starts a 60-second countdown that
 * keeps the resend button disabled. The verification callbacks store the verification ID and
 * resend token. Either automatic verification or nextButtonClicked with a six-character code
 * builds a credential and signs in through FirebaseAuth, and the signed-in user is handed to the
 * host activity. As the user types into the single PIN field, the matching one of six code boxes
 * is highlighted.
 */
package com.calririo.calririo.authentication;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.calririo.calririo.LocalAPI;
import com.calririo.calririo.R;

import java.util.concurrent.TimeUnit;

public class FragmentPhoneVerification extends Fragment {

    public static final String TAG = FragmentPhoneVerification.class.getSimpleName();

    /**
     * Bundle key that newInstance writes the phone number under and onCreate reads it back from.
     */
    private static final String PHONE = "PHONE";


    private FirebaseAuth mAuth;
    /**
     * Callbacks passed to every verifyPhoneNumber call; onCreate assigns them, so they are null
     * until onCreate has run.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    /**
     * Host activity cast in onAttach; if the host does not implement OnSuccessfulLogin, the cast
     * failure is only logged and this stays null, so hosts must implement it.
     */
    private OnSuccessfulLogin mLoginCallback;

    /**
     * Filled by onCodeSent and read by the resend listener to force a new SMS for the same number.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    /**
     * Null until onCodeSent fires; verifyPhoneNumberWithCode depends on it being set.
     */
    private String mVerificationId;
    /**
     * Created by resendButtonCounter and cancelled in onDestroyView, so its ticks stop writing to
     * txtResend once the view is gone.
     */
    private CountDownTimer mTimer;


    private String phone;
    private PinEntryEditText editVerificationCode;
    private Button txtResend;

    private View codeBox1,codeBox2,codeBox3,codeBox4,codeBox5,codeBox6;

    /**
     * Index from 0 to 5 of the code box the user last tapped.
     */
    private int c_pointer=0;


    PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
            super.onCodeSent(verificationId, token);
            // Save verification ID and resending token so we can use them later
            Log.d(TAG, "onCodeSent: " + verificationId);
            // Stored so that a later manual code entry and a resend request can refer to this
            // verification session.
            mVerificationId = verificationId;
            mResendToken = token;


        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {

            try {
                // The SMS code can be null when the number is verified without an SMS; only codes
                // longer than 4 characters are copied into the field, such as a six-digit
                // "123456". Sign-in proceeds either way.
                String smscode=credential.getSmsCode();
                if (smscode!=null){
                    if(smscode.length()>4){
                        editVerificationCode.setText(smscode);

                    }
                }
                signInWithPhoneAuthCredential(credential);

            }catch(NullPointerException e){
                e.printStackTrace();
                Log.e("Phone Verification","NULL POINTER EXCEPTION");
            }
        }



        @Override
        public void onVerificationFailed(FirebaseException e) {

            // Only invalid-number and quota errors get a message; any other failure passes
            // silently.
            if (e instanceof FirebaseAuthInvalidCredentialsException) {
                // Invalid request
                Toast.makeText(getContext(), R.string.invalid_phone, Toast.LENGTH_LONG).show();

            } else if (e instanceof FirebaseTooManyRequestsException) {
                // The SMS quota for the project has been exceeded
                Toast.makeText(getContext(), R.string.quota_exceeded, Toast.LENGTH_LONG).show();
            }

        }

    };

    private boolean eactive=false;


    /**
     * The number is kept in the arguments Bundle rather than a field so that it is restored when
     * the system recreates the fragment.
     */
    public static FragmentPhoneVerification newInstance(String phone) {
        Bundle b = new Bundle();
        b.putString(PHONE, phone);

        FragmentPhoneVerification fragment = new FragmentPhoneVerification();
        fragment.setArguments(b);

        return fragment;
    }




    /**
     * Disables resend for 60000 ms and updates the label every 1000 ms with the whole seconds
     * left: a tick at 59000 ms shows 59. onFinish restores the label and re-enables the button.
     */
    private void resendButtonCounter(){
        txtResend.setClickable(false);
        txtResend.setEnabled(false);

        mTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                String resend_in = getString(R.string.resend_in, millisUntilFinished / 1000);
                txtResend.setText(resend_in);

            }

            public void onFinish() {
                txtResend.setText(R.string.resend_code);
                txtResend.setClickable(true);
                txtResend.setEnabled(true);

            }
        }.start();
    }


    public interface OnSuccessfulLogin{
        void onLogin(FirebaseUser firebaseUser);
    }

    /**
     * Restarts the countdown before asking for a new SMS with the stored token, so the button
     * stays disabled while the request is pending.
     */
    View.OnClickListener resendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            resendButtonCounter();


            resendVerificationCode(phone, mResendToken);
        }
    };



    /**
     * The 60-second value is the auto-retrieval timeout; passing the activity ties the callbacks
     * to that activity's lifecycle.
     */
    private void startPhoneNumberVerification(String phoneNumber) {
        Log.d(TAG, "startPhoneNumberVerification"+phoneNumber);
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                getActivity(),
                mCallbacks
        );
    }

    /**
     * Same request as startPhoneNumberVerification, but the token makes Firebase send a fresh SMS
     * instead of reusing the pending one.
     */
    private void resendVerificationCode(String phoneNumber, PhoneAuthProvider.ForceResendingToken token) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                getActivity(),
                mCallbacks,
                token);
    }

    private void verifyPhoneNumberWithCode(String verificationId, String code) {
        // If no code has been sent yet, mVerificationId is null and building the credential fails;
        // that exception is only logged and no sign-in is attempted.
        try{

            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithPhoneAuthCredential(credential);
        }catch(Exception e){
            Log.d(TAG, "Code didn't send before:"+verificationId);

        }

    }

    /**
     * The completion listener is scoped to the activity. On success the user goes to
     * mLoginCallback; an invalid code marks the field; other failures are only logged.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential).addOnCompleteListener(getActivity(), task -> {

            if (task.isSuccessful()) {
                // Sign in success, hand the signed-in user to the login callback
                Log.d(TAG, "signInWithCredential:success");

                FirebaseUser user = task.getResult().getUser();
                mLoginCallback.onLogin(user);
            } else {
                // Sign in failed, log it and mark the code field
                Log.w(TAG, "signInWithCredential:failure", task.getException());
                if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                    // The verification code entered was invalid
                    editVerificationCode.setError("Invalid code.");
                }
            }
        });
    }

    /**
     * Moves focus and the keyboard to the PIN field and resets all six boxes to white before one
     * is highlighted again.
     */
    private void vclear(){

        editVerificationCode.requestFocus();
        LocalAPI.showKeyboards(getActivity());
        codeBox1.setBackgroundColor(getResources().getColor(R.color.CalririoWhite100));
        codeBox2.setBackgroundColor(getResources().getColor(R.color.CalririoWhite100));
        codeBox3.setBackgroundColor(getResources().getColor(R.color.CalririoWhite100));
        codeBox4.setBackgroundColor(getResources().getColor(R.color.CalririoWhite100));
        codeBox5.setBackgroundColor(getResources().getColor(R.color.CalririoWhite100));
        codeBox6.setBackgroundColor(getResources().getColor(R.color.CalririoWhite100));




    }

    /**
     * Highlights the box at pointer after clearing all six; a pointer outside 0 to 5 leaves every
     * box white.
     */
    private void cursorpoasition(int pointer){

        vclear();


        switch(pointer){

            case 0:
                codeBox1.setBackgroundColor(getResources().getColor(R.color.CalririoBlue30));
                break;
            case 1:
                codeBox2.setBackgroundColor(getResources().getColor(R.color.CalririoBlue30));
                break;
            case 2:

                codeBox3.setBackgroundColor(getResources().getColor(R.color.CalririoBlue30));
                break;
            case 3:
                codeBox4.setBackgroundColor(getResources().getColor(R.color.CalririoBlue30));
                break;
            case 4:
                codeBox5.setBackgroundColor(getResources().getColor(R.color.CalririoBlue30));
                break;
            case 5:
                codeBox6.setBackgroundColor(getResources().getColor(R.color.CalririoBlue30));
                break;
        }



    }


    /**
     * Verification starts only at exactly six characters; "12345" shows the please_write_code
     * toast instead.
     */
    public void nextButtonClicked(){

        String code = editVerificationCode.getText().toString();

        if (code.length() == 6) {
            verifyPhoneNumberWithCode(mVerificationId, code);
        } else {
            Toast.makeText(getContext(), R.string.please_write_code, Toast.LENGTH_SHORT).show();
        }

    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Throws if the host does not implement OnSuccessfulLogin; the catch keeps attach from
            // failing.
            mLoginCallback = (OnSuccessfulLogin) context;

        } catch (Exception e) {
            Log.d(TAG, "Attach to fragment: " + context.getClass().getSimpleName(), e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            phone = getArguments().getString(PHONE);
        }

        // mAuth and mCallbacks must be set here, before onViewCreated starts verification and
        // sign-in uses them.
        mAuth = FirebaseAuth.getInstance();
        mCallbacks = verificationCallbacks;


    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_verification, container, false);
    }

    /**
     * Looks up the views before wiring their listeners, then shows the number, requests the SMS
     * and starts the resend countdown last.
     */
    @SuppressLint("StringFormatInvalid")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtResend = view.findViewById(R.id.txt_resend);

        editVerificationCode = view.findViewById(R.id.edit_verification_code);
        editVerificationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence e, int start, int before, int count) {
                Log.e("KEYCODE", "e = " + e);
                // start is where the edit began, so typing the fourth digit gives start 3 and
                // highlights box 4, and deleting the last of "123" gives start 2 and highlights
                // box 3.
                cursorpoasition(start);


            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        codeBox1 = view.findViewById(R.id.edit_code1);
        codeBox2 = view.findViewById(R.id.edit_code2);
        codeBox3 = view.findViewById(R.id.edit_code3);
        codeBox4 = view.findViewById(R.id.edit_code4);
        codeBox5 = view.findViewById(R.id.edit_code5);
        codeBox6 = view.findViewById(R.id.edit_code6);



        // Each box handler highlights its own box, records its index and, when that digit exists,
        // moves the cursor just after it. Tapping box 3 with "12345" entered sets the selection to
        // 3.
        codeBox1.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                vclear();
                c_pointer=0;
                codeBox1.setBackgroundColor(getResources().getColor(R.color.CalririoBlue30));

                // Skipped on an empty field, where selection 1 would be out of range; the same
                // length check guards each box.
                if (editVerificationCode.getText().toString().length() > 0) {
                    editVerificationCode.setSelection(1);
                }
                eactive=false;
            }
        });


        codeBox2.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {

                vclear();
                c_pointer=1;
                codeBox2.setBackgroundColor(getResources().getColor(R.color.CalririoBlue30));
                if (editVerificationCode.getText().toString().length() > 1) {
                    editVerificationCode.setSelection(2);
                }

            }
        });
        codeBox3.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                vclear();
                c_pointer=2;
                codeBox3.setBackgroundColor(getResources().getColor(R.color.CalririoBlue30));
                if (editVerificationCode.getText().toString().length() > 2) {
                    editVerificationCode.setSelection(3);
                }

            }
        });
        codeBox4.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                vclear();
                c_pointer=3;
                codeBox4.setBackgroundColor(getResources().getColor(R.color.CalririoBlue30));
                if (editVerificationCode.getText().toString().length() > 3) {
                    editVerificationCode.setSelection(4);
                }

            }
        });
        codeBox5.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                vclear();
                c_pointer=4;
                codeBox5.setBackgroundColor(getResources().getColor(R.color.CalririoBlue30));
                if (editVerificationCode.getText().toString().length() > 4) {
                    editVerificationCode.setSelection(5);
                }

            }
        });

        codeBox6.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                vclear();
                c_pointer=5;
                codeBox6.setBackgroundColor(getResources().getColor(R.color.CalririoBlue30));
                if (editVerificationCode.getText().toString().length() > 5) {
                    editVerificationCode.setSelection(6);
                }

            }
        });


        // The resend_in and enter_verification formats take a number argument.
        TextView txtBody = view.findViewById(R.id.txt_phone_number);

        String phoneMessage = getString(R.string.enter_verification, phone);
        txtBody.setText(phoneMessage);

        txtResend.setOnClickListener(resendClickListener);


        // Uses mCallbacks set in onCreate; onCodeSent later supplies the verification ID and
        // token.
        startPhoneNumberVerification(phone);

        // Started together with the first request, so resend is unavailable for the first 60
        // seconds.
        resendButtonCounter();
    }




    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // mTimer is always set by onViewCreated, so it is non-null here.
        mTimer.cancel();
    }



}
