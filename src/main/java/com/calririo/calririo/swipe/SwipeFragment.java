/*
 * Shows a swipeable stack of stories, posts a like or dislike for each card swiped left or right,
 * and loads more stories in pages. Every load runs runYQS first, and its success callback calls
 * readContents, which posts "read" and appends the returned stories to the shared stories list
 * that the adapter displays. The card stack listener stores the index of the card on top in
 * position, which react and the player calls use. The card view and layout manager sit in static
 * fields set in onViewCreated, and the hosting activity must implement OnFoundMatchListener to
 * hear about matches.
 */
package com.calririo.calririo.swipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.rodolfonavalon.shaperipplelibrary.model.Circle;
import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.LocalAPI;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.utils.StoryUtils;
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

public class SwipeFragment extends Fragment {

	public static final String TAG = "SwipeFragment";
	/**
	 * Static, so one value is shared by every instance; it is assigned in onViewCreated and read
	 * by reportdismiss and the listeners, which therefore rely on a view having been created.
	 */
	private static CardStackView cardStackView;
	private static CardStackLayoutManager layoutManager;
	private TextView txtTitlevalue;
	private ImageButton imgLike, imgDislike, imgUndo, imgBtnRefresh;
	private ProgressBar progressRefreshing;
	private ShapeRipple rippleWave;
	private FirebaseUser mUser;
	private SwipeAdapter adapter;
	private ArrayList<Story> stories;
	private ContentDbHelper dbHelper;
	CardStackListener cardStackListener;
	/**
	 * Index of the card that last appeared on top; react rates the story at this index and
	 * pausing, resuming and releasing pick their player by it.
	 */
	private int position;
	/**
	 * Size of the last "read" response; a value of 10 counts as a full page, meaning more stories
	 * may follow.
	 */
	private int lastSize = 0;

	public SwipeFragment() {
		// The listeners are built here but touch views only when invoked, which happens after
		// onViewCreated has assigned them.
		cardStackListener = new CardStackListener() {
			@Override
			public void onCardRewound() {
				cardStackView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onCardSwiped(Direction direction) {
				// Only left and right swipes send a reaction; any other direction posts nothing.
				if (direction == Direction.Left) {
					react("dislike");
				} else if (direction == Direction.Right) {
					react("like");
				}
			}

			@Override
			public void onCardDisappeared(View view, int position) {
				// When the card leaving was the last story in the list, the stack is hidden and
				// the activity switches to the last index of StoryUtils.backgrounds.
				adapter.releasePlayer(position);
				if (stories.size() - 1 == position) {
					cardStackView.setVisibility(View.INVISIBLE);
					((ContainerActivity) getActivity()).changeContainer(StoryUtils.backgrounds.length - 1);
				}
				else
					cardStackView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onCardAppeared(View view, int pos) {
				position = pos;
				if (stories.size() > 0) {
					adapter.onStoryVisible(view, position);
					// Load more when three cards are left after a full page
					if (stories.size() - position == 3 && lastSize == 10) {
						progressRefreshing.setVisibility(View.VISIBLE);
						rippleWave.stopRipple();
						// Same chain as the refresh button: YQS first, then readContents appends
						// the results.
						runYQS( new VolleyListener() {
							@Override
							public void onFetchComplete(JSONObject response) {
								readContents();
							}

							@Override
							public void onFetchFailure(String msg) {
								progressRefreshing.setVisibility(View.INVISIBLE);
								imgBtnRefresh.setClickable(true);
								imgBtnRefresh.setFocusable(true);
								rippleWave.startRipple();

							}

							@Override
							public void onFetchStart() {
							}
						});
					}
				}

			}

			@Override
			public void onCardCanceled() {
			}

			@Override
			public void onCardDragging(Direction direction, float ratio) {

			}

		};

		buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SwipeAnimationSetting setting;
				// Like and dislike play a 200 ms accelerating swipe right or left, and the swipe
				// then reaches onCardSwiped, which posts the reaction.
				if (view.getId() == imgLike.getId()) {
					setting = new SwipeAnimationSetting.Builder()
							.setDirection(Direction.Right)
							.setDuration(200)
							.setInterpolator(new AccelerateInterpolator())
							.build();
					layoutManager.setSwipeAnimationSetting(setting);
					cardStackView.swipe();
				} else if (view.getId() == imgDislike.getId()) {
					setting = new SwipeAnimationSetting.Builder()
							.setDirection(Direction.Left)
							.setDuration(200)
							.setInterpolator(new AccelerateInterpolator())
							.build();
					layoutManager.setSwipeAnimationSetting(setting);
					cardStackView.swipe();
				} else if (view.getId() == imgUndo.getId()) {
					setting = new SwipeAnimationSetting.Builder()
							.setDirection(Direction.Bottom)
							.setDuration(200)
							.setInterpolator(new AccelerateInterpolator())
							.build();
					layoutManager.setSwipeAnimationSetting(setting);
					cardStackView.rewind();
				} else if (view.getId() == imgBtnRefresh.getId()) {
					// The button stays disabled and the ripple stopped while the request runs; the
					// failure callback here and both outcomes in readContents enable it and
					// restart the ripple.
					imgBtnRefresh.setClickable(false);
					imgBtnRefresh.setFocusable(false);
					progressRefreshing.setVisibility(View.VISIBLE);
					rippleWave.stopRipple();
					runYQS( new VolleyListener() {
						@Override
						public void onFetchComplete(JSONObject response) {
							readContents();
						}

						@Override
						public void onFetchFailure(String msg) {
							progressRefreshing.setVisibility(View.INVISIBLE);
							imgBtnRefresh.setClickable(true);
							imgBtnRefresh.setFocusable(true);
							rippleWave.startRipple();
						}

						@Override
						public void onFetchStart() {
						}
					});
				}
			}
		};
	}

