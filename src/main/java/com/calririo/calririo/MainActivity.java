package com.calririo.calririo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.calririo.calririo.intro.IntroActivity;

/**
 * The launcher and the restart point after logout. It has no layout: a signed-out person goes to
 * IntroActivity, a signed-in one to ContainerActivity, and this screen finishes so Back does not
 * return to it.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        // A null current user means signed out. The check runs on every start of this screen,
        // including the restart after logout.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            intent = new Intent(this, IntroActivity.class);
        } else {
            intent = new Intent(this, ContainerActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
