/*
 * Callbacks for a request: onFetchStart first, then a JSON result or an error message.
 */
package com.calririo.calririo.volley;

import org.json.JSONObject;

public interface VolleyListener {

  void onFetchStart();

  void onFetchComplete(JSONObject result);

  void onFetchFailure(String msg);

}
