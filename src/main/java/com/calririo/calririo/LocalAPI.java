/*
 * Static helpers that sync one user's account state with the server and keep copies in local
 * storage, plus keyboard helpers. deactivateUser, activateUser, getUserReport and getNotifications
 * each post an fb_id through VolleyRequest with an inline listener, and only the success callback
 * writes into KeyValueDbHelper or NotificationDbHelper under that same id. getTheme reads back a
 * value from the same key-value store. The two static helper fields are assigned at the start of
 * each call and read later inside the callbacks, so a call must set them before its response
 * arrives. Every failure callback is empty, so a failed request leaves local storage unchanged and
 * shows nothing.
 */
package com.calririo.calririo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.dbhelper.NotificationDbHelper;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalAPI {

    /**
     * TITLE, BODY and REPEATCOUNT are field names read from each notification object in the
     * response, while SKIN and the REPORT_QUISTION keys name rows in the key-value store.
     */
    private static final String RUNCOUNT = "count";
    private static final String REPEATCOUNT = "repeat";
    private static final String TIMEINTERVALMINUTS = "minuts";
    private static final String TITLE = "title";
    private static final String BODY = "body";
    private static final String CREATED_AT = "created_at";
    private static final String SKIN = "SKIN";
    private static final String REPORT_QUISTION_1 = "REPORT_QUISTION_1";
    private static final String REPORT_QUISTION_2 = "REPORT_QUISTION_2";
    private static final String REPORT_QUISTION_3 = "REPORT_QUISTION_3";

    private static ArrayList<String> reslt = new ArrayList<>();

    /**
     * Shared by every call: each method assigns its helper before sending, and the response
     * callbacks read this static field when they run rather than a captured local.
     */
    private static NotificationDbHelper dbHelper;

    private static KeyValueDbHelper keyDbHelper;

    /**
     * Posts fb_id with status "1" to update_user, and stores STATUS "1" for this user only after
     * the server answers successfully. The context argument is used only to get the database
     * helper, while the request itself uses the Facebook SDK application context.
     */
    public static void deactivateUser(final Context context, final String fbId) {

        keyDbHelper = KeyValueDbHelper.getInstance(context);

        Map<String, String> obj = new HashMap<>();
        obj.put("fb_id",fbId);
        obj.put("status", "1");

        try
        {

            VolleyRequest iObject = new VolleyRequest();

            // The endpoint name and the base address are passed to postRequest as separate
            // arguments.
            iObject.postRequest(FacebookSdk.getApplicationContext(), "update_user",obj, new VolleyListener()
                    {

                        @Override
                        public void onFetchStart() {

                        }

                        @Override
                        public void onFetchComplete(JSONObject response) {

                            keyDbHelper.insertKey(fbId,"STATUS","1");

                        }

                        // Empty on purpose in effect: a failed update writes nothing, so the
                        // locally stored STATUS keeps its previous value.
                        @Override
                        public void onFetchFailure(String msg) {

                        }
                    }
                    , "https://app.example/api/v1/user_reg/index.php/user/");


        }

        catch (Exception e)
        {
            // Catches only what is thrown while the request is being set up, since the response
            // and any network failure arrive later through the listener.
            e.printStackTrace();
        }


    }


    /**
     * Same flow as deactivateUser but sends and stores status "0", and on success also shows the
     * you_activated toast.
     */
    public static void activateUser(final Context context, final String fbId) {

        keyDbHelper = KeyValueDbHelper.getInstance(context);

        Map<String, String> obj = new HashMap<>();
        obj.put("fb_id",fbId);
        obj.put("status", "0");

        try
        {

            VolleyRequest iObject = new VolleyRequest();

            iObject.postRequest(FacebookSdk.getApplicationContext(), "update_user",obj, new VolleyListener()
                    {

                        @Override
                        public void onFetchStart() {

                        }

                        @Override
                        public void onFetchComplete(JSONObject response) {
                            keyDbHelper.insertKey(fbId,"STATUS","0");

                            Toast.makeText(FacebookSdk.getApplicationContext(),R.string.you_activated,Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onFetchFailure(String msg) {

                        }
                    }
                    , "https://app.example/api/v1/user_reg/index.php/user/");


        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Posts fb_id to report/get_report_data and copies report_1, report_2 and report_3 from the
     * first data entry into REPORT_QUISTION_1 to 3 in the key-value store.
     */
    public static void getUserReport(final Context context, final String fbId) {

        keyDbHelper = KeyValueDbHelper.getInstance(context);

        keyDbHelper.loadAllValues(fbId);


        try
        {

            final Map<String, String> param = new HashMap<>();
            param.put("fb_id",fbId);

            VolleyRequest iObject = new VolleyRequest();

            iObject.postRequest(FacebookSdk.getApplicationContext(), "report/get_report_data",param, new VolleyListener()
                    {

                        @Override
                        public void onFetchStart() {

                        }

                        @Override
                        public void onFetchComplete(JSONObject response) {
                            try {
                                // A missing or empty data array throws JSONException here, which
                                // is caught below, so nothing is stored.
                                JSONObject json = response.getJSONArray("data").getJSONObject(0);

                                // getString throws when a key is absent, so the three copies stop
                                // at the first missing key: with report_1 present and report_2
                                // absent, only REPORT_QUISTION_1 is written.
                                if(json.getString("report_1") != null)
                                {
                                    keyDbHelper.insertKey(fbId,REPORT_QUISTION_1, json.getString("report_1"));

                                }

                                if(json.getString("report_2") != null)
                                {
                                    keyDbHelper.insertKey(fbId,REPORT_QUISTION_2, json.getString("report_2"));

                                }

                                if(json.getString("report_3") != null)
                                {
                                    keyDbHelper.insertKey(fbId,REPORT_QUISTION_3, json.getString("report_3"));

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFetchFailure(String msg) {

                        }
                    }
                    , "https://app.example/api/v1/story_read/index.php/");


        }

        catch (Exception e)
        {
            e.printStackTrace();
        }


    }


    /**
     * Posts fb_id to read/read_notifications and inserts every returned notification into the
     * notification database for this user.
     */
    public static void getNotifications(final Context context, final String fbId) {

        dbHelper = NotificationDbHelper.getInstance(context);

        try
        {

            final Map<String, String> param = new HashMap<>();
            param.put("fb_id",fbId);

            VolleyRequest iObject = new VolleyRequest();

            iObject.postRequest(FacebookSdk.getApplicationContext(), "read/read_notifications",param, new VolleyListener()
                    {

                        @Override
                        public void onFetchStart() {

                        }

                        @Override
                        public void onFetchComplete(JSONObject response) {

                            try {
                                // The array key is spelled "notfications" as the response provides
                                // it, inside the data object.
                                JSONArray json = response.getJSONObject("data").getJSONArray("notfications");

                                for(int i = 0; i < json.length(); i++)
                                {
                                    JSONObject obj = json.getJSONObject(i);

                                    // Each entry is stored with the user id, title, body, its
                                    // timeminuts value, its repeat count and a final 0. If an
                                    // entry is malformed, the rows already inserted stay, the loop
                                    // ends in the catch, and later entries are skipped.
                                    LocalAPI.dbHelper.insertNotifications(""+fbId,
                                            ""+obj.getString(TITLE),
                                            ""+obj.getString(BODY),
                                            obj.getLong("timeminuts")*1l,
                                            obj.getInt(REPEATCOUNT)*1,
                                            0);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFetchFailure(String msg) {

                        }
                    }
                    , "https://app.example/api/v1/story_read/index.php/");


        }

        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Returns the stored SKIN value for this user, or "surprise" when no SKIN row exists or its
     * value is null. For example, a new user with nothing stored gets "surprise".
     */
    public static String getTheme(Context context, String fbId)
    {
        keyDbHelper = KeyValueDbHelper.getInstance(context);

        final Map<String, KeyValueDbHelper.KeyValue> allValuesTemp =  keyDbHelper.loadAllValues(fbId);

        if(allValuesTemp.containsKey(SKIN) && allValuesTemp.get(SKIN).value != null)
        {
            return allValuesTemp.get(SKIN).value;
        }
        else return "surprise";

    }

    /**
     * Hides the soft keyboard using the window token of the activity's content view. It does
     * nothing when that view is absent and logs any NullPointerException instead of throwing.
     */
    public static void hideKeyboards(final Activity activity) {

        try {
            View view = activity.findViewById(android.R.id.content);
            if(view != null) {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (NullPointerException e) {
            Log.e("LOCAL API","NULL POINETER EXCEPTION");
        }
    }

    /**
     * Calls toggleSoftInput with no show flags and HIDE_IMPLICIT_ONLY, so this toggles the
     * keyboard: when it is already showing, the same call can hide it. The content view is checked
     * only for presence, and its token is not used.
     */
    public static void showKeyboards(final Activity activity) {

        try {
            View view = activity.findViewById(android.R.id.content);
            if(view != null) {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0,InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        } catch (NullPointerException e) {
            Log.e("LOCAL API","NULL POINETER EXCEPTION");
        }
    }




}
