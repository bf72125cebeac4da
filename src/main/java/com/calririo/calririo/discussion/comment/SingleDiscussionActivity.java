/*
 * Shows one discussion topic with its comments, lets the user add a comment, and lets the topic's
 * owner delete or update the topic through a dialog. onCreate reads the topic id from the intent
 * and calls readTopic. Its response builds the list header and requests comment page 0. The scroll
 * listener and swipe refresh then share currentPage, isLastPage and isLoading to request later
 * pages or to restart at page 0. Every request posts the Firebase user id, and most need the
 * loaded discussion, so those actions do nothing until the topic has arrived.
 */
package com.calririo.calririo.discussion.comment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.calririo.calririo.LocalAPI;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.dialogbox.ReportDiscussionDialog;
import com.calririo.calririo.dialogbox.UpdateDiscussionDialog;
import com.calririo.calririo.discussion.Discussion;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleDiscussionActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    ListView commentList;
    private ImageButton btnBack;
    private ImageButton btnSendComment;
    private ImageButton btnReport;
    private EditText editComment;
    CommentListAdapter adapter;
    ArrayList<Comment> comments;
    private SwipeRefreshLayout swipeRefresh;
    private Discussion discussion;

    /**
     * Paging state is shared by readComment, the scroll listener and onRefresh. currentPage is the
     * next page to request, and isLoading stops overlapping requests.
     */
    private int currentPage = 0;
    private boolean isLastPage = false;
    private boolean isLoading = false;

    private String TopicID;
    private FirebaseUser mUser;
    private KeyValueDbHelper dbHelper;


    /**
     * Picks the action by comparing view ids. btnReport only exists after initHeader, and before
     * that nothing can be clicked on it.
     */
    View.OnClickListener clickListener = view -> {
        if (view.getId() == btnBack.getId()) {
            finish();
        } else if (view.getId() == btnSendComment.getId()) {
            sendComment();
        } else if (view.getId() == btnReport.getId()) {
            // A non-owner gets the report dialog. The owner gets the update menu.
            if (!mUser.getUid().equals(discussion.userId)) {
                ReportDiscussionDialog.newInstance(discussion).show(getSupportFragmentManager().beginTransaction(), "ReportDiscussionDialog");
            } else {
                UpdateDiscussionDialog dialog = UpdateDiscussionDialog.newInstance(false);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                dialog.setListener(action -> {
                    Intent intent = new Intent();
                    // Actions 0 and 2 both close the screen with RESULT_OK and differ only in the
                    // "delete" extra. Action 1 keeps the screen open.
                    switch (action) {
                        case 0:
                            intent.putExtra("delete", true);
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        case 1:
                            break;
                        case 2:
                            intent.putExtra("delete", false);
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                    }
                });
                dialog.show(fragmentTransaction, "MenuDialog");
            }

        }
    };

    /**
     * Header rows come before the adapter's rows, so the first comment sits at list position 1.
     * commentList must be assigned before this runs.
     */
    private void initHeader(Discussion discussion) {
        View headerView = getLayoutInflater().inflate(R.layout.header_comment, null);
        TextView nicknameView = headerView.findViewById(R.id.txt_nickname);
        TextView dateView = headerView.findViewById(R.id.txt_date);
        TextView titleView = headerView.findViewById(R.id.txt_title);
        TextView bodyView = headerView.findViewById(R.id.txt_body);
        TextView viewCountView = headerView.findViewById(R.id.txt_view_count);
        TextView replyCountView = headerView.findViewById(R.id.txt_replay_count);
        btnReport = headerView.findViewById(R.id.btn_report);
        // Only non-owners get the report icon. Owners keep the layout's default image.
        if (!mUser.getUid().equals(discussion.userId)) {
            btnReport.setImageResource(R.drawable.ic_report_blue_half);
        }
        nicknameView.setText(discussion.userName);
        titleView.setText(discussion.title);
        dateView.setText(discussion.createdAt);
        viewCountView.setText(discussion.viewCount);
        replyCountView.setText(discussion.replayCount);
        bodyView.setText(discussion.body);
        btnReport.setOnClickListener(clickListener);
        commentList.addHeaderView(headerView);
    }


    /**
     * Appends page currentPage after the comments already shown. A page with fewer than 10 rows,
     * which matches the listener's PAGE_SIZE, ends paging. Example: 10 rows keep paging on, 7 rows
     * set isLastPage.
     */
    private void readComment(Discussion discussion) {
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", mUser.getUid());
        params.put("page_num", String.valueOf(currentPage));
        params.put("topic_id", discussion.topicId);
        new VolleyRequest().postRequest(getApplicationContext(), "readcomment", params, new VolleyListener() {
            @Override
            public void onFetchStart() {

            }

            @Override
            public void onFetchComplete(JSONObject jsonObject) {
                try {
                    JSONArray array = jsonObject.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        Comment comment = new Comment(array.getJSONObject(i));
                        comments.add(comment);
                    }
                    if (array.length() < 10) {
                        isLastPage = true;
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These run even when parsing threw, so the page counter still advances and
                // loading is cleared.
                isLoading = false;
                currentPage++;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFetchFailure(String msg) {
                isLoading = false;
                // A failed page also stops endless scrolling. Only onRefresh sets isLastPage back
                // to false.
                isLastPage = true;
                swipeRefresh.setRefreshing(false);
            }
        }, "https://discussion.example/api/v1/topic/index.php/");
    }

    /**
     * Fetches the single topic named by TopicID. On success it builds the header and starts the
     * first comment page. On failure it only shows the server message.
     */
    private void readTopic() {
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", mUser.getUid());
        params.put("topic_id", "" + TopicID);
        new VolleyRequest().postRequest(getApplicationContext(), "readonetopic", params, new VolleyListener() {
            @Override
            public void onFetchStart() {

            }

            @Override
            public void onFetchComplete(JSONObject jsonObject) {
                LocalAPI.hideKeyboards(SingleDiscussionActivity.this);
                try {
                    // When data has several rows, the last one wins. When it is empty, discussion
                    // stays null and no header or comments are loaded.
                    JSONArray array = jsonObject.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        discussion = new Discussion(array.getJSONObject(i));
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs outside the try block, so the header and first comment page load even
                // when parsing throws after a row was read.
                if (discussion == null) return;
                initHeader(discussion);
                readComment(discussion);
            }

            @Override
            public void onFetchFailure(String msg) {
                Toast.makeText(SingleDiscussionActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        }, "https://discussion.example/api/v1/topic/index.php/");
    }

    /**
     * Rejects empty text and hides the keyboard. It then posts the comment with the nickname
     * stored locally for this user, while the list shows the name from the Firebase profile.
     */
    private void sendComment() {
        final String commentText = editComment.getText().toString();
        if (commentText.length() == 0) {
            Toast.makeText(SingleDiscussionActivity.this, R.string.write_comment, Toast.LENGTH_SHORT).show();
            return;
        }
        // Without the topic (not yet arrived, or failed to load) there is nothing to comment on.
        if (discussion == null) return;
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        String nickname = dbHelper.getValue(mUser.getUid(), "NICKNAME").value;
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", mUser.getUid());
        params.put("user_name", nickname);
        params.put("user_id", mUser.getUid());
        params.put("comment", commentText);
        params.put("topic_id", discussion.topicId);
        // This request uses the activity as its context, while the read requests pass the
        // application context.
        new VolleyRequest().postRequest(this, "writecomment", params, new VolleyListener() {
            private Comment comment;

            @Override
            public void onFetchStart() {
                // Position 1 is the first row after the header, where the new comment is about to
                // be inserted.
                commentList.smoothScrollToPosition(1);
                // The comment is shown before the server answers, marked unsynced with the label
                // "New". It is not updated on success; a failure takes it out again.
                comment = new Comment();
                comment.body = commentText;
                comment.userName = mUser.getDisplayName();
                comment.topicId = discussion.topicId;
                comment.userId = mUser.getUid();
                comment.displayDate = "New";
                comment.synced = false;
                comments.add(0, comment);
                adapter.notifyDataSetChanged();
                editComment.setText("");
            }

            @Override
            public void onFetchComplete(JSONObject jsonObject) {

            }

            @Override
            public void onFetchFailure(String msg) {
                // Comment does not override equals, so this removes exactly the object added in
                // onFetchStart, even when another comment has the same text.
                comments.remove(comment);
                adapter.notifyDataSetChanged();
                // Puts the text back only when the user has not started typing something new.
                if (editComment.length() == 0) editComment.setText(commentText);
                Toast.makeText(SingleDiscussionActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        }, "https://discussion.example/api/v1/topic/index.php/");
    }

    /**
     * The topic id can come from an "action_destination" extra or a "topicid" extra. A non-empty
     * "topicid" wins because it is read second.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_discussion);
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                // getString returns null for extras that are not strings, so a non-string
                // "action_destination" leaves TopicID null.
                String value = getIntent().getExtras().getString(key);
                Log.d("AAAA", "Key: " + key + " Value: " + value);
                if (key.equals("action_destination")) {
                    TopicID = value;
                }
            }
        }
        if (getIntent().getStringExtra("topicid") != null && !getIntent().getStringExtra("topicid").isEmpty()) {
            TopicID = getIntent().getStringExtra("topicid");
        }
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        // The request starts before the views and the adapter below are assigned. Its callbacks
        // use commentList and adapter, so those assignments must finish before the response is
        // handled.
        readTopic();
        commentList = findViewById(R.id.list_comments);
        btnBack = findViewById(R.id.img_back_button);
        btnSendComment = findViewById(R.id.btn_send_comment);
        editComment = findViewById(R.id.edit_comment);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        comments = new ArrayList<>();
        adapter = new CommentListAdapter(getApplicationContext(), comments);
        commentList.setAdapter(adapter);
        btnBack.setOnClickListener(clickListener);
        btnSendComment.setOnClickListener(clickListener);
        swipeRefresh.setOnRefreshListener(this);
        // The anonymous subclass reads and writes this activity's paging fields. loadMoreItems
        // sets isLoading before requesting, which blocks repeat triggers until readComment's
        // callback clears it.
        commentList.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            protected void loadMoreItems() {
                isLoading = true;
                readComment(discussion);
            }
        });
        // dbHelper is needed only by sendComment, which runs later on a click.
        dbHelper = KeyValueDbHelper.getInstance(getApplicationContext());
    }


    @Override
    public void onRefresh() {
        // Resets paging and empties the list before page 0 is requested again. Until it arrives,
        // the list shows only the header. Without the topic there is nothing to refresh.
        if (discussion == null) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        currentPage = 0;
        isLastPage = false;
        comments.clear();
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(true);
        readComment(discussion);
    }
}
