/*
 * Runs the app's welcome screen: a three-page intro carousel that swipes sideways, a phone login
 * button that opens LoginActivity, and a Facebook login that ends in ContainerActivity. The
 * visible Facebook button forwards its click to the SDK's LoginButton. The SDK's result comes back
 * through onActivityResult and mCallbackManager to facebookCallback, which trades the Facebook
 * token for a Firebase sign-in. After sign-in, onSuccessfulLogin posts the messaging token with
 * update_user and asks the server for get_user_data. It opens ContainerActivity if the record
 * exists, or creates it through insertUser when the server answers "Not User Data". When
 * insertUser gets a refusal or a broken reply, the user is signed out of both Firebase and
 * Facebook.
 */
package com.calririo.calririo.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.R;
import com.calririo.calririo.authentication.LoginActivity;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.dialogbox.WebViewDialog;
import com.calririo.calririo.match.story.CirclePagerIndicatorDecoration;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends AppCompatActivity {
    private final static String TAG = IntroActivity.class.getSimpleName();

    private LoginButton btnFbLogin;
    private Button btnLoginPhone;
    private Button btnLoginFacebook;

    private RecyclerView recyclerIntro;

    private int last_y = 0;
    private int last_x = 0;

    private KeyValueDbHelper dbHelper;

    private CallbackManager mCallbackManager;
    private FirebaseAuth mAuth;

    /**
     * Only onSuccess acts; cancel and error leave the screen unchanged. The callback is registered
     * on btnFbLogin in onCreate and fires only after onActivityResult hands the result to
     * mCallbackManager.
     */
    FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(TAG, "facebook:onSuccess");
            handleFacebookAccessToken(loginResult.getAccessToken());
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
        }
    };

    /**
     * Both visible buttons share this listener and it picks the action by view id. The Facebook
     * button calls performClick on the SDK LoginButton, so the SDK's own login flow and
     * facebookCallback handle it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == btnLoginPhone.getId()) {
                Intent i = new Intent(IntroActivity.this, LoginActivity.class);
                startActivity(i);

            } else if (view.getId() == btnLoginFacebook.getId()) {
                btnFbLogin.performClick();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        mAuth = FirebaseAuth.getInstance();
        // This must exist before registerCallback below and before any onActivityResult, which
        // forwards into it.
        mCallbackManager = CallbackManager.Factory.create();

        btnLoginPhone = (Button) findViewById(R.id.btn_log_in_phone);
        btnLoginFacebook = (Button) findViewById(R.id.btn_log_in_facebook);
        btnFbLogin = (LoginButton) findViewById(R.id.btn_fb_login);
        recyclerIntro = (RecyclerView) findViewById(R.id.recycler_intro);

        // Only the public_profile permission is requested, so the token carries no further
        // Facebook permissions.
        btnFbLogin.setReadPermissions("public_profile");
        btnFbLogin.registerCallback(mCallbackManager, facebookCallback);

        btnLoginFacebook.setOnClickListener(clickListener);
        btnLoginPhone.setOnClickListener(clickListener);

        // Singleton store that insertUser and sendRegistrationToServer read the saved messaging
        // token from.
        dbHelper = KeyValueDbHelper.getInstance(getApplicationContext());
        initRecycler();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        if(intent.hasExtra("startContainerActivity")) {
            Log.d(TAG, "hasExtra");
            onSuccessfulLogin();
        }
    }

    /**
     * The public signature with a single View parameter matches an android:onClick handler; it
     * opens WebViewDialog with the terms page passed as the "URL" extra.
     */
    public void onTerms(View view) {
        Intent i = new Intent(this, WebViewDialog.class);
        i.putExtra("URL", "https://app.example/terms_and_conditions.php");
        startActivity(i);
    }

    /**
     * The three items match the three pages IntroAdapter builds. PagerSnapHelper makes each fling
     * settle on exactly one page of the horizontal list, and the decoration draws the page
     * indicator.
     */
    private void initRecycler() {
        ArrayList<IntroItem> items = new ArrayList<>();

        items.add(new IntroItem(R.drawable.intro_0, R.string.intro_title_0, R.string.intro_text_0));
        items.add(new IntroItem(R.drawable.intro_1, R.string.intro_title_1, R.string.intro_text_1));
        items.add(new IntroItem(R.drawable.intro_2, R.string.intro_title_2, R.string.intro_text_2));

        IntroRecyclerAdapter adapter = new IntroRecyclerAdapter(items);
        LinearLayoutManager llm = new LinearLayoutManager(this, OrientationHelper.HORIZONTAL, false);
        CirclePagerIndicatorDecoration decoration = new CirclePagerIndicatorDecoration(20);

        recyclerIntro.setLayoutManager(llm);
        recyclerIntro.addItemDecoration(decoration);

        SnapHelper helper = new PagerSnapHelper();
        helper.attachToRecyclerView(recyclerIntro);

        recyclerIntro.setAdapter(adapter);
    }

    private void moveV(float yOff) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook's login screen returns here; without the forwarding call below,
        // facebookCallback would never run and the login would silently do nothing.
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result back to the Facebook SDK
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Exchanges the Facebook token string for a Firebase credential. The completion listener is
     * bound to this activity, so the Tasks API drops it when the activity stops. Success goes on
     * to onSuccessfulLogin; failure is logged and shown as a toast.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);

        Log.d(TAG, "User unique id: " + token.getUserId());

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            onSuccessfulLogin();
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(IntroActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Requires a signed-in Firebase user, because getUid is called on it without a null check.
     * sendRegistrationToServer is fired first and does not wait, so its update_user post and the
     * get_user_data post below run side by side in no fixed order of reply.
     */
    private void onSuccessfulLogin() {
        Log.d(TAG, "onSuccessfulLogin");

        final FirebaseUser user = mAuth.getCurrentUser();

        sendRegistrationToServer();

        // Check if UserData exists for given FB ID
        Map<String, String> postParams = new HashMap<>();
        // The "fb_id" key carries the Firebase uid, not the Facebook user id from the access
        // token.
        postParams.put("fb_id", user.getUid());
        try {
            final VolleyRequest request = new VolleyRequest();
            // Any completed response counts as an existing user and opens ContainerActivity
            // without the isNew flag. A failure with exactly "Not User Data" creates the user. Any
            // other failure only closes the progress dialog and leaves the intro screen showing.
            request.postRequest(getApplicationContext(), "get_user_data", postParams, new VolleyListener() {
                @Override
                public void onFetchStart() {
                    request.showProgressDialog(IntroActivity.this);
                }

                @Override
                public void onFetchComplete(JSONObject result) {
                    request.cancelProgressDialog();

                    launchActivity(false);
                }

                @Override
                public void onFetchFailure(String message) {
                    Log.d(TAG, "Failure\n" + message);
                    request.cancelProgressDialog();

                    if(message.equals("Not User Data")) {
                        insertUser();
                    }
                }
            }, "https://app.example/api/v1/user_reg/index.php/user/");
        } catch (Exception e) {
            // If building or sending the request throws, only the stack trace is printed and the
            // user stays on this screen while still signed in.
            e.printStackTrace();
        }

    }

    /**
     * Creates the server record for the signed-in Firebase uid with an empty nick name and the
     * current messaging token. It is called only when get_user_data reported "Not User Data".
     */
    private void insertUser() {
        FirebaseUser user = mAuth.getCurrentUser();

        // A saved "message_token" under the "empty" key wins when it and its value are non-null;
        // otherwise the token is taken directly from FirebaseInstanceId.
        KeyValueDbHelper.KeyValue msgToken = dbHelper.getValue("empty", "message_token");
        String messageToken = "";
        if(msgToken != null && msgToken.value != null) {
            messageToken = msgToken.value;
        } else {
            messageToken = FirebaseInstanceId.getInstance().getToken();
        }

        Map<String, String> postParams = new HashMap<>();
        postParams.put("fb_id", user.getUid());
        postParams.put("nick_name", "");
        postParams.put("token", messageToken);

        try {
            final VolleyRequest request = new VolleyRequest();
            request.postRequest(getApplicationContext(), "insert_user", postParams, new VolleyListener() {
                @Override
                public void onFetchStart() {
                    request.showProgressDialog(IntroActivity.this);
                }

                @Override
                public void onFetchComplete(JSONObject result) {
                    // The "success" field decides the outcome. A missing or JSON-null value gives
                    // a generic toast and sign-out. True launches the app as a new user. False
                    // shows the server's "error" text and signs out. A JSONException, for example
                    // a missing "error" or a non-boolean "success", signs out without a toast.
                    request.cancelProgressDialog();
                    Toast t;
                    try {
                        if (!result.isNull("success")) {
                            boolean success = result.getBoolean("success");
                            if (success) {
                                // Repeats the update_user post now that insert_user has succeeded;
                                // the earlier post from onSuccessfulLogin was sent before this
                                // record was created.
                                sendRegistrationToServer();
                                launchActivity(true);
                            } else {
                                // Sign out user
                                t = Toast.makeText(IntroActivity.this, result.getString("error"), Toast.LENGTH_SHORT);
                                t.show();
                                // Signing out of both Firebase and Facebook means the next attempt
                                // starts a full login again instead of reusing a session with no
                                // server record.
                                mAuth.signOut();
                                LoginManager.getInstance().logOut();
                            }
                        } else {
                            t = Toast.makeText(IntroActivity.this, "Something went wrong. Please try again later", Toast.LENGTH_SHORT);
                            t.show();
                            mAuth.signOut();
                            LoginManager.getInstance().logOut();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mAuth.signOut();
                        LoginManager.getInstance().logOut();
                    }
                }

                @Override
                public void onFetchFailure(String message) {
                    request.cancelProgressDialog();
                    // A refusal ("success" false) arrives here, as does a request that could not be
                    // made: sign out of both services like the refusal branch above.
                    Toast.makeText(IntroActivity.this, message, Toast.LENGTH_SHORT).show();
                    mAuth.signOut();
                    LoginManager.getInstance().logOut();
                }
            }, "https://app.example/api/v1/user_reg/index.php/user/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With isNew, the intent gets an empty Bundle under "isNew", so only the extra's presence
     * marks a newly created user. finish() takes this screen off the back stack, so Back from
     * ContainerActivity does not return to login.
     */
    private void launchActivity(boolean isNew) {
        Intent i = new Intent(this, ContainerActivity.class);
        Bundle b = new Bundle();
        if(isNew) {
            i.putExtra("isNew", b);
        }
        startActivity(i);
        finish();
    }

    /**
     * Sends the signed-in user's messaging token to the server.
     */
    private void sendRegistrationToServer() {
        FirebaseUser user = mAuth.getCurrentUser();

        // Same token lookup as insertUser: the saved value is preferred, and FirebaseInstanceId is
        // the fallback.
        KeyValueDbHelper.KeyValue msgToken = dbHelper.getValue("empty", "message_token");
        String messageToken = "";
        if(msgToken != null && msgToken.value != null) {
            messageToken = msgToken.value;
        } else {
            messageToken = FirebaseInstanceId.getInstance().getToken();
        }

        Map<String, String> postParams = new HashMap<>();
        postParams.put("fb_id", user.getUid());
        postParams.put("token", messageToken);

        try {
            final VolleyRequest request = new VolleyRequest();
            // Fire-and-forget: no progress dialog, and every outcome is ignored, so a failed
            // update never blocks or changes the login flow.
            request.postRequest(getApplicationContext(), "update_user", postParams, new VolleyListener() {
                @Override
                public void onFetchStart() {
                }

                @Override
                public void onFetchComplete(JSONObject result) {
                }

                @Override
                public void onFetchFailure(String message) {
                }
            }, "https://app.example/api/v1/user_reg/index.php/user/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
