/*
 * Shows one match's header (date, nickname, profile picture) above a horizontally paged list of
 * that match's stories, and plays the story that settles into view. onCreate reads the match from
 * the arguments and builds the adapter over a story list that later code clears and refills in
 * place. onViewCreated wires up the RecyclerView and sends a POST request. Its listener parses the
 * returned stories, caches the raw array in the local match database and notifies the adapter. If
 * the request fails or the response cannot be parsed, the list is rebuilt from that cached array
 * instead.
 */
package com.calririo.calririo.match.story;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.makeramen.roundedimageview.RoundedImageView;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.MatchDbHelper;
import com.calririo.calririo.dbhelper.MyMatch;
import com.calririo.calririo.match.MatchAdapter;
import com.calririo.calririo.swipe.Story;
import com.calririo.calririo.utils.StoryUtils;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchStoryFragment extends Fragment {

    public static final String TAG = "MatchStoryFragment";

    private static final String MATCH = "MATCH";

    private RecyclerView recyclerMatchStories;

    private MatchDbHelper dbHelper;
    private ArrayList<Story> stories;
    private MyMatch match;
    private LinearLayoutManager layoutManager;
    private MatchStoryAdapter adapter;

    private FirebaseUser mUser;

    /**
     * Adapter position of the story last passed to playStory; starting at -1 means the first idle
     * state after setup starts playback, even at position 0.
     */
    private int oldPos = -1;

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Acts only once a drag or fling has fully settled, so intermediate positions during a
            // scroll never start playback.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int newPos = layoutManager.findFirstVisibleItemPosition();

                // Settling back on the same page does not release and restart the story that is
                // already playing.
                if (newPos == oldPos) return;

                adapter.releasePlayer();

                // This can be null if the holder for newPos isn't laid out yet; playStory receives
                // it as is.
                RecyclerView.ViewHolder newHolder = recyclerView.findViewHolderForAdapterPosition(newPos);

                adapter.playStory(newPos, newHolder);

                oldPos = newPos;
            }

        }
    };

    public MatchStoryFragment() {
        // Required empty public constructor
    }

    /**
     * Storing the match as a Serializable argument lets the framework recreate the fragment
     * through the empty constructor and still find the match in onCreate.
     */
    public static MatchStoryFragment newInstance(MyMatch match) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MATCH, match);

        MatchStoryFragment fragment = new MatchStoryFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stories = new ArrayList<>();
        // Requires the fragment to come from newInstance, since otherwise getArguments returns
        // null and this line throws.
        match = (MyMatch) getArguments().getSerializable(MATCH);
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        // The adapter receives the same list object that readMatchStories later clears and fills,
        // followed by notifyDataSetChanged.
        adapter = new MatchStoryAdapter(getContext(), stories, match.user, match.matchId);
        dbHelper = MatchDbHelper.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = getView();
        if (view != null) {
            return view;
        } else {
            return inflater.inflate(R.layout.fragment_match_story, container, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        adapter.releasePlayer();
        // Each story can hold its own player; every non-null one is stopped, released and set to
        // null so it is not used after the fragment is gone.
        for (int i = 0; i < stories.size(); ++i) {
            if (stories.get(i).player != null) {
                stories.get(i).player.stop();
                stories.get(i).player.release();
                stories.get(i).player = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.pausePlayback();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView txtDate = view.findViewById(R.id.txt_date);
        TextView txtNickname = view.findViewById(R.id.txt_nickname);
        RoundedImageView imgProfile = view.findViewById(R.id.img_profile);

        txtDate.setText(MatchAdapter.getMatchDate(match.matchedAt));
        txtNickname.setText(match.nickname);
        int pic = R.drawable.ic_tomboy;

        Log.d(TAG, match.toString());

        // The gender is switched on as a string: "1" picks from boysPic and "2" from girlsPic,
        // both indexed by profilePic, which must be in range. Any other value keeps ic_tomboy. For
        // example, gender 2 with profilePic 3 shows girlsPic[3].
        switch (match.gender + "") {
            case "1":
                pic = StoryUtils.boysPic[match.profilePic];
                break;
            case "2":
                pic = StoryUtils.girlsPic[match.profilePic];
        }

        imgProfile.setImageResource(pic);


        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        CirclePagerIndicatorDecoration decoration = new CirclePagerIndicatorDecoration();
        recyclerMatchStories = view.findViewById(R.id.recycler_match_story);

        recyclerMatchStories.setLayoutManager(layoutManager);
        recyclerMatchStories.addItemDecoration(decoration);

        // The snap helper makes every scroll settle on exactly one story, which is why
        // findFirstVisibleItemPosition in scrollListener can stand for the current story.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerMatchStories);

        recyclerMatchStories.setAdapter(adapter);
        recyclerMatchStories.addOnScrollListener(scrollListener);
        recyclerMatchStories.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Keep the parent from intercepting touch events.
                rv.getParent().requestDisallowInterceptTouchEvent(true);
                // Don't intercept; the RecyclerView handles the events itself.
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        readMatchStories();
    }

    /**
     * Each call starts from an empty list, so a view created again shows every story once.
     */
    private void readMatchStories() {
        stories.clear();
        Map<String, String> requestParams = new HashMap<>();
        // The match's two user ids are sent as fb_id1 and fb_id2.
        requestParams.put("fb_id1", match.user);
        requestParams.put("fb_id2", match.matchId);

        Log.d(TAG, requestParams.toString());

        new VolleyRequest().postRequest(getContext(),
                "match/read_storys",
                requestParams,
                new VolleyListener() {
                    @Override
                    public void onFetchStart() {

                    }

                    @Override
                    public void onFetchComplete(JSONObject jsonObject) {
                        try {
                            // A response without data.stories or with an unparseable story throws;
                            // the catch then shows the cached list instead.
                            JSONArray array = jsonObject.getJSONObject("data").getJSONArray("stories");

                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject object = array.getJSONObject(i);
                                Story story = new Story(object);
                                stories.add(story);
                            }

                            // The raw array is cached only after every story in it has parsed.
                            dbHelper.updateMatchStories(match.user, match.matchId, array.toString());

                            adapter.notifyDataSetChanged();

                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                            // Drops any stories added before the failure so the cached ones are
                            // not appended to them. For example, if story 3 of 5 throws, the two
                            // already added are removed first.
                            stories.clear();
                            onFetchFailure(e.toString());
                        }

                    }

                    @Override
                    public void onFetchFailure(String msg) {
                        // Fall back to the stories cached in the local database
                        try {
                            // A missing match, a null story string or bad JSON ends in the catch
                            // below, where the exception is only logged.
                            MyMatch updatedMatch = dbHelper.getMatch(match.user, match.matchId);
                            String storyList = updatedMatch.stories;

                            Log.d(TAG, storyList);

                            JSONArray array = new JSONArray(storyList);

                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject object = array.getJSONObject(i);
                                Story story = new Story(object);
                                stories.add(story);
                            }

                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                "https://app.example/api/v1/story_read/index.php/");
    }

    /**
     * Lets the host pause the current story from outside, the same way onPause does.
     */
    public void pauseMedia() {
        adapter.pausePlayback();
    }
}
