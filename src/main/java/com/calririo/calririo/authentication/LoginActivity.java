/*
 * Hosts the sign-in screens. It places FragmentAuthentication in the container, sends the back
 * button to the fragment back stack and the next button to that fragment. It also receives
 * OnSuccessfulLogin, so a verified user is sent back to IntroActivity and this activity is closed.
 */
package com.calririo.calririo.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.firebase.auth.FirebaseUser;
import com.calririo.calririo.LocalAPI;
import com.calririo.calririo.R;
import com.calririo.calririo.intro.IntroActivity;

public class LoginActivity extends AppCompatActivity implements FragmentPhoneVerification.OnSuccessfulLogin {

    private static final String TAG = "LoginActivity";

    private ImageButton imgBackButton;
    private Button btnNext;

    private FragmentManager fm;
    private FragmentAuthentication fragmentAuthentication;

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing IntroActivity instance in the task and removes
     * activities above it; finish then drops this screen.
     */
    private void goBack() {
        Intent intent = new Intent(LoginActivity.this, IntroActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("startContainerActivity", true);

        startActivity(intent);
        finish();
    }

    public void hideKeyboard(View view) {
        LocalAPI.hideKeyboards(this);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        imgBackButton = findViewById(R.id.img_back_button);
        imgBackButton.setOnClickListener(buttonClickListener);

        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(buttonClickListener);
        fragmentAuthentication = FragmentAuthentication.newInstance();
        fm = getSupportFragmentManager();

        fm.beginTransaction().replace(R.id.container_authentication, fragmentAuthentication, FragmentAuthentication.TAG).commit();

    }


    /**
     * The user object is not used; any successful login simply returns to IntroActivity.
     */
    @Override
    public void onLogin(FirebaseUser firebaseUser) {
        goBack();
    }

    /**
     * The back button pops a fragment if one is stacked and otherwise closes the activity. Every
     * other view that uses this listener, here only btnNext, forwards to the fragment.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == imgBackButton.getId()) {
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();

                } else {
                    finish();
                }

            }else{
                fragmentAuthentication.nextButtonClicked();
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
    }



}