	private void init(){
		// The theme is read per user id. "surprise" gives both buttons the first themed background
		// with plain icons and a white title; any other theme gives blue circles, a green like
		// icon, a red cancel icon and a half-transparent blue title. It runs from onResume, so a
		// changed theme applies on return.
		if(LocalAPI.getTheme(getContext(), mUser.getUid()).equals("surprise")) {
			setKeyColor(imgLike, this.getResources().getDrawable(StoryUtils.backgroundThembutton[0]));
			setKeyColor(imgDislike, this.getResources().getDrawable(StoryUtils.backgroundThembutton[0]));
			imgLike.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_like));
			imgDislike.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_cancel));
			txtTitlevalue.setTextColor(Color.rgb(255, 255, 255));
		}
		else {
			setKeyColor(imgLike, this.getResources().getDrawable(R.drawable.circle_button_background_blue));
			setKeyColor(imgDislike, this.getResources().getDrawable(R.drawable.circle_button_background_blue));
			imgLike.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_like_green));
			imgDislike.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_cancel_red));
			txtTitlevalue.setTextColor(Color.argb(128, 2, 2, 255));
		}

	}

	View.OnClickListener buttonClickListener;

	/**
	 * The arguments bundle is empty; it carries nothing.
	 */
	public static SwipeFragment newInstance() {
		Bundle args = new Bundle();
		SwipeFragment fragment = new SwipeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Posts with the action name ("like" or "dislike") as the endpoint, sending the user uid and
	 * the id of the story at position. Only a "data" value equal to "like,match" once whitespace
	 * is removed, such as "like, match", calls onNewMatch; failures are ignored.
	 */
	private void react(String action){
		Map<String, String> params = new HashMap<>();
		params.put("fb_id", mUser.getUid());
		params.put("cid", stories.get(position).id);
		new VolleyRequest().postRequest(getContext(), action, params, new VolleyListener() {
			@Override
			public void onFetchStart() {
			}

			@Override
			public void onFetchComplete(JSONObject response) {
				try {
					if(response.getString("data").replaceAll("\\s", "").equals("like,match"))
						matchListener.onNewMatch();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFetchFailure(String msg) {
			}
		}, "https://app.example/api/v1/story_read/index.php/");
	}

	/**
	 * Plays a 200 ms left swipe on the top card of the stack held in the static fields; like a
	 * manual left swipe, it reaches onCardSwiped and posts a dislike.
	 */
	public static void reportdismiss(){
		SwipeAnimationSetting setting;
		setting = new SwipeAnimationSetting.Builder()
				.setDirection(Direction.Left)
				.setDuration(200)
				.setInterpolator(new AccelerateInterpolator())
				.build();
		layoutManager.setSwipeAnimationSetting(setting);
		cardStackView.swipe();
	}

	@SuppressLint("NewApi")
	public static void setKeyColor(ImageButton keyContainer, Drawable drawable) {
		int sdk = Build.VERSION.SDK_INT;
		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			keyContainer.setBackgroundDrawable(drawable);
		} else {
			keyContainer.setBackground(drawable);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On this first load a failure only hides the spinner; the ripple starts only once
		// readContents completes.
		progressRefreshing.setVisibility(View.VISIBLE);
		runYQS(new VolleyListener() {
			@Override
			public void onFetchStart() {
			}

			@Override
			public void onFetchComplete(JSONObject response) {
				readContents();
			}

			@Override
			public void onFetchFailure(String msg) {
				progressRefreshing.setVisibility(View.INVISIBLE);
			}
		});
	}

	OnFoundMatchListener matchListener;

	/**
	 * The host context must implement OnFoundMatchListener; any other context makes attaching fail
	 * with a ClassCastException that names its package.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			matchListener = (OnFoundMatchListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.getPackageName() + " mustImplement OnFoundMatchListener");
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The signed-in user's uid is read by init and by every request, so all of them need a
		// current user.
		mUser = FirebaseAuth.getInstance().getCurrentUser();
		dbHelper = ContentDbHelper.getInstance(getContext());
		// The list is made once per fragment and handed to the adapter, so readContents appends to
		// it and then notifies the adapter to show the new cards.
		stories = new ArrayList<>();
		adapter = new SwipeAdapter(stories, getContext(), new SwipeAdapter.OnContentRead() {
			@Override
			public void onContentRead(int position) {
				// position is an index into StoryUtils.backgrounds
				((ContainerActivity) getActivity()).changeContainer(position);
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// An existing view is reused; otherwise the layout is inflated without being attached to
		// the container.
		View view = getView();
		if (view == null)
			view = inflater.inflate(R.layout.tab_fragment_swipe, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.releasePlayer(position);
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseMedia();
	}


	@Override
	public void onResume() {
		super.onResume();
		init();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rippleWave = view.findViewById(R.id.ripple_wave);

		rippleWave.setRippleColor(getContext().getResources().getColor(R.color.white_180));
		rippleWave.setRippleShape(new Circle());
		rippleWave.setRippleDuration(2500); //2.5 sec
		rippleWave.setRippleCount(4);

		imgDislike = view.findViewById(R.id.img_dislike);
		imgLike = view.findViewById(R.id.img_like);
		imgUndo = view.findViewById(R.id.img_undo);
		imgBtnRefresh = view.findViewById(R.id.img_btn_refresh);
		progressRefreshing = view.findViewById(R.id.progress_refreshing);
		txtTitlevalue = (TextView) view.findViewById(R.id.txtTitlevalue);
		imgLike.setOnClickListener(buttonClickListener);
		imgDislike.setOnClickListener(buttonClickListener);
		imgUndo.setOnClickListener(buttonClickListener);
		imgBtnRefresh.setOnClickListener(buttonClickListener);
		// Cards stack from the bottom, three at a time are visible, and a dragged card tilts by up
		// to 30 degrees.
		layoutManager = new CardStackLayoutManager(getContext(), cardStackListener);
		layoutManager.setStackFrom(StackFrom.Bottom);
		layoutManager.setVisibleCount(3);
		layoutManager.setMaxDegree(30);
		cardStackView = view.findViewById(R.id.stack_stories);
		cardStackView.setLayoutManager(layoutManager);
		cardStackView.setAdapter(adapter);
		cardStackView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
				// Stops ancestors from intercepting the gesture so drags stay with the card stack;
				// returning false leaves normal handling to the stack.
				recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}

			@Override
			public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {

			}

			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

			}
		});
	}

	public void pauseMedia() {
		adapter.pausePlayer(position);
	}

	/**
	 * Each "data" entry supplies a cid and a type, which is sent as a string and parsed to an int.
	 */
	public void readContents() {
		Map<String, String> params = new HashMap<>();
		params.put("fb_id", mUser.getUid());

		new VolleyRequest().postRequest(getContext(), "read", params, new VolleyListener() {
			@Override
			public void onFetchStart() {
			}

			@Override
			public void onFetchComplete(JSONObject response) {
				progressRefreshing.setVisibility(View.INVISIBLE);
				try {
					JSONArray array = response.getJSONArray("data");
					// prevSize lets later pages be inserted as a range: with 10 stories present
					// and 10 received, notifyItemRangeInserted(10, 10); the first load does a full
					// refresh.
					int prevSize = stories.size();
					Story story;
					for (int i = 0; i < array.length(); i++) {
						story = new Story();
						story.id = array.getJSONObject(i).getString("cid");
						story.type = Integer.parseInt(array.getJSONObject(i).getString("type"));
						stories.add(story);
					}
					lastSize = array.length();
					// The stack is hidden only when no unswiped card is left in the list.
					if (layoutManager.getTopPosition() < stories.size()) cardStackView.setVisibility(View.VISIBLE);
					else cardStackView.setVisibility(View.INVISIBLE);
					if (prevSize == 0) adapter.notifyDataSetChanged();
					else adapter.notifyItemRangeInserted(prevSize, array.length());

				} catch (JSONException e) {
					e.printStackTrace();
					// The stories read before the faulty one are already in the list.
					adapter.notifyDataSetChanged();
				}
				// Runs after both success and JSON errors, enabling refresh again.
				imgBtnRefresh.setClickable(true);
				imgBtnRefresh.setFocusable(true);
				rippleWave.startRipple();
			}

			@Override
			public void onFetchFailure(String msg) {

				progressRefreshing.setVisibility(View.INVISIBLE);
				imgBtnRefresh.setClickable(true);
				imgBtnRefresh.setFocusable(true);
				rippleWave.startRipple();
			}
		}, "https://app.example/api/v1/story_read/index.php/");

	}

	public void resumeMedia() {
		adapter.resumePlayer(position);
	}

	/**
	 * Sends "YQS" with the ids of up to four of the newest stories, newest first: for ids a, b, c,
	 * d, e it sends "e,d,c,b", and for an empty list it sends an empty string. The request uses
	 * the application context from FacebookSdk, not the fragment's.
	 */
	public void runYQS(VolleyListener listener) {
		VolleyRequest req = new VolleyRequest();
		Map<String, String> params = new HashMap<>();
		params.put("fb_id", mUser.getUid());
		try {
			// Comma-separated ids of the last four stories
			StringBuilder cids = new StringBuilder();
			// i stops at the first of the two bounds it reaches, index 0 or size minus 4, so a
			// list of fewer than four sends all of its ids.
			for (int i = stories.size() - 1; i >= 0 && i >= stories.size() - 4; i--) {
				cids.append(stories.get(i).id).append(',');
			}
			// Removes the trailing comma left by the loop.
			if (cids.length() > 0) cids.deleteCharAt(cids.length() - 1);
			params.put("cids", cids.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		req.postRequest(FacebookSdk.getApplicationContext(), "YQS", params, listener, "https://app.example/api/v1/story_read/index.php/");
	}

	/**
	 * Implemented by the hosting activity; react calls it when the server answers a reaction with
	 * a match.
	 */
	public interface OnFoundMatchListener {
		void onNewMatch();
	}
}
