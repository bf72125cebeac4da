/*
 * Shows the signed-in user's stories of one type as a swipeable card stack, starting at the
 * position given in the intent, and lets the user delete the top card. Card callbacks drive the
 * adapter: each appearing card goes to cardAppeared, and each leaving card stops playback. The
 * positions of deleted cards collect in deleted and are returned as the result on close, on back,
 * or when the stack ends. The activity's pause, resume and stop are passed to the adapter's
 * pauseMedia, resumeMedia and stopMedia.
 */
package com.calririo.calririo.profile.preview;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StoryPreviewActivity extends AppCompatActivity {

    private String uid;
    private ContentDbHelper dbHelper;
    private CardStackView stackStories;
    private CardStackLayoutManager layoutManager;
    private TextView txtview, totalview;
    private FloatingActionButton btnDelete;
    private ImageButton imgBtnClose;
    private StoryAdapter adapter;
    private ArrayList<ContentDbHelper.Content> stories;

    /**
     * Holds list positions, not ids, of the removed cards, in the order their deletes finish.
     */
    private ArrayList<Integer> deleted;

    /**
     * Shared by both buttons. The close button sets the result and finishes, and any other view
     * using this listener deletes the top card.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == imgBtnClose.getId()) {
                updateResult();
                finish();
            } else {
                deleteStory();
            }
        }
    };

    CardStackListener cardStackListener = new CardStackListener() {
        @Override
        public void onCardDragging(Direction direction, float ratio) {

        }

        @Override
        public void onCardSwiped(Direction direction) {

        }

        @Override
        public void onCardRewound() {

        }

        @Override
        public void onCardCanceled() {

        }

        @Override
        public void onCardAppeared(View view, int position) {
            // The counter is 1-based: with five stories, position 0 shows "1" and "/5".
            txtview.setText("" + (position + 1));
            totalview.setText("/" + stories.size());

            // A position equal to the size means the stack has run past its last card.
            // cardAppeared is still called afterwards, and its own bounds check returns.
            if (position == stories.size()) {
                adapter.stopMedia();
                updateResult();
                finish();
            }

            adapter.cardAppeared(view, position);
        }

        @Override
        public void onCardDisappeared(View view, int position) {
            // Stopping on every departure keeps playback from carrying over. cardAppeared starts
            // the next card's media.
            adapter.stopMedia();

            // Finish activity if all stories completed; while a delete waits for its outcome (the
            // button is disabled until then), that outcome closes the screen instead
            if (position == stories.size() - 1 && btnDelete.isEnabled()) {
                adapter.stopMedia();
                updateResult();
                finish();
            }
        }
    };

    /**
     * Swipes the top card down over 200 ms and removes it from the table. An item with a server id
     * is deleted on the server first. The delete button stays disabled until the outcome is known.
     */
    private void deleteStory() {
        try {
            // Read before the swipe, which moves the top position on.
            final int position = layoutManager.getTopPosition();

            btnDelete.setEnabled(false);

            // Initialize a new swipe animation setting
            SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                    .setDirection(Direction.Bottom)
                    .setDuration(200)
                    .setInterpolator(new AccelerateInterpolator())
                    .build();
            // Set the swipe animation with this setting
            layoutManager.setSwipeAnimationSetting(setting);

            // Swipe the card
            stackStories.swipe();

            // A local-only item has nothing on the server, so it is removed at once.
            if (stories.get(position).dataId == null) {

                dbHelper.deleteContent(stories.get(position).id);
                deleted.add(position);
                btnDelete.setEnabled(true);
                finishIfDone(position);

            } else {

                Map<String, String> map = new HashMap<>();
                map.put("fb_id", uid);
                map.put("cid", stories.get(position).dataId);

                new VolleyRequest().postRequest(getApplicationContext()
                        , "story_del", map, new VolleyListener() {

                            @Override
                            public void onFetchStart() {}

                            @Override
                            public void onFetchComplete(JSONObject object) {

                                btnDelete.setEnabled(true);
                                dbHelper.deleteContent(stories.get(position).id);
                                deleted.add(position);
                                finishIfDone(position);
                            }

                            @Override
                            public void onFetchFailure(String msg) {

                                btnDelete.setEnabled(true);

                                // This message means the server holds no record of the story, and
                                // it is treated as already deleted.
                                if (msg.equals("Not have story metadata")) {

                                    dbHelper.deleteContent(stories.get(position).id);
                                    deleted.add(position);
                                    finishIfDone(position);
                                } else {
                                    // Not deleted: the swiped card comes back on top.
                                    adapter.stopMedia();
                                    stackStories.scrollToPosition(position);
                                }
                            }
                        }, "https://stories.example/api/v1/story_read/index.php/");
            }
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            // stories.get throws here when the top position is past the end, for example with an
            // empty stack.
            Log.e("TAG", "NullPointerException | IndexOutOfBoundsException CATCH");
            e.printStackTrace();
        }
    }

    /**
     * After a delete's outcome: closes the screen with the result when the deleted card was the
     * last one, or the stack ran out meanwhile.
     */
    private void finishIfDone(int position) {
        if (position == stories.size() - 1 || layoutManager.getTopPosition() == stories.size()) {
            updateResult();
            finish();
        }
    }

    /**
     * Can run more than once; the last call's result wins. The result is always RESULT_OK,
     * carrying the deleted positions as a serializable list.
     */
    private void updateResult() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("deleted", deleted);

        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);
    }

    @Override
    public void onBackPressed() {
        updateResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_story_preview);

        // Requires a signed-in user; a null current user would throw here.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        dbHelper = ContentDbHelper.getInstance(getApplicationContext());

        // Both extras default to 0 when absent.
        int position = getIntent().getIntExtra("position", 0);
        int type = getIntent().getIntExtra("type", 0);
        stories = dbHelper.readContentsByType(uid, type);
        adapter = new StoryAdapter(stories, this);

        layoutManager = new CardStackLayoutManager(this, cardStackListener);
        layoutManager.setDirections(Direction.FREEDOM);
        layoutManager.setCanScrollHorizontal(true);
        layoutManager.setCanScrollVertical(true);
        layoutManager.setStackFrom(StackFrom.None);
        layoutManager.setMaxDegree(30f);

        stackStories = findViewById(R.id.stack_my_stories);
        stackStories.setLayoutManager(layoutManager);
        stackStories.setAdapter(adapter);

        // Opens on the card the caller asked for rather than on the first one.
        stackStories.scrollToPosition(position);

        txtview = findViewById(R.id.txt_viewed);
        totalview = findViewById(R.id.total_viewed);

        btnDelete = findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(clickListener);

        imgBtnClose = findViewById(R.id.img_btn_close);
        imgBtnClose.setOnClickListener(clickListener);

        deleted = new ArrayList<>();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the player, so onResume continues playback where it paused.
        adapter.pauseMedia();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.resumeMedia();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the player. After a stop, media plays again only once a card appears.
        adapter.stopMedia();
    }
}
