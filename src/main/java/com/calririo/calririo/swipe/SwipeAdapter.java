/*
 * Shows a list of Story items as swipeable pages of five kinds (text, image, audio, video and an
 * empty placeholder), choosing the layout from each story's type. On bind it posts the signed-in
 * user's uid and the story id to a story endpoint, then fills the holder from the returned "data"
 * object. Text pages get a gradient and a separately fetched text JSON, image pages load through
 * Glide behind a blurred thumbnail, and audio and video pages get a new ExoPlayer stored on the
 * Story. Those players are shared with the hosting code, which drives them by position through
 * onStoryVisible, pausePlayer, resumePlayer and releasePlayer; each of these ignores out-of-range
 * positions and stories without a player. Every holder except the empty one wires a report button
 * that opens ReportDialogBox for the user and the story.
 */
package com.calririo.calririo.swipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.rodolfonavalon.shaperipplelibrary.model.Circle;
import com.calririo.calririo.R;
import com.calririo.calririo.dialogbox.ReportDialogBox;
import com.calririo.calririo.utils.BlurTransformation;
import com.calririo.calririo.utils.StoryUtils;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SwipeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Timeout in milliseconds, applied to both the full-image and the thumbnail Glide requests.
     */
    public static final int IMG_TIMEOUT = 15000;
    public static final String TAG = "SwipeAdapter";

    private final DefaultDataSourceFactory sourceFactory;
    private LayoutInflater inflater;
    private ArrayList<Story> stories;
    private Context mContext;
    private final RequestOptions requestOptions;
    private final RequestOptions thumbnailOptions;
    /**
     * Holds whichever report button was inflated most recently, because every holder constructor
     * overwrites it; each click handler uses its own clicked view rather than this field.
     */
    private static ImageView reportButton;
    /**
     * Captured once at construction; binding and reporting call getUid on it, so a user must be
     * signed in when the adapter is built.
     */
    private static FirebaseUser mUser;

    /**
     * Receives a story's style each time onStoryVisible runs for a valid position.
     */
    private OnContentRead mListener;

    /**
     * The stories list is kept by reference, so the adapter and its caller see the same Story
     * objects and the players stored on them.
     */
    SwipeAdapter(ArrayList<Story> stories, Context context, OnContentRead listener) {
        this.stories = stories;
        mContext = context;
        mListener = listener;
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        inflater = LayoutInflater.from(mContext);
        requestOptions = new RequestOptions().timeout(IMG_TIMEOUT);
        thumbnailOptions = new RequestOptions().timeout(IMG_TIMEOUT)
                .transform(new BlurTransformation());
        String userAgent = Util.getUserAgent(mContext, mContext.getPackageName());
        // One factory is shared by every audio and video player this adapter creates.
        sourceFactory = new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, userAgent));
    }

    /**
     * Style is only filled in when a bind response arrives, so a story shown before that reports
     * whatever style its Story already held.
     */
    public interface OnContentRead {
        void onContentRead(int style);
    }

    /**
     * Fetches the text JSON at url and applies text, rotation, color and size to textView; a fetch
     * failure, or a holder rebound to another position meanwhile, leaves the view unchanged.
     */
    private void loadJson(RecyclerView.ViewHolder holder, int position, TextView textView, String url) {
        VolleyRequest request = new VolleyRequest();
        VolleyListener listener = new VolleyListener() {
            @Override
            public void onFetchStart() {
            }

            @Override
            public void onFetchComplete(JSONObject result) {
                if (holder.getAdapterPosition() != position) return;
                try {
                    // "text", "rotation" and "color" are read with throwing getters, so if one is
                    // absent the catch skips every later field while earlier ones stay applied;
                    // for example, a missing "color" leaves the text and rotation set but the size
                    // untouched.
                    textView.setText(result.getString("text"));
                    float rotation = (float) result.getDouble("rotation");
                    // A zero rotation or color is treated as "not set" and leaves the view's
                    // current value, so fully transparent black (ARGB 0) cannot be chosen as a
                    // text color.
                    if (rotation != 0) {
                        textView.setRotation(rotation);
                    }
                    int color = result.getInt("color");
                    if (color != 0) {
                        textView.setTextColor(color);
                    }
                    // Size is in sp, defaults to 24 and is capped at 40 with no lower bound: 52
                    // becomes 40, 18 stays 18, and an absent key gives 24.
                    float size = result.has("size") ? (float) result.getDouble("size") : 24f;
                    if (size > 40f) {
                        size = 40f;
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFetchFailure(String msg) {
            }
        };
        request.readText(mContext, url, listener);
    }

    /**
     * Stops and releases the player, then clears the reference so later pause, resume or visible
     * calls skip this story until a rebind creates a new player.
     */
    void releasePlayer(int pos) {
        if (pos >= 0 && pos < stories.size()) {
            if (stories.get(pos).player != null) {
                stories.get(pos).player.stop();
                stories.get(pos).player.release();
                stories.get(pos).player = null;
            }
        }
    }

    /**
     * Notifies the listener first, then starts playback if this story owns a player.
     */
    void onStoryVisible(View view, int pos) {
        if (pos >= 0 && pos < stories.size()) {
            mListener.onContentRead(stories.get(pos).style);
            if (stories.get(pos).player != null) {
                stories.get(pos).player.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Pauses without releasing, so resumePlayer can continue from the same point.
     */
    void pausePlayer(int pos) {
        if (pos >= 0 && pos < stories.size()) {
            if (stories.get(pos).player != null) {
                stories.get(pos).player.setPlayWhenReady(false);
            }
        }
    }

    void resumePlayer(int pos) {
        if (pos >= 0 && pos < stories.size()) {
            if (stories.get(pos).player != null) {
                stories.get(pos).player.setPlayWhenReady(true);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type must be 1 to 5 to match the layouts chosen in onCreateViewHolder.
        return stories.get(position).type;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types map as 1 text, 2 image, 3 audio, 4 video, 5 empty.
        switch (viewType) {
            case 1:
                return new TextHolder(inflater.inflate(R.layout.story_swipe_text, parent, false));
            case 2:
                return new ImageHolder(inflater.inflate(R.layout.story_swipe_image, parent, false));
            case 3:
                return new AudioHolder(inflater.inflate(R.layout.story_swipe_audio, parent, false));
            case 4:
                return new VideoHolder(inflater.inflate(R.layout.story_swipe_video, parent, false));
            case 5:
                return new EmptyHolder(inflater.inflate(R.layout.story_swipe_null, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {

        // Every bind posts a request, including rebinds of the same position and type 5 stories,
        // whose response the switch below ignores.
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", mUser.getUid());
        params.put("cid", stories.get(position).id);

        VolleyRequest request = new VolleyRequest();
        VolleyListener listener = new VolleyListener() {
            @Override
            public void onFetchStart() {
            }

            @SuppressWarnings("all")
            @Override
            public void onFetchComplete(JSONObject result) {
                // A holder rebound to another position meanwhile is left to that position's answer.
                if (viewHolder.getAdapterPosition() != position) return;
                try {
                    // Every field read below comes from the nested "data" object, not from the
                    // top-level response.
                    result = result.getJSONObject("data");
                    switch (stories.get(position).type) {
                        case 1:
                            // The style arrives as a string and indexes
                            // StoryUtils.backgroundGradients, so it must lie within that array.
                            int style = Integer.parseInt(result.getString("style"));
                            stories.get(position).style = style;
                            TextHolder textHolder = (TextHolder) viewHolder;
                            textHolder.background.setBackgroundResource(StoryUtils.backgroundGradients[style]);
                            loadJson(textHolder, position, textHolder.content, result.getString("path"));
                            break;

                        case 2:
                            // Image and video stories get a random style from 0 to 10:
                            // Math.random() is below 1, so times 11 stays under 11 and the cast
                            // truncates, for example 0.95 * 11 = 10.45 to 10.
                            style = (int) (Math.random() * 11);
                            stories.get(position).style = style;
                            final ImageHolder imageHolder = (ImageHolder) viewHolder;
                            try {
                                // The full image loads with the timeout options, while the blurred
                                // thumbnail request shows until it arrives, cross-fading in.
                                Glide.with(imageHolder.image)
                                        .asBitmap()
                                        .load(result.getString("path"))
                                        .apply(requestOptions)
                                        .thumbnail(Glide.with(imageHolder.image)
                                                .asBitmap()
                                                .load(result.getString("thumbnail"))
                                                .apply(thumbnailOptions)
                                                .transition(BitmapTransitionOptions.withCrossFade()))
                                        .listener(new RequestListener<Bitmap>() {
                                            // The spinner stops on failure as well as on success;
                                            // returning false lets Glide handle the target as
                                            // usual, showing the bitmap or its error state.
                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                imageHolder.progress.stopAnim();
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                imageHolder.progress.stopAnim();
                                                return false;
                                            }
                                        })
                                        .into(imageHolder.image);


                                // A second blurred copy of the thumbnail fills the backdrop view
                                // behind the main image.
                                Glide.with(imageHolder.imageBackground)
                                        .asBitmap()
                                        .load(result.getString("thumbnail"))
                                        .apply(thumbnailOptions)
                                        .transition(BitmapTransitionOptions.withCrossFade())
                                        .into(imageHolder.imageBackground);

                                // The spinner runs from here until one of the listener callbacks
                                // stops it.
                                imageHolder.progress.startAnim();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        case 3:
                            style = Integer.parseInt(result.getString("style"));
                            stories.get(position).style = style;
                            final AudioHolder audioHolder = (AudioHolder) viewHolder;
                            audioHolder.background.setBackgroundResource(StoryUtils.backgroundGradients[style]);
                            // The headphone icon is tinted with StoryUtils.backgrounds[style], so
                            // the same style must also index that array.
                            audioHolder.headphoneButton.setColorFilter(mContext.getResources().getColor(StoryUtils.backgrounds[style]), PorterDuff.Mode.SRC_IN);
                            audioHolder.ripple.startRipple();
                            // The player lives on the Story so the position-based control methods
                            // can reach it; it is prepared but paused, and starts only when
                            // onStoryVisible or resumePlayer runs.
                            stories.get(position).player = ExoPlayerFactory.newSimpleInstance(mContext);
                            MediaSource mediaSource = StoryUtils.buildMediaSource(Uri.parse(
                                    result.getString("path")), sourceFactory);
                            stories.get(position).player.prepare(mediaSource);
                            stories.get(position).player.setPlayWhenReady(false);
                            audioHolder.playerControl.setPlayer(stories.get(position).player);
                            break;

                        case 4:
                            style = (int) (Math.random() * 11);
                            stories.get(position).style = style;
                            stories.get(position).player = ExoPlayerFactory.newSimpleInstance(mContext);
                            final VideoHolder videoHolder = (VideoHolder) viewHolder;
                            // Touching the video does not hide the controller.
                            videoHolder.playerView.setControllerHideOnTouch(false);
                            videoHolder.playerView.setPlayer(stories.get(position).player);
                            // Both the PlayerView and the separate control view attach to the same
                            // player, so their controls act on one playback.
                            videoHolder.playerControl.setPlayer(stories.get(position).player);
                            mediaSource = StoryUtils.buildMediaSource(Uri.parse(
                                    result.getString("path")), sourceFactory);
                            stories.get(position).player.prepare(mediaSource);
                            stories.get(position).player.setPlayWhenReady(false);
                            // The video page shows a blurred thumbnail, cross-faded in, in its own
                            // image view.
                            Glide.with(videoHolder.thumbnail)
                                    .load(result.getString("thumbnail"))
                                    .apply(thumbnailOptions)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(videoHolder.thumbnail);
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFetchFailure(String msg) {
            }
        };

        // The response arrives asynchronously; the listener drops it if the holder was recycled
        // to another position first.
        request.postRequest(mContext, "story", params, listener, "https://stories.example/api/v1/story_read/index.php/");
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    /**
     * Page for type 1, a gradient background with the story text drawn over it.
     */
    class TextHolder extends RecyclerView.ViewHolder {

        TextView content;
        RelativeLayout background;

        TextHolder(@NonNull View view) {
            super(view);
            content = view.findViewById(R.id.txt_content);
            background = view.findViewById(R.id.story_background);

            reportButton = view.findViewById(R.id.report_story);
            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportDialogBox dialog = new ReportDialogBox(mContext);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.setCancelable(false);
                    // The dialog reads its input from static fields, so the user id, story id and
                    // clicked view are assigned just before show.
                    ReportDialogBox.UID = mUser.getUid();
                    // The story is looked up by the holder's position at click time, not at bind
                    // time, so a moved holder reports the story it currently shows.
                    ReportDialogBox.CID = stories.get(getAdapterPosition()).id;
                    ReportDialogBox.BID = v;
                    dialog.show();
                }
            });
        }
    }

    /**
     * Page for type 2, the full image over a blurred backdrop with a circular loading indicator.
     */
    class ImageHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView imageBackground;
        CircleLoader progress;

        ImageHolder(@NonNull View view) {
            super(view);
            image = view.findViewById(R.id.img_story);
            imageBackground = view.findViewById(R.id.img_story_background);
            progress = view.findViewById(R.id.circle_progress);
            reportButton = view.findViewById(R.id.report_story);
            reportButton.setOnClickListener((v) -> {
                ReportDialogBox dialog = new ReportDialogBox(mContext);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCancelable(false);
                ReportDialogBox.UID = mUser.getUid();
                ReportDialogBox.CID = stories.get(getAdapterPosition()).id;
                ReportDialogBox.BID = v;
                dialog.show();
            });
        }
    }

    /**
     * Page for type 3, a gradient background, a tinted headphone icon with rings rippling around
     * it, and playback controls.
     */
    class AudioHolder extends RecyclerView.ViewHolder {

        RelativeLayout background;
        ImageButton headphoneButton;
        ShapeRipple ripple;
        PlayerControlView playerControl;

        AudioHolder(@NonNull View view) {
            super(view);
            background = view.findViewById(R.id.story_background);
            ripple = view.findViewById(R.id.ripple_wave);
            ripple.setRippleShape(new Circle());
            // White with alpha 0xB4, about 71 percent opaque, so the background gradient shows
            // through the ripples.
            ripple.setRippleColor(0xB4FFFFFF);
            ripple.setRippleDuration(2500);
            ripple.setRippleCount(4);
            headphoneButton = view.findViewById(R.id.img_btn_headphone);
            playerControl = view.findViewById(R.id.player_control_view);
            reportButton = view.findViewById(R.id.report_story);
            reportButton.setOnClickListener((v) -> {
                ReportDialogBox dialog = new ReportDialogBox(mContext);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCancelable(false);
                ReportDialogBox.UID = mUser.getUid();
                ReportDialogBox.CID = stories.get(getAdapterPosition()).id;
                ReportDialogBox.BID = v;
                dialog.show();
            });
        }
    }

    /**
     * Page for type 4, a player view with its own control view and a thumbnail image.
     */
    class VideoHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        PlayerView playerView;
        PlayerControlView playerControl;

        VideoHolder(@NonNull View view) {
            super(view);
            playerView = view.findViewById(R.id.video_content);
            reportButton = view.findViewById(R.id.report_story);
            reportButton.setOnClickListener((v) -> {
                ReportDialogBox dialog = new ReportDialogBox(mContext);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCancelable(false);
                ReportDialogBox.UID = mUser.getUid();
                ReportDialogBox.CID = stories.get(getAdapterPosition()).id;
                ReportDialogBox.BID = v;
                dialog.show();
            });
            thumbnail = view.findViewById(R.id.img_thumbnail);
            playerControl = view.findViewById(R.id.player_control_view);
        }
    }

    /**
     * Page for type 5; it has no report button, and because the bind response has no case for this
     * type, its ripple is configured here but never started by this adapter.
     */
    class EmptyHolder extends RecyclerView.ViewHolder {

        RelativeLayout background;
        ShapeRipple ripple;

        EmptyHolder(@NonNull View view) {
            super(view);
            background = view.findViewById(R.id.story_background);
            ripple = view.findViewById(R.id.ripple_wave);
            ripple.setRippleShape(new Circle());
            ripple.setRippleDuration(2500);
            ripple.setRippleCount(4);
        }
    }

}
