/*
 * Shows a user's stories as cards of four kinds (text, image, audio and video), using one holder
 * class and layout per item type. Binding uses the fields cached on each list item when they are
 * present; otherwise readStory posts to the server, and its reply fills the card and writes path,
 * style, text and view count back through dbHelper. Audio and video start only when the host
 * reports a card on top through cardAppeared, which plays a stored path or asks the server first.
 * One shared player serves that card, and pauseMedia, resumeMedia and stopMedia follow the host's
 * lifecycle. Each reply checks the holder's adapter position, or mShownPosition when there is no
 * holder, before it touches any view.
 */
package com.calririo.calririo.profile.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.swipe.CircleLoader;
import com.calririo.calririo.utils.BlurTransformation;
import com.calririo.calririo.utils.ContentUtils;
import com.calririo.calririo.utils.StoryUtils;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "StoryAdapter";

    /**
     * Indexed directly by adapter position and by the positions the reply handlers capture. The
     * list is stored as given, not copied, so changes the caller makes to it show here.
     */
    private ArrayList<ContentDbHelper.Content> stories;
    private Context mContext;
    /**
     * Read once, at construction. readStory calls getUid on it, so a user must be signed in before
     * any story is requested.
     */
    private FirebaseUser mUser;
    private ContentDbHelper dbHelper;
    /**
     * Options for the full image load: a timeout of 15 * 1000 = 15000 ms.
     */
    private final RequestOptions requestOptions;
    private final DefaultDataSourceFactory sourceFactory;
    /**
     * The same timeout plus a blur. It is used for the thumbnail drawn behind image and video
     * cards.
     */
    private final RequestOptions thumbnailOptions;
    private LayoutInflater inflater;
    /**
     * Holds only the most recently started player. playMedia releases a player still held before
     * it starts a new one.
     */
    private SimpleExoPlayer mPlayer;
    /**
     * The position cardAppeared announced last, until stopMedia: a server reply for any other card
     * starts no media.
     */
    private int mShownPosition = RecyclerView.NO_POSITION;

    public StoryAdapter(ArrayList<ContentDbHelper.Content> stories, Context context) {
        this.stories = stories;
        mContext = context;
        dbHelper = ContentDbHelper.getInstance(context);
        mUser = FirebaseAuth.getInstance().getCurrentUser();

        requestOptions = new RequestOptions()
                .timeout(15 * 1000);

        thumbnailOptions = new RequestOptions()
                .timeout(15 * 1000)
                .transform(new BlurTransformation());

        inflater = LayoutInflater.from(context);

        // The package name feeds the user agent that the media data source sends with its
        // requests.
        String application = context.getPackageName();
        String userAgent = Util.getUserAgent(context, application);

        // Shared by every player that playMedia creates. StoryUtils.buildMediaSource turns a story
        // path into a media source with it.
        sourceFactory = new DefaultDataSourceFactory(context, Util
                .getUserAgent(context, userAgent));
    }

    /**
     * Fetches the text story's JSON from path and stores its text, style and view count in the
     * table. If the holder still shows this position, it then applies the text and, when present,
     * the rotation, colour and size. A value of zero for any of those three leaves the view's
     * current setting.
     */
    private void loadJson(final int position, final RecyclerView.ViewHolder holder,
                          final TextView storyText, String path, final int style,
                          final int viewCount) {

        VolleyRequest request = new VolleyRequest();
        request.readText(mContext, path, new VolleyListener() {

            @Override
            public void onFetchComplete(JSONObject object) {
                try {
                    // The table is written before the position check, so the text is stored even
                    // when the holder has already moved to another card.
                    dbHelper.updateText(stories.get(position).id,
                            object.getString("text"), style, viewCount);
                    // A holder rebound to another card meanwhile keeps that card's text.
                    if (holder.getAdapterPosition() != position) {
                        return;
                    }
                    // A missing rotation, color or size key stops the styling steps that follow
                    // it. The text, already read by the call above, stays set.
                    try {
                        storyText.setText(object.getString("text"));

                        float rotation = (float) object.getDouble("rotation");
                        if (rotation != 0.0F) {
                            storyText.setRotation(rotation);
                        }

                        int color = object.getInt("color");
                        if (color != 0) {
                            storyText.setTextColor(color);
                        }

                        float size = (float) object.getDouble("size");
                        if (size != 0.0F) {
                            // The float overload of setTextSize takes the value in scaled pixels
                            // (sp).
                            storyText.setTextSize(size);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                } catch (IllegalArgumentException e) {
                    System.out.println("Negative encouneterd. Want to Continue");
                }

            }

            @Override
            public void onFetchStart() {}

            @Override
            public void onFetchFailure(String msg) {
                // A failure is only logged. The card keeps whatever it showed before.
                Log.d(TAG , "err: " + msg);
            }
        });
    }

    /**
     * Makes a new player for path, holds it as mPlayer, prepares it and starts it. On the first
     * READY state it records the length if the item has none, then attaches the player to the
     * card's control views. view must be the card's root, holding player_control_view and, for
     * video, also video_story.
     */
    private void playMedia(String path, final int type, View view,
                           final int position) {

        // A player still held (its card announced again, or a late reply) is released first.
        if (mPlayer != null) {
            mPlayer.release();
        }
        final SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(mContext);
        mPlayer = player;

        MediaSource source = StoryUtils.buildMediaSource(Uri.parse(path),
                sourceFactory);

        mPlayer.prepare(source);
        // Playback starts as soon as enough is buffered. pauseMedia and resumeMedia only toggle
        // this flag.
        mPlayer.setPlayWhenReady(true);
        mPlayer.addListener(new Player.EventListener() {

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    // A stored duration of 0 means the length is not yet known. Only then is the
                    // player's length written to the table.
                    if (stories.get(position).duration == 0) {
                        // getDuration can still be C.TIME_UNSET when the length is unknown, and
                        // that value would be stored as is. It reads this listener's own player.
                        long duration = player.getDuration();
                        dbHelper.updateDuration(stories.get(position).id, duration);
                    }
                }
            }
        });


        // video
        if (type == ContentDbHelper.TYPE_VIDEO) {
            // Only video has a PlayerView surface. Audio is driven through the control view alone.
            PlayerView simpleExoPlayerView = view.findViewById(R.id.video_story);
            simpleExoPlayerView.setPlayer(mPlayer);
            simpleExoPlayerView.showController();
        }

        // Both audio and video attach here. On an audio card this is the same view the holder
        // keeps as playerControl.
        PlayerControlView controlView = view.findViewById(R.id.player_control_view);
        controlView.setPlayer(mPlayer);
    }

    /**
     * Posts fb_id and cid to the story endpoint and uses the reply's data object to fill the card,
     * choosing the branch by the item's type. The bind path passes a holder and a null view (text
     * and image). cardAppeared passes a null holder and the card view (audio and video). So the
     * text and image branches rely on holder, and the audio and video branches rely on view.
     */
    private void readStory(final int position, final RecyclerView.ViewHolder holder, final View view) {

        final ContentDbHelper.Content content = stories.get(position);
        // An item without a server id cannot be requested, so the card stays as it was bound.
        if (content.dataId == null) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("fb_id", mUser.getUid());
        map.put("cid", content.dataId);

        VolleyRequest request = new VolleyRequest();
        request.postRequest(mContext, "story", map, new VolleyListener() {

            @Override
            public void onFetchStart() {}

            @Override
            public void onFetchComplete(JSONObject object) {

                try {
                    final JSONObject msg = object.getJSONObject("data");
                    // viewcount arrives as a string. A non-numeric value makes parseInt throw a
                    // NumberFormatException, which the IllegalArgumentException handler below
                    // catches.
                    final int viewCount = Integer.parseInt(msg.getString("viewcount"));
                    Log.d(TAG, "TYPE: " + content.type);
                    // The requested item's own type picks the branch. A holder rebound to another
                    // card meanwhile, or a card no longer on top, is left as it is.
                    if (holder != null ? holder.getAdapterPosition() != position
                            : position != mShownPosition) {
                        return;
                    }
                    switch (content.type) {

                        case ContentDbHelper.TYPE_TEXT: // text
                            // Text replies come only from the bind path, so holder is set and is a
                            // TextHolder. The style value must be a valid index into
                            // backgroundGradients.
                            TextHolder textHolder = (TextHolder) holder;
                            // Get the story background index
                            int style = Integer.parseInt(msg.getString("style"));

                            // Set the background color of the story
                            textHolder.storyText.setBackgroundResource(
                                    StoryUtils.backgroundGradients[style]);

                            // loadJson fetches the text body from the path the server returned,
                            // and caches it with style and viewCount.
                            loadJson(position, holder, textHolder.storyText, msg.getString("path"),
                                    style, viewCount);
                            break;

                        case ContentDbHelper.TYPE_IMAGE: // image

                            final ImageHolder imgHolder = (ImageHolder) holder;
                            // Loads the full image from the server path into storyImage, with the
                            // blurred cached thumbnail as its preview. The outer listener saves
                            // the loaded bitmap and stops the spinner.
                            Glide.with(imgHolder.storyImage).asBitmap()
                                    .load(msg.getString("path"))
                                    .apply(requestOptions)
                                    .thumbnail(Glide.with(imgHolder.storyImage)
                                            .asBitmap()
                                            .load(content.thumbnail)
                                            .apply(thumbnailOptions)
                                            .transition(BitmapTransitionOptions.withCrossFade())
                                            .listener(new RequestListener<Bitmap>() {

                                                @Override
                                                public boolean onLoadFailed(@Nullable GlideException e,
                                                                            Object model,
                                                                            Target<Bitmap> target,
                                                                            boolean isFirstResource) {
                                                    // Returning false leaves failure handling to Glide.
                                                    // The background simply stays unset.
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Bitmap resource,
                                                                               Object model,
                                                                               Target<Bitmap> target,
                                                                               DataSource dataSource,
                                                                               boolean isFirstResource) {

                                                    // The thumbnail bitmap is also copied into the
                                                    // background view. Returning false still lets Glide
                                                    // show it in storyImage until the full image
                                                    // arrives. A recycled bitmap is skipped because
                                                    // drawing it would throw.
                                                    if (resource != null && !resource.isRecycled()) {
                                                        imgHolder.background.setImageBitmap(resource);
                                                    }
                                                    return false;
                                                }
                                            }))
                                    .listener(new RequestListener<Bitmap>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e,
                                                                    Object model,
                                                                    Target<Bitmap> target,
                                                                    boolean isFirstResource) {

                                            // On failure only the spinner stops. No path is
                                            // recorded, so nothing is cached for this card.
                                            imgHolder.progressLoader.stopAnim();
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource,
                                                                       Object model,
                                                                       Target<Bitmap> target,
                                                                       DataSource dataSource,
                                                                       boolean isFirstResource) {

                                            // The bitmap is saved under "imageDir", and the
                                            // returned location is stored as the item's path with
                                            // the view count. That is the kind of local path
                                            // onBindViewHolder later passes to setImageURI.
                                            String loc = ContentUtils.saveToInternalStorage(mContext, resource, "imageDir");
                                            dbHelper.updatePath(content.id, loc, viewCount);
                                            imgHolder.progressLoader.stopAnim();
                                            return false;
                                        }
                                    })
                                    .into(imgHolder.storyImage);

                            // The spinner starts once the request is issued, and either outer
                            // listener callback stops it.
                            imgHolder.progressLoader.startAnim();
                            break;

                        // Audio reaches readStory only through cardAppeared, so view is the card
                        // root. Its story_background gets the style gradient before playback
                        // starts.
                        case ContentDbHelper.TYPE_AUDIO: // audio
                            // Get the story background index
                            style = Integer.parseInt(msg.getString("style"));

                            // Set the background color of the story
                            RelativeLayout background = view.findViewById(R.id.story_background);
                            background.setBackgroundResource(
                                    StoryUtils.backgroundGradients[style]);

                            playMedia(msg.getString("path"), ContentDbHelper.TYPE_AUDIO, view, position);
                            break;

                        case ContentDbHelper.TYPE_VIDEO: // video
                            // Video needs no styling; playMedia puts the player on the card's
                            // PlayerView.
                            playMedia(msg.getString("path"), ContentDbHelper.TYPE_VIDEO, view, position);
                            break;

                        default:
                            break;
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                } catch (IllegalArgumentException e) {
                    // A NumberFormatException from parsing viewcount or style arrives here,
                    // leaving the card unfilled.
                    System.out.println("Negative encouneterd. Want to Continue");
                }
            }

            @Override
            public void onFetchFailure(String msg) {
                // The failure is only logged. On an audio or video card nothing plays.
                Log.d(TAG, msg);
            }
        }, "https://stories.example/api/v1/story_read/index.php/");
    }

    /**
     * Called by the host when a card reaches the top. It records the position so that late replies
     * for other cards are dropped. For audio and video it plays the stored path, or asks the
     * server when there is none. Text and image cards were already filled at bind time. A position
     * at or past the end, as the host sends when the stack runs out (3 with three stories),
     * returns at once.
     */
    public void cardAppeared(View view, int position) {
        if (position >= stories.size()) {
            return;
        }
        mShownPosition = position;

        // audio or video
        if (stories.get(position).type == ContentDbHelper.TYPE_AUDIO ||
                stories.get(position).type == ContentDbHelper.TYPE_VIDEO) {

            // A null or empty path goes to the server. readStory then has no holder, so its reply
            // is checked against mShownPosition instead.
            if (stories.get(position).path == null ||
                    stories.get(position).path.length() == 0) {
                Log.d(TAG, "readStory");
                readStory(position, null, view);
            } else {
                Log.d(TAG, "playMedia");
                playMedia(stories.get(position).path, stories.get(position).type, view, position);
            }
        }
    }

    @Override
    public int getItemCount() { return stories == null ? 0 : stories.size(); }

    @Override
    public int getItemViewType(int position) { return stories.get(position).type; }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_eye_w);
        // Bind values to the views
        switch (stories.get(position).type) {

            case ContentDbHelper.TYPE_TEXT: // text

                TextHolder textHolder = (TextHolder) holder;

                // A text item without text fetches it. Otherwise the cached text and its
                // background index are applied directly.
                if (stories.get(position).text == null) {

                    readStory(position, holder, null);

                } else {

                    textHolder.storyText.setText(stories.get(position).text);
                    textHolder.storyText.setBackgroundResource(
                            StoryUtils.backgroundGradients[stories.get(position).background]);
                }

                drawable = mContext.getResources().getDrawable(R.drawable.ic_eye_w);
                textHolder.viewedText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                // The leading space separates the count from the icon drawn at its start.
                textHolder.viewedText.setText(" " + stories.get(position).viewed);
                break;

            case ContentDbHelper.TYPE_IMAGE: // image

                ImageHolder mHolder = (ImageHolder) holder;

                // Only a null path triggers a fetch here. An empty one is passed to setImageURI as
                // it is.
                if (stories.get(position).path == null) {

                    readStory(position, holder, null);

                } else {

                    mHolder.storyImage.setImageURI(Uri.parse(stories.get(position).path));
                    Glide.with(mHolder.background)
                            .asBitmap()
                            .load(stories.get(position).thumbnail)
                            .apply(thumbnailOptions)
                            .transition(BitmapTransitionOptions.withCrossFade())
                            .into(mHolder.background);

                }

                drawable = mContext.getResources().getDrawable(R.drawable.ic_eye_w);
                mHolder.viewedText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                mHolder.viewedText.setText(" " + stories.get(position).viewed);

                break;

            case ContentDbHelper.TYPE_AUDIO: // audio
                AudioHolder audioHolder = (AudioHolder) holder;
                audioHolder.background.setBackgroundResource(
                        StoryUtils.backgroundGradients[stories.get(position).background]);

                // Audio cards show a speaker icon beside the count, where the other kinds show an
                // eye.
                drawable = mContext.getResources().getDrawable(R.drawable.ic_speaker_w);
                audioHolder.viewedText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                audioHolder.viewedText.setText(" " + stories.get(position).viewed);
                break;

            case ContentDbHelper.TYPE_VIDEO: // video
                VideoHolder vHolder = (VideoHolder) holder;
                vHolder.playerView.showController();

                drawable = mContext.getResources().getDrawable(R.drawable.ic_eye_w);
                vHolder.viewedText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                vHolder.viewedText.setText(" " + stories.get(position).viewed);

                ContentDbHelper.Content content = stories.get(position);
                Log.d(TAG, String.valueOf(content.thumbnail));
                // Without a thumbnail the blurred background is skipped. The count is already set
                // above, so returning early loses nothing else.
                if (content.thumbnail == null) {
                    return;
                }
                Glide.with(vHolder.background)
                        .asBitmap()
                        .load(content.thumbnail)
                        .apply(thumbnailOptions)
                        .transition(BitmapTransitionOptions.withCrossFade())
                        .into(vHolder.background);

                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The view type is the item type from getItemViewType, and each of the four types has its
        // own layout and holder.
        switch (viewType) {

            case ContentDbHelper.TYPE_TEXT: // text
                View text = inflater.inflate(R.layout.story_profile_text, parent, false);
                return new TextHolder(text);

            case ContentDbHelper.TYPE_IMAGE: // image
                View image = inflater.inflate(R.layout.story_profile_image, parent, false);
                return new ImageHolder(image);

            case ContentDbHelper.TYPE_AUDIO: // audio
                View audio = inflater.inflate(R.layout.story_profile_audio, parent, false);
                return new AudioHolder(audio);

            case ContentDbHelper.TYPE_VIDEO: // video
                View video = inflater.inflate(R.layout.story_profile_video, parent, false);
                return new VideoHolder(video);

            default:
                return null;
        }
    }

    /**
     * Only clears playWhenReady. The player and its position stay, so resumeMedia continues from
     * the same point.
     */
    public void pauseMedia() {
        if (mPlayer != null) {
            if (mPlayer.getPlayWhenReady()) {
                mPlayer.setPlayWhenReady(false);
            }
        }
    }

    /**
     * Does nothing when no player is held, for example after stopMedia.
     */
    public void resumeMedia() {
        if (mPlayer != null) {
            if (!mPlayer.getPlayWhenReady()) {
                mPlayer.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Releases the player and clears the reference, so calling this more than once is harmless and
     * pause or resume become no-ops until playMedia runs again. A reply still pending for the card
     * shown starts no media.
     */
    public void stopMedia() {
        mShownPosition = RecyclerView.NO_POSITION;
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Views are looked up once per holder. storyText carries the background, the text and any
     * styling applied by loadJson.
     */
    static class TextHolder extends RecyclerView.ViewHolder {
        TextView storyText, viewedText;

        TextHolder(@NonNull View v) {
            super(v);

            storyText = v.findViewById(R.id.txt_story);
            viewedText = v.findViewById(R.id.txt_viewed);
        }
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        ImageView background, storyImage;
        CircleLoader progressLoader;
        TextView viewedText;

        ImageHolder(@NonNull View v) {
            super(v);

            background = v.findViewById(R.id.img_background);
            storyImage = v.findViewById(R.id.img_story);
            progressLoader = v.findViewById(R.id.circle_progress);
            viewedText = v.findViewById(R.id.txt_viewed);
        }
    }

    /**
     * The ripple is configured and started when the holder is created and runs for the holder's
     * life: 2500 ms per ripple, four rings.
     */
    static class AudioHolder extends RecyclerView.ViewHolder {
        ShapeRipple ripple;
        RelativeLayout background;
        PlayerControlView playerControl;
        TextView viewedText;

        AudioHolder(@NonNull View v) {
            super(v);

            ripple = v.findViewById(R.id.ripple_wave);
            viewedText = v.findViewById(R.id.txt_viewed);

            ripple.setRippleDuration(2500);
            ripple.setRippleCount(4);
            ripple.setRippleColor(0xb4ffffff);
            ripple.startRipple();


            background = v.findViewById(R.id.story_background);
            // This is the player_control_view that playMedia attaches the player to.
            playerControl = v.findViewById(R.id.player_control_view);
        }
    }

    /**
     * background shows the blurred thumbnail. playerView gets the player from playMedia when the
     * card comes on top.
     */
    static class VideoHolder extends RecyclerView.ViewHolder {
        PlayerView playerView;
        ImageView background;
        TextView viewedText;

        VideoHolder(@NonNull View v) {
            super(v);

            background = v.findViewById(R.id.img_background);
            playerView = v.findViewById(R.id.video_story);
            viewedText = v.findViewById(R.id.txt_viewed);
        }
    }
}
