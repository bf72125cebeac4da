/*
 * Sends form POSTs, plain GETs and multipart uploads through Volley and turns each reply into
 * VolleyListener callbacks. Each request method calls onFetchStart first, builds the request with
 * caching off and hands it to VolleySingleton. Replies go to onSuccess and errors to onError,
 * which make at most one completion or failure call. Callers show and dismiss the progress dialog
 * themselves, apart from the requests.
 */
package com.calririo.calririo.volley;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyRequest {
  private static final String TAG = VolleyRequest.class.getSimpleName();
  /**
   * Base URLs passed as server_type; the caller's path is appended directly after the trailing
   * slash.
   */
  public static final String DISCUSSION = "https://storyapp.example/api/v1/topic/index.php/";
  public static final String STORY_READ = "https://storyapp.example/api/v1/story_read/index.php/";
  public static final String STORY_WRITE = "https://storyapp.example/api/v1/story_write/index.php/";
  public static final String USER_REG = "https://storyapp.example/api/v1/user_reg/index.php/user/";

  /**
   * With DefaultRetryPolicy each retry adds the timeout times BACKOFF_MULT, so the five attempts
   * allow 2000, 6000, 18000, 54000 and 162000 ms.
   */
  private static final int TIME_OUT = 2000;
  private static final int MAX_RETRIES = 4;
  private static final float BACKOFF_MULT = 2f;
  /**
   * url is set by postRequest and readText, and params only by postRequest; both are read only for
   * debug logging.
   */
  private String url;
  private Map<String, String> params;

  private ProgressDialog dialog;

  /**
   * Reduces a Volley error to one message: no connection gets a fixed text, a response body
   * supplies its JSON "error" field or else the raw body, and anything else keeps the generic
   * text.
   */
  private void onError(final VolleyListener listener, final VolleyError error) {
    if (this.url != null) {
      Log.d(TAG, this.url);
    }

    if (params != null) {
      Log.d(TAG, params.toString());
    }

    String errString = "Something went wrong. Please try again later.";

    if (error instanceof NoConnectionError) {
      errString = "Network connectivity Problem";
    } else {
      if (error.networkResponse != null && error.networkResponse.data != null) {
        // Decodes the body with the platform default charset; the VolleyError only carries it as
        // its message.
        VolleyError err = new VolleyError(new String(error.networkResponse.data));

        // server has told us the error and it's extracted here
        String message = "";
        try {
          JSONObject response = new JSONObject((err.getMessage().toString()));
          if (response.has("error")) {
            message = response.getString("error");
          }
        } catch (JSONException ignored) {
        }
        // Fallback when the body isn't JSON or lacks "error", so an HTML error page is passed on
        // verbatim.
        if (message.isEmpty()) message = err.getMessage();
        errString = message;
        if (listener == null) return;
      }
    }

    if (listener != null) listener.onFetchFailure(errString);
  }

  private void onSuccess(final VolleyListener listener, String response) {
    if (this.url != null) Log.d(TAG, this.url);
    if (params != null) Log.d(TAG, params.toString());

    // A body that is not JSON is reported as a failure.
    JSONObject jsonOb = new JSONObject();
    try {
      jsonOb = new JSONObject(response);
    } catch (JSONException e) {
      e.printStackTrace();
      if (listener != null) listener.onFetchFailure(e.getLocalizedMessage());
      return;
    }

    if (listener != null) {
      try {
        // A non-null "result" must be an object with a boolean "success":
        // {"result":{"success":false,"error":"x"}} calls onFetchFailure("x"), and true passes the
        // inner object on. Without "result" the whole object is passed, and a missing key reports
        // the exception message.
        if (!jsonOb.isNull("result")) {
          JSONObject job = jsonOb.getJSONObject("result");
          if (job.getBoolean("success")) {
            listener.onFetchComplete(job);
          } else {
            listener.onFetchFailure(job.getString("error"));
          }
        } else {
          listener.onFetchComplete(jsonOb);
        }
      } catch (JSONException ex) {
        ex.printStackTrace();
        listener.onFetchFailure(ex.getLocalizedMessage());
      }
    }
  }

  /**
   * Does nothing when no dialog was shown or it is already closed.
   */
  public void cancelProgressDialog() {
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
  }

  public void postRequest(final Context context, String inUrl,
                          final Map<String, String> requestParams,
                          final VolleyListener listener, String server_type) {

    if (listener != null) listener.onFetchStart();

    url = server_type + inUrl;
    params = requestParams;
    StringRequest request = new StringRequest(
        Request.Method.POST,
        url,
        stringResponse -> onSuccess(listener, stringResponse),
        error -> onError(listener, error)) {
      // Volley form-encodes this map as the POST body; a null or empty map sends no body.
      @Override
      protected Map<String, String> getParams() {
        return requestParams;
      }
    };

    request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, MAX_RETRIES, BACKOFF_MULT));
    VolleySingleton.getInstance(context).addToRequest(request.setShouldCache(false));
  }


  public void readText(final Context context, final String url,
                       final VolleyListener listener) {
    if (listener != null) listener.onFetchStart();

    // The URL is used as given, not joined to a base, and params keep what an earlier postRequest
    // stored.
    this.url = url;
    StringRequest request = new StringRequest(
        Request.Method.GET,
        url,
        stringResponse -> onSuccess(listener, stringResponse),
        error -> onError(listener, error)
    ) {
      @Override
      protected Response<String> parseNetworkResponse(NetworkResponse resp) {
        String data = null;
        try {
          data = new String(resp.data, "UTF-8");
          return Response.success(data, HttpHeaderParser.parseCacheHeaders(resp));
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
          return Response.error(new ParseError(e));
        }
      }
    };

    request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, MAX_RETRIES, BACKOFF_MULT));
    VolleySingleton.getInstance(context).addToRequest(request.setShouldCache(false));
  }

  /**
   * Indeterminate and not cancelable, with a bare ProgressBar on a transparent window; the
   * reference is kept for cancelProgressDialog.
   */
  public void showProgressDialog(Activity activity) {
    dialog = ProgressDialog.show(activity, null,
        null, true, false);
    final ProgressBar mProgressBar = new ProgressBar(activity);

    dialog.setContentView(mProgressBar);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    dialog.show();
  }

  /*
   * Uploads form fields and byte parts to the server as a multipart request
   */
  public void uploadData(final Context context, final String url,
                         final Map<String, String> forms,
                         final Map<String, VolleyMultipartRequest.DataPart> bytes,
                         final VolleyListener listener, String server_type) {
    if (listener != null) {
      listener.onFetchStart();
      Log.d(TAG, "onFetchStart");
    }

    // This URL is logged but not stored, so onSuccess and onError log the url of an earlier
    // request.
    String fetchUrl = server_type + url;
    Log.d(TAG, fetchUrl);

    VolleyMultipartRequest request = new VolleyMultipartRequest(
        Request.Method.POST,
        fetchUrl,
        response -> onSuccess(listener, new String(response.data)),
        error -> onError(listener, error)) {
      @Override
      protected Map<String, String> getParams() {
        return forms;
      }

      @Override
      protected Map<String, DataPart> getByteData() {
        return bytes;
      }
    };
    // One 10000 ms attempt plus one retry; backoff 1 raises the retry timeout to 20000 ms.
    request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
    VolleySingleton.getInstance(context).addToRequest(request.setShouldCache(false));
  }
}
