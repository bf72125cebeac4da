/*
 * Email and password sign-in through Firebase Authentication, which creates a new account with the
 * same credentials when no user exists. The host activity must implement
 * FragmentPhoneVerification.OnSuccessfulLogin, and every successful path passes the FirebaseUser
 * to it. Input is checked before any network call, with errors shown on the fields using a red
 * warning icon.
 */
package com.calririo.calririo.authentication;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.calririo.calririo.R;

public class FragmentEmailInput extends Fragment
{


    public static final String TAG = FragmentEmailInput.class.getSimpleName();

    private EditText editEmail;
    private EditText editPassword;
    private FirebaseAuth mAuth;
    private Drawable drawable;
    private FragmentPhoneVerification.OnSuccessfulLogin mLoginCallback;

    public static FragmentEmailInput newInstance()
    {

        Bundle args = new Bundle();

        FragmentEmailInput fragment = new FragmentEmailInput();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes the login callback from the host activity. If the host does not implement the
     * interface, the cast exception is logged and mLoginCallback stays null.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            mLoginCallback = (FragmentPhoneVerification.OnSuccessfulLogin)context;
        }
        catch (Exception ex)
        {
            Log.d(TAG,"Attach to fragment: "+context.getClass().getSimpleName(),ex);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mAuth = FirebaseAuth.getInstance();
        // TextView.setError with a drawable needs bounds already set, so they are fixed once to
        // the icon's intrinsic size and reused for every error.
        drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_warning_red);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Returns the fragment's existing view when it has one, otherwise inflates
        // fragment_email_input.
        View view = getView();
        if(view == null)
        {
            view = inflater.inflate(R.layout.fragment_email_input, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        editEmail = view.findViewById(R.id.edit_email);
        editPassword = view.findViewById(R.id.edit_password);


    }

    /**
     * Checks the email against Patterns.EMAIL_ADDRESS and requires a non-empty password, then
     * signs in. The completion listener is tied to the activity, so it is dropped if the activity
     * stops first.
     */
    public void nextButtonClicked()
    {
        String email = editEmail.getEditableText().toString();
        if(!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            editEmail.setError(getString(R.string.write_right_email), drawable);
            return;
        }
        if(editPassword.getText().toString().length()==0)
        {
            editPassword.setError(getString(R.string.password_must_be), drawable);
            return;
        }
        mAuth.signInWithEmailAndPassword(email,editPassword.getText().toString())
                .addOnCompleteListener(getActivity(),
                new OnCompleteListener<AuthResult>()
                {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task)
                    {
                        if (task.isSuccessful())
                        {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithEmail:success");
                            FirebaseUser user = task.getResult().getUser();
                            mLoginCallback.onLogin(user);

                        }
                        else
                        {
                            // When no account matches the email, sign-in falls through to creating
                            // one. A wrong password is marked on the password field, and any other
                            // error shows a toast.
                            if(task.getException() instanceof FirebaseAuthInvalidUserException)
                            {
                                createUser();
                            }
                            else if(task.getException() instanceof FirebaseAuthInvalidCredentialsException)
                            {
                                editPassword.setError(getString(R.string.wrong_email_or_password), drawable);
                            }
                            else
                            {
                                Toast.makeText(getContext(), "Authentication failed", Toast.LENGTH_LONG).show();
                            }

                            // Logged for all three failure branches, including the one that goes
                            // on to create a user.
                            Log.w(TAG, "createUserWithEmail:failure", task.getException());
                        }


                    }
                });

    }

    /**
     * Creates an account and, on success, signs the user in through the same login callback. It
     * rereads both fields when it runs instead of reusing the values checked in nextButtonClicked.
     */
    private void createUser()
    {
        mAuth.createUserWithEmailAndPassword(editEmail.getEditableText().toString(),editPassword.getText().toString())
        .addOnCompleteListener(getActivity(),
                new OnCompleteListener<AuthResult>()
                {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task)
                    {
                        if (task.isSuccessful())
                        {
                            // Account created, hand the new user to the login callback
                            Log.d(TAG, "createUserWithEmail:success");
                            FirebaseUser user = task.getResult().getUser();
                            mLoginCallback.onLogin(user);
                        }
                        else
                        {
                            // If account creation fails, display a message to the user.
                            Log.w(TAG, "createUserWithEmail:failure", task.getException());
                            Toast.makeText(getContext(), "Authentication failed",Toast.LENGTH_LONG).show();

                        }
                    }
                });
    }
}
