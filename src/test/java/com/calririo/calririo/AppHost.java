package com.calririo.calririo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** The host's part in tests: the backend stand-in, the Facebook SDK's start-up, and waiting on the main looper. */
public final class AppHost {
    private AppHost() {
    }

    /**
     * Starts the backend stand-in with a fresh store, signs out, and initialises the Facebook SDK and
     * Firebase as their declared providers would.
     */
    public static void start() {
        Backend.start();
        // reset runs after start, so each test begins with an empty store.
        Backend.reset();
        // Clears any user left signed in by an earlier test.
        FirebaseAuth.getInstance().signOut();
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // Initialising the default FirebaseApp a second time throws, so it is set up only when
        // none exists yet.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /** Starts the launcher activity and returns the screen it started. */
    public static Intent startFromLauncher() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null when MainActivity started no other screen.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Signs in with an e-mail account, registered on the backend stand-in when asked, as a person who signed up before. */
    public static FirebaseUser signIn(String email, boolean registered) {
        // Account creation finishes asynchronously, and waitFor stops once a current user is set.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12");
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (registered) {
            Map<String, String> params = new HashMap<>();
            params.put("fb_id", user.getUid());
            // An empty nickname leaves the profile unfinished, the way a fresh registration does.
            params.put("nick_name", "");
            params.put("token", "token");
            post("user_reg/index.php/user/insert_user", params);
        }
        return user;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive there). */
    public static void waitFor(BooleanSupplier condition) {
        // The 15000 ms deadline is measured on the wall clock, not Robolectric's clock. Past it,
        // the wait fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // idle runs the main-looper tasks that are due. The short sleep lets background
            // threads post their answers.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A form POST to the backend stand-in, as another person's phone would make it; returns the body. */
    public static String post(String path, Map<String, String> params) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet())
                form.append(form.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL("https://app.example/api/v1/" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or above is read from the error stream, so the error body comes back
            // instead of an exception.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A story_write upload as another person's phone makes it (multipart: fb_id, cstyle, uploaded_file); returns the story id. */
    public static String upload(String owner, String kind, int style, String fileName, byte[] file) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fb_id", owner).addFormDataPart("cstyle", String.valueOf(style))
                .addFormDataPart("uploaded_file", fileName, RequestBody.create(null, file)).build();
        Request request = new Request.Builder().url("https://app.example/api/v1/story_write/index.php/" + kind).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The story id is result.data of the JSON answer. A missing key fails the test with an
            // AssertionError.
            return new JSONObject(response.body().string()).getJSONObject("result").getString("data");
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }
}
