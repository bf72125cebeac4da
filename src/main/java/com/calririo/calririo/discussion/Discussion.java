package com.calririo.calririo.discussion;

import com.calririo.calririo.discussion.comment.Comment;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom class for any Discussion object, contains: <br>
 *  topic id <br>
 *  user id             (user id of the author) <br>
 *  user name           (user name of the author) <br>
 *  message title <br>
 *  message body <br>
 *  view count  <br>
 *  reply count <br>
 *  created_at  <br>
 */
public class Discussion implements Serializable {

    /**
     * All counts and ids are kept as strings exactly as the server sends them.
     */
    public  String topicId,
                   title,
                   body,
                   viewCount,
                   replayCount,
                   userId,
                   userName,
                   createdAt;

    public Date date;

    /**
     * Empty discussion whose date is the moment it was created.
     */
    public Discussion() {
        date = new Date();
    }

    /**
     * Throws JSONException if any of these keys is missing.
     */
    public Discussion(JSONObject responseObject) throws JSONException {
        userId                 = responseObject.getString("user_id");
        topicId                = responseObject.getString("topic_id");
        title                  = responseObject.getString("topic_title");
        body                   = responseObject.getString("topic_body");
        viewCount              = responseObject.getString("view_count");
        replayCount            = responseObject.getString("replay_count");
        userName               = responseObject.getString("user_name");
        // createdAt holds the display text, while date holds the parsed value of the same server
        // field.
        createdAt              = Comment.getDiscussionDate(responseObject.getString("created_at"));
        // If parsing fails, the stack trace is printed and date stays null. The object is still
        // built.
        try {
            date =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .parse(responseObject.getString("created_at"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String toString() {
        return  "\nuser_id "   + userId   +
                "\nuser_name " + userName +
                "\ntitle "     + title    +
                "\nbody "      + body;
    }
}
