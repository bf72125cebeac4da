/*
 * Checks VolleyRequest and LocalAPI against the backend started by AppHost.start. post() sends a
 * form action to the user_reg family and waits until the listener has stored either the result
 * object or the failure message in a one-slot array. The LocalAPI tests instead poll the
 * KeyValueDbHelper and NotificationDbHelper stores until the server's answers have been written. A
 * separate local HttpServer counts requests, to show that every upload goes out even when the
 * answer says it may be cached.
 */
package com.calririo.calririo.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.calririo.calririo.AppHost;
import com.calririo.calririo.LocalAPI;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.dbhelper.NotificationDbHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's requests against the backend stand-in: the envelope, and LocalAPI's writes to the local stores. */
@RunWith(RobolectricTestRunner.class)
public class VolleyRequestTest {
    /**
     * Base URL passed to VolleyRequest; the action name, such as insert_user, is passed on its
     * own.
     */
    private static final String USER_REG = "https://app.example/api/v1/user_reg/index.php/user/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final String user = UUID.randomUUID().toString();
    /**
     * Holds a JSONObject after onFetchComplete or a String after onFetchFailure, which tells the
     * two outcomes apart by type.
     */
    private final Object[] answer = new Object[1];

    private final VolleyListener listener = new VolleyListener() {
        @Override
        public void onFetchStart() {
        }

        @Override
        public void onFetchComplete(JSONObject result) {
            answer[0] = result;
        }

        @Override
        public void onFetchFailure(String msg) {
            answer[0] = msg;
        }
    };

    @Before
    public void setUp() {
        AppHost.start();
    }

    private Object post(String action, Map<String, String> params) {
        // Cleared before each request, so an answer left from an earlier call cannot satisfy the
        // wait.
        answer[0] = null;
        new VolleyRequest().postRequest(context, action, params, listener, USER_REG);
        AppHost.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private void register() {
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", user);
        params.put("nick_name", "");
        params.put("token", "token");
        // Registers the test's random user so that later user_reg actions find them.
        post("insert_user", params);
    }

    @Test
    public void envelopeHandsOnTheInnerResultOrTheServersError() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", user);
        // The server's error text for an unknown user comes through onFetchFailure as the message.
        assertEquals("Not User Data", post("get_user_data", params));

        register();
        JSONObject result = (JSONObject) post("get_user_data", params);
        // Once registered, the listener gets the inner result with a data array, and a new user's
        // status is "0".
        assertEquals("0", result.getJSONArray("data").getJSONObject(0).getString("status"));
    }

    @Test
    public void statusIsStoredOnlyAfterTheServerAnswered() {
        KeyValueDbHelper keys = KeyValueDbHelper.getInstance(context);
        register();

        LocalAPI.deactivateUser(context, user);
        // Checked right after the call: STATUS must still be missing, because it is written only
        // when the server's answer comes back.
        assertNull(keys.getValue(user, "STATUS"));
        AppHost.waitFor(() -> keys.getValue(user, "STATUS") != null);
        assertEquals("1", keys.getValue(user, "STATUS").value);

        LocalAPI.activateUser(context, user);
        // The key already holds "1", so the wait is for the value itself to change to "0".
        AppHost.waitFor(() -> "0".equals(keys.getValue(user, "STATUS").value));
    }

    @Test
    public void remindersAndReportReasonsAreStoredFromTheServer() {
        register();
        NotificationDbHelper notifications = NotificationDbHelper.getInstance(context);
        KeyValueDbHelper keys = KeyValueDbHelper.getInstance(context);

        LocalAPI.getNotifications(context, user);
        LocalAPI.getUserReport(context, user);
        // Both calls run together; the wait covers the three notification rows and the last report
        // reason.
        AppHost.waitFor(() -> notifications.readAllNotifications(user).size() == 3
                && keys.getValue(user, "REPORT_QUISTION_3") != null);

        assertEquals(2, notifications.readAllNotifications(user).stream()
                .filter(row -> row.title.equals("Share a story")).findFirst().get().repeat);
        assertEquals("Inappropriate or sexual content", keys.getValue(user, "REPORT_QUISTION_1").value);
    }

    @Test
    public void eachUploadReachesTheServerThoughItsAnswerIsCacheable() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, which the upload URL then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before answering, so the client's upload completes.
            exchange.getRequestBody().readAllBytes();
            hits.incrementAndGet();
            byte[] body = "{\"result\":{\"success\":true}}".getBytes(StandardCharsets.UTF_8);
            // max-age=3600 makes the answer cacheable, so a hit count of 2 after the second upload
            // shows that it was not served from a cache.
            exchange.getResponseHeaders().add("Cache-Control", "max-age=3600");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Map<String, String> form = new HashMap<>();
            form.put("fb_id", user);
            for (int i = 1; i <= 2; i++) {
                answer[0] = null;
                new VolleyRequest().uploadData(context, "upload", form, new HashMap<>(), listener,
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/");
                AppHost.waitFor(() -> answer[0] != null);
                assertEquals(i, hits.get());
            }
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0);
        }
    }
}
