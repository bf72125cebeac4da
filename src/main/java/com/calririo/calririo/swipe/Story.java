/*
 * Holds one story: a path, a player, a style, a type and an id. The JSON constructor fills only id
 * and type.
 */
package com.calririo.calririo.swipe;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Story implements Serializable {
    public String path;
    public SimpleExoPlayer player;
    public int style;
    public int type;
    public String id;


    public Story() {

    }

    public Story (JSONObject object) throws JSONException {
        this.id = object.getString("id");
        // "type" is read as a string and parsed, so a non-numeric value throws
        // NumberFormatException.
        this.type = Integer.parseInt(object.getString("type"));
    }
}
