/*
 * Holds one discussion comment, built either from a server JSON row or field by field for a
 * comment the user has just written. The JSON constructor fills every field and marks the comment
 * synced. The empty constructor only stamps the creation time. getDiscussionDate turns the server
 * timestamp into a short age label once, so the label does not change after the comment is built.
 */
package com.calririo.calririo.discussion.comment;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable {
    String commentId;
    String userId;
    String userName;
    String topicId;
    String displayDate;
    String body;
    boolean synced;
    Date createdAt;

    public Comment() {
        createdAt = new Date();
    }

    /**
     * Each getString throws JSONException when its key is absent, so a row missing any of the six
     * keys gives no Comment. A timestamp that does not parse still gives a Comment, but createdAt
     * stays null and displayDate is empty.
     */
    public Comment(JSONObject comment) throws JSONException {
        commentId = comment.getString("id");
        userId = comment.getString("user_id");
        topicId = comment.getString("topic_id");
        userName = comment.getString("user_name");
        body = comment.getString("comment");
        displayDate = getDiscussionDate(comment.getString("created_at"));
        synced = true;
        try {
            createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(comment.getString("created_at"));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Measures the absolute gap to now, so future times get a label too. For example, a 90 minute
     * gap gives days 0 and hours 1, so "1h". A 30 day gap gives "30d", 31 days switches to the "dd
     * MMM yyyy" form, and under a minute gives "New". Unparsable input returns an empty string.
     */
    public static String getDiscussionDate(String day) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date newDate;
        StringBuilder sb = new StringBuilder();
        try {
            newDate = sdf.parse(day);


            Date current = new Date();
            long diff = Math.abs(current.getTime() - newDate.getTime());
            long days = diff / (24 * 60 * 60 * 1000);
            long hours = diff / (60 * 60 * 1000);
            long mins = diff / (60 * 1000);
            if (days > 30) {
                sb = new StringBuilder();
                sdf = new SimpleDateFormat("dd MMM yyyy");
                return sdf.format(newDate);
            }

            String hr = "h";
            if (days > 0) {
                sb.append(days);
                hr = "d";
            } else if (hours > 0) {
                sb.append(hours);
                hr = "h";
            } else if (mins > 0) {
                sb.append(mins);
                hr = "m";
            } else {
                hr = "New";
            }
            sb.append(hr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
