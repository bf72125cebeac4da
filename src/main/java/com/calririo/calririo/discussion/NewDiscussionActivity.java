/*
 * Lets the user write a topic's title and body and send it to the server, either as a new topic or
 * as an edit of one passed in. When the launching intent carries a "discussion" extra, onCreate
 * fills the fields from it and the post button calls editTopic; otherwise it calls postTopic. Both
 * require non-empty fields and post to the topic endpoint. On success they return a Discussion
 * under the "discussion" extra with RESULT_OK and finish. On failure they show a toast and leave
 * the screen open so the user can retry.
 */
package com.calririo.calririo.discussion;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDiscussionActivity extends AppCompatActivity
{
    public static final String TAG = "NewDiscussionActivity";

    TextInputEditText titleInput, bodyInput;
    TextView topTitleView;
    ImageButton backButton;
    FloatingActionButton postButton;

    private FirebaseUser mUser;
    private KeyValueDbHelper dbHelper;

    /**
     * null means create mode. onCreate sets it once from the launching intent, and it decides
     * which request the post button sends.
     */
    private Discussion discussion = null;

    /**
     * Buttons are told apart by view id, and the back button finishes without setting a result.
     */
    View.OnClickListener clickListener = view -> {
        if(view.getId() == backButton.getId())
        {
            finish();
        }
        else if(view.getId() == postButton.getId())
        {
            if(discussion == null)
                postTopic();
            else
                editTopic();
        }
    };

    /**
     * @brief Make the HTTP call for editing the topic to the server
     */
    private void editTopic()
    {
        String title = titleInput.getText().toString();
        String body = bodyInput.getText().toString();

        // Both fields must be non-empty. Whitespace alone counts as content because the text is
        // not trimmed.
        if(title.length() == 0 || body.length() == 0)
        {
            Toast.makeText(this, R.string.write_something, Toast.LENGTH_SHORT).show();
            return;
        }

        // The name comes from the local key-value store under NICKNAME for this user id, whereas
        // postTopic uses the Firebase display name.
        String userName = dbHelper.getValue(mUser.getUid(), "NICKNAME").value;

        Map<String, String> params = new HashMap<>();

        params.put("fb_id", mUser.getUid());
        params.put("topic_title", title);
        params.put("topic_body", body);
        params.put("topic_id", discussion.topicId);
        params.put("user_name", userName);

        // The passed-in object takes the new text before the request is sent, so the copy returned
        // on success carries it.
        discussion.body = body;
        discussion.title = title;

        VolleyListener listener = new VolleyListener()
        {
            @Override
            public void onFetchStart()
            {

            }

            @Override
            public void onFetchComplete(JSONObject result)
            {
                Log.d(TAG, result.toString());
                Intent intent = new Intent();
                // The caller puts this object back at the row it opened for editing.
                intent.putExtra("discussion", discussion);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFetchFailure(String msgError)
            {
                Log.d(TAG, msgError);
                Toast.makeText(NewDiscussionActivity.this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
            }
        };

        new VolleyRequest().postRequest(NewDiscussionActivity.this,
                "updatetopic", params, listener, "https://forum.example/api/v1/topic/index.php/");
    }

    /**
     * @brief Make the HTTP call for posting new topic to the server
     */
    private void postTopic()
    {
        String title = titleInput.getText().toString();
        String body = bodyInput.getText().toString();

        if(title.length() == 0 || body.length() == 0)
        {
            Toast.makeText(this, R.string.write_something, Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> params = new HashMap<>();

        params.put("fb_id", mUser.getUid());
        params.put("topic_title", title);
        params.put("topic_body", body);
        params.put("user_name", mUser.getDisplayName());

        VolleyListener listener = new VolleyListener()
        {
            @Override
            public void onFetchStart()
            {

            }

            @Override
            public void onFetchComplete(JSONObject result)
            {
                Log.d(TAG, result.toString());

                // Only the new id comes back from the server, so the row is built locally: the
                // counts start at "0" and the creation time shows as "New".
                Discussion discussion = new Discussion();
                discussion.userName = mUser.getDisplayName();
                discussion.userId = mUser.getUid();
                discussion.title = title;
                discussion.body = body;
                discussion.replayCount = "0";
                discussion.viewCount = "0";
                discussion.createdAt = "New";

                try
                {
                    // If "data" is missing, topicId is left unset but the result is still
                    // returned.
                    discussion.topicId = result.getString("data");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                Intent intent = new Intent();
                intent.putExtra("discussion", discussion);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFetchFailure(String msgError)
            {
                Log.d(TAG, msgError);
                Toast.makeText(NewDiscussionActivity.this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
            }
        };

        new VolleyRequest().postRequest(NewDiscussionActivity.this,
                "createtopic", params, listener, "https://forum.example/api/v1/topic/index.php/");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_discussion);

        mUser = FirebaseAuth.getInstance().getCurrentUser();
        titleInput = findViewById(R.id.edit_title);
        bodyInput = findViewById(R.id.edit_body);
        backButton = findViewById(R.id.img_back_button);
        postButton = findViewById(R.id.btn_post_topic);
        topTitleView = findViewById(R.id.txt_top_title);

        backButton.setOnClickListener(clickListener);
        postButton.setOnClickListener(clickListener);

        // The presence of this extra decides between create and edit mode.
        discussion = (Discussion) getIntent().getSerializableExtra("discussion");

        if(discussion != null)
        {
            titleInput.setText(discussion.title);
            bodyInput.setText(discussion.body);
            topTitleView.setText(R.string.edit_discussion);
        }

        // Fetched here, before any click can reach editTopic, which is its only user.
        dbHelper = KeyValueDbHelper.getInstance(getApplicationContext());
    }
}
