/*
 * Shows the signed-in user's matches as a swipeable card stack, loading them from the server and
 * falling back to the local database, and lets the user unmatch or open a match's story. onCreate
 * builds the shared matches list and adapter once. onViewCreated then wires the card stack, the
 * adapter's click listener and a back stack listener, and calls readMatches, which refills that
 * same list in place. Unmatching goes through UnmatchDialog: its callback swipes the top card left
 * and posts the unmatch, and only on success removes the match from the database and the list.
 * Opening a story adds MatchStoryFragment to the back stack and locks card scrolling until that
 * fragment is gone.
 */
package com.calririo.calririo.match;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.MatchDbHelper;
import com.calririo.calririo.dbhelper.MyMatch;
import com.calririo.calririo.match.story.MatchStoryFragment;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchFragment extends Fragment {

    public static final String TAG = "MatchFragment";
    CardStackView stackMatches;
    CardStackLayoutManager layoutManager;
    MatchAdapter adapter;
    //match object store into it
    ArrayList<MyMatch> matches;
    //database
    MatchDbHelper dbHelper;
    /**
     * Firebase uid of the current user, read once in onCreate; readMatches sends it as fb_id and
     * uses it to pick which side of each server row is the user.
     */
    private String uid;
    private FirebaseUser mUser;
    /**
     * Shown in place of stackMatches whenever matches ends up empty; each place that changes
     * visibility toggles both views together.
     */
    CardView emptyMatch;
    private ShapeRipple ripple;
    /** The back stack listener of the current view; onDestroyView removes it. */
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * the listener of all the adapter's list item
     */
    MatchAdapter.ClickListener clickListener = new MatchAdapter.ClickListener() {

        @Override
        public void onBtnClick(final int position) {
            /**
             * for unmatch dialog
             */

            UnmatchDialog unmatchDialog = UnmatchDialog.newInstance();
            // show(ft, tag) adds the dialog to this transaction and commits it, so no separate
            // commit is needed.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Runs only when the dialog's unmatch button is pressed; cancel or a tap on the
            // background just dismisses without calling it.
            unmatchDialog.setListener(() -> {
                // A 200 ms accelerating left swipe removes the top card on screen before the
                // server answers; the list itself changes only in onFetchComplete.
                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Left)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();
                layoutManager.setSwipeAnimationSetting(setting);
                stackMatches.swipe();

                /**
                 * db related operations
                 */
                Map<String, String> keyVals = new HashMap<>();
                // fb_id1 is the current user and fb_id2 the other side, matching how readMatches
                // assigned user and matchId.
                keyVals.put("fb_id1", matches.get(position).user);
                keyVals.put("fb_id2", matches.get(position).matchId);

                new VolleyRequest().postRequest(getContext(), "match/match_unmatch", keyVals, new VolleyListener() {
                    @Override
                    public void onFetchStart() {

                    }

                    @Override
                    public void onFetchComplete(JSONObject obj) {
                        // The local row goes first, then the list entry, then the adapter notice,
                        // so the adapter is told after the data it shows has changed;
                        // notifyItemRemoved animates just that one position.
                        dbHelper.deleteMatch(matches.get(position).id);
                        matches.remove(position);
                        adapter.notifyItemRemoved(position);
                        // After removal the empty card replaces the stack if this was the last
                        // match.
                        if (matches.size() > 0) {
                            stackMatches.setVisibility(View.VISIBLE);
                            emptyMatch.setVisibility(View.INVISIBLE);
                        } else {
                            stackMatches.setVisibility(View.INVISIBLE);
                            emptyMatch.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFetchFailure(String msg) {
                        // The match stays in the list, so the stack brings its card round again.
                        Toast.makeText(getContext(), R.string.network_check1, Toast.LENGTH_SHORT).show();
                    }
                }, "https://api.example/api/v1/story_read/index.php/");
            });
            unmatchDialog.show(ft, UnmatchDialog.TAG);
        }

        @Override
        public void onContactClick(int position) {

        }

        @Override
        public void onPlayBtnClick(int position) {
            MatchStoryFragment mMatchStoryFragment;
            // The story fragment is built from the adapter's entry at the tapped position.
            mMatchStoryFragment = MatchStoryFragment.newInstance(adapter.matches.get(position));
            // Added rather than replaced over match_container_frame, so this fragment stays
            // underneath; the tag is what the back stack listener looks up.
            getFragmentManager().beginTransaction().add(R.id.match_container_frame, mMatchStoryFragment, "MatchStoryFragment")
                    .addToBackStack("MatchStoryFragment")
                    .commit();
            // Dragging is locked while the story is open so touches on it cannot swipe the cards
            // beneath; the back stack listener unlocks it.
            layoutManager.setCanScrollHorizontal(false);
            layoutManager.setCanScrollVertical(false);
        }
    };

    public MatchFragment() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment MatchFragment.
     */
    public static MatchFragment newInstance() {

        // The arguments bundle is empty; nothing reads from it.
        Bundle args = new Bundle();
        MatchFragment fragment = new MatchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get the uid
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        uid = mUser.getUid();

        //get the database singleton instance
        dbHelper = MatchDbHelper.getInstance(getContext());
        // List and adapter are created here rather than per view, so they outlive view recreation
        // and readMatches refills the same list object the adapter was given.
        matches = new ArrayList<>();
        adapter = new MatchAdapter(matches, getContext(), mUser);
        dbHelper = MatchDbHelper.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Reuses the fragment's current view if one exists, else inflates fragment_matches without
        // attaching it to container, as onCreateView requires.
        View view = getView();

        if (view == null)
            view = inflater.inflate(R.layout.fragment_matches, container, false);

        return view;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyMatch = view.findViewById(R.id.empty_match);
        ripple = view.findViewById(R.id.ripple_wave);
        // Background ripple with four rings cycling every 2500 ms.
        ripple.setRippleColor(getContext().getResources().getColor(R.color.white_180));
        ripple.setRippleDuration(2500);
        ripple.setRippleCount(4);
        ripple.startRipple();

        // FREEDOM allows swiping in any direction; the stack shows three cards stacked from the
        // bottom and tilts a dragged card up to 30 degrees.
        layoutManager = new CardStackLayoutManager(getContext(), cardStackListener);
        layoutManager.setDirections(Direction.FREEDOM);
        layoutManager.setCanScrollHorizontal(true);
        layoutManager.setCanScrollVertical(true);
        layoutManager.setStackFrom(StackFrom.Bottom);
        layoutManager.setVisibleCount(3);
        layoutManager.setMaxDegree(30);
        stackMatches = view.findViewById(R.id.stack_matches);
        stackMatches.setLayoutManager(layoutManager);
        stackMatches.setAdapter(adapter);
        stackMatches.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Asks every ancestor to stop intercepting as soon as a touch reaches the stack,
                // so an enclosing scroller cannot steal a card drag; returning false leaves the
                // events to the stack itself.
                rv.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        // Called after the adapter is attached, so the notify calls in the request callbacks reach
        // a bound stack.
        readMatches();

        adapter.setOnClickListener(clickListener);

        // A new listener is added each time the view is created; onDestroyView removes it again.
        backStackListener = () -> {
            // Scrolling is restored only once no MatchStoryFragment remains, for example after
            // back pops it; any other back stack change leaves it locked.
            if (getFragmentManager().findFragmentByTag("MatchStoryFragment") == null) {
                layoutManager.setCanScrollVertical(true);
                layoutManager.setCanScrollHorizontal(true);
            }
        };
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the add in onViewCreated, so listeners from earlier views do not pile up and
        // touch a dead layout manager.
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    /**
     * Only onCardDisappeared does any work; the other callbacks are empty.
     */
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

        }

        @Override
        public void onCardDisappeared(View view, int position) {
            // When the last card leaves (position 2 with three matches), the stack fades out in 50
            // ms, jumps back to position 0 and fades in over 500 ms, so the deck loops instead of
            // running out.
            if (position == matches.size() - 1) {
                stackMatches.animate().alpha(0.0f).setDuration(50).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        stackMatches.scrollToPosition(0);
                        // Clearing the listener keeps this end handler from firing again when the
                        // fade-in finishes.
                        stackMatches.animate().alpha(1.0f).setDuration(500).setListener(null);
                    }
                });
            }
            // Lets the adapter react to the card now on top whenever any matches remain.
            if (matches.size() > 0)
                adapter.cardAppeared(view);

        }
    };

    /**
     * read matches from the server, or from local storage if that fails,
     * and fill them in the recycler view
     */
    public void readMatches() {
        // Clearing first means the server or local results replace what was shown instead of
        // adding to it.
        matches.clear();
        Map<String, String> keyVals = new HashMap<>();
        keyVals.put("fb_id", uid);

        new VolleyRequest().postRequest(getContext(), "match/match_read", keyVals, new VolleyListener() {
            @Override
            public void onFetchStart() {

            }

            @Override
            public void onFetchComplete(JSONObject obj) {
                //add matches fetched from server
                try {
                    JSONArray dataArray = obj.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject matchObj = dataArray.getJSONObject(i);
                        MyMatch match = new MyMatch();
                        // Server rows hold the pair in either order; the side equal to uid becomes
                        // user and the other becomes matchId. With uid A and id1=B, id2=A, the
                        // result is user=A, matchId=B.
                        if (matchObj.getString("id1").equals(uid)) {
                            match.user = matchObj.getString("id1");
                            match.matchId = matchObj.getString("id2");
                        } else {
                            match.user = matchObj.getString("id2");
                            match.matchId = matchObj.getString("id1");
                        }

                        match.matchedAt = matchObj.getString("created");

                        matches.add(match);
                    }
                    //check local if these matches exists
                    dbHelper.checkMatches(matches);
                    // One full refresh after the loop, once the local check over the whole list is
                    // done.
                    adapter.notifyDataSetChanged();
                } catch (JSONException ex) {
                    // On a malformed reply, matches parsed before the bad entry stay in the list,
                    // and the visibility check below still runs.
                    ex.printStackTrace();
                }

                if (matches.size() > 0) {
                    stackMatches.setVisibility(View.VISIBLE);
                    emptyMatch.setVisibility(View.INVISIBLE);
                } else {
                    stackMatches.setVisibility(View.INVISIBLE);
                    emptyMatch.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFetchFailure(String msg) {
                // if failed to read matches from server, check local
                matches.addAll(dbHelper.getMatches(uid));
                // Locally stored matches for this uid fill the list only when the server call
                // fails.
                adapter.notifyDataSetChanged();

                if (matches.size() > 0) {
                    stackMatches.setVisibility(View.VISIBLE);
                    emptyMatch.setVisibility(View.INVISIBLE);
                } else {
                    stackMatches.setVisibility(View.INVISIBLE);
                    emptyMatch.setVisibility(View.VISIBLE);
                }
            }
        }, "https://api.example/api/v1/story_read/index.php/");

    }
}
