/*
 * Binds a list of match stories to RecyclerView pages in four kinds, text (1), image (2), audio
 * (3) and video (4), each with its own holder and layout. Every bind posts a request keyed by the
 * user and story id, and the response fills the holder: text fetches its body from a second URL,
 * images load through Glide with a blurred thumbnail, and audio and video store a media path on
 * the shared Story for later playback. Text and image results are written to a per-match JSON file
 * in the cache directory, which the failure branch reads back to show content offline. One player
 * field serves all pages: playStory replaces it for each audio or video story, pausePlayback
 * pauses whichever is current, and releasePlayer frees it and leaves the field null.
 */
package com.calririo.calririo.match.story;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.calririo.calririo.R;
import com.calririo.calririo.swipe.CircleLoader;
import com.calririo.calririo.swipe.Story;
import com.calririo.calririo.utils.BlurTransformation;
import com.calririo.calririo.utils.ContentUtils;
import com.calririo.calririo.utils.StoryUtils;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchStoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "MatchStoryAdapter";

    /**
     * Held by reference, not copied; the bind callbacks write each audio or video story's path
     * into it, and playStory later reads that path back from here.
     */
    private ArrayList<Story> stories;
    private Context mContext;
    /**
     * Sent as fb_id with every story request.
     */
    private String uid;
    private LayoutInflater inflater;

    /**
     * Names the cache subdirectory under matches/ that holds this match's story files.
     */
    private String matchUid;

    /**
     * For full-size images: a 15-second timeout and Glide's automatic disk caching.
     */
    private final RequestOptions requestOptions;
    /**
     * For thumbnails and backgrounds: the same timeout, with the bitmap blurred by
     * BlurTransformation.
     */
    private final RequestOptions thumbnailOptions;

    /**
     * Replaced by playStory for each audio or video story and nulled by releasePlayer, which is
     * why pausePlayback and releasePlayer check it for null first.
     */
    private SimpleExoPlayer mPlayer;
    /**
     * Built once and reused to wrap each story's media URI in playStory.
     */
    private final DefaultDataSourceFactory sourceFactory;


    public MatchStoryAdapter(Context mContext, ArrayList<Story> stories, String uid, String matchUid) {
        this.mContext = mContext;
        this.stories = stories;
        this.uid = uid;
        this.inflater = LayoutInflater.from(this.mContext);
        this.matchUid = matchUid;

        this.requestOptions = new RequestOptions().timeout(15000).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        this.thumbnailOptions = new RequestOptions().timeout(15000).transform(new BlurTransformation());

        // Created up front so pausePlayback and releasePlayer have a player before any story has
        // played; playStory discards it for a fresh one.
        mPlayer = ExoPlayerFactory.newSimpleInstance(mContext);
        String userAgent = Util.getUserAgent(mContext, mContext.getPackageName());
        sourceFactory = new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, userAgent));
    }

    /**
     * Glide URL whose cache key drops everything from the last '?', so x/a.jpg?sig=1 and
     * x/a.jpg?sig=2 both key as x/a.jpg and share one cache entry.
     */
    public class GlideUrlCustomCacheKey extends GlideUrl {

        public GlideUrlCustomCacheKey(String url) {
            super(url);
        }

        @Override
        public String getCacheKey() {
            String cache_key=toStringUrl();
            // A URL without '?' keeps its full string as the key.
            if(cache_key.contains("?")) {
                cache_key=cache_key.substring(0,cache_key.lastIndexOf("?"));
            }
            return cache_key;
        }
    }

    /**
     * This fetches the text body at `path`, shows its "text" field, and saves the object plus the
     * style to `file`. The offline branch of onBindViewHolder reads both fields back. On failure
     * the view is left unchanged, and so is a view whose holder was rebound to another position
     * meanwhile.
     */
    private void loadJson(final RecyclerView.ViewHolder holder, final int position, final TextView textView, String path, final int style, final File file) {
        new VolleyRequest().readText(mContext, path, new VolleyListener() {
            @Override
            public void onFetchStart() {
            }

            @Override
            public void onFetchComplete(JSONObject object) {
                try {
                    if (holder.getAdapterPosition() == position)
                        textView.setText(object.getString("text"));

                    // Reached even when the holder was rebound, so the file is still written for
                    // this story.
                    object.put("style", style);
                    ContentUtils.saveStringToFile(file, object.toString());
                } catch (JSONException e) {
                    // A missing text field throws before put, so nothing is saved for that story.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFetchFailure(String msg) {
            }
        });
    }

    /**
     * Only pauses; the player stays prepared and can resume, unlike after releasePlayer.
     */
    void pausePlayback() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Only types 3 and 4 play, each on a new player after the previous one is released. The
     * holder must be the one created for that type, because it is cast without a check. The path
     * is filled in by the bind-time fetch, so a story whose response has not arrived has no path
     * yet.
     */
    void playStory(int position, RecyclerView.ViewHolder holder) {
        if (stories.get(position).type == 3 || stories.get(position).type == 4) {
            // Releasing first keeps at most one player alive; the new one is created even when the
            // path is missing, so mPlayer is non-null after any type 3 or 4 call.
            releasePlayer();
            mPlayer = ExoPlayerFactory.newSimpleInstance(mContext);
            if (stories.get(position).path == null) {
                return;
            }

            // The factory and user agent are shared across stories; only the URI changes.
            MediaSource mediaSource = StoryUtils.buildMediaSource(Uri.parse(stories.get(position).path), sourceFactory);
            mPlayer.prepare(mediaSource);
            mPlayer.setPlayWhenReady(true);

            if (stories.get(position).type == 4) {
                VideoHolder videoHolder = (VideoHolder) holder;
                // Only the video control view is null-checked; the audio branch below uses its own
                // control view directly.
                if (videoHolder.playerControl != null) {
                    videoHolder.playerControl.setPlayer(mPlayer);
                }

                videoHolder.videoView.setPlayer(mPlayer);

            } else {
                AudioHolder audioHolder = (AudioHolder) holder;
                audioHolder.playerControl.setPlayer(mPlayer);
            }

        }
    }

    /**
     * Nulling the field turns later pause and release calls into no-ops until playStory creates a
     * new player.
     */
    void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The story type doubles as the view type, so onCreateViewHolder's cases 1 to 4 create the
        // holder class that the bind callbacks cast to.
        return stories.get(position).type;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        // One cache file per story, for example cacheDir/matches/m1/42.json for match m1 and story
        // id 42; written on success for text and image stories and read back on failure.
        final File file = new File(mContext.getCacheDir(), "matches/" + matchUid + "/" + stories.get(position).id + ".json");

        // fb_id carries the viewing user, cid the story id.
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", uid);
        params.put("cid", stories.get(position).id);

        // The response arrives asynchronously and fills the holder and position captured at bind
        // time, unless the holder has been recycled for another position meanwhile.
        new VolleyRequest().postRequest(mContext, "story", params, new VolleyListener() {
            @Override
            public void onFetchStart() {

            }

            @Override
            public void onFetchComplete(JSONObject response) {
                // Drops the response if the holder now shows another position or was removed, so a
                // late reply never fills the wrong page.
                if (viewHolder.getAdapterPosition() != position) return;
                try {
                    JSONObject dataObj = response.getJSONObject("data");

                    switch (stories.get(position).type) {
                        case 1:

                            // The style arrives as a string and is parsed to an index into
                            // backgroundGradients; a non-number or out-of-range value lands in the
                            // catch below and leaves the page unstyled.
                            int style = Integer.parseInt(dataObj.getString("style"));

                            TextHolder textHolder = (TextHolder) viewHolder;
                            textHolder.background.setBackgroundResource(StoryUtils.backgroundGradients[style]);
                            // The text itself lives at the returned path; loadJson fetches it,
                            // shows it and caches it with this style.
                            loadJson(textHolder, position, textHolder.text, dataObj.getString("path"), style, file);
                            break;

                        case 2:
                            final ImageHolder imageHolder = (ImageHolder) viewHolder;
                            // Started before the load, whose listener may stop it at once when
                            // the image is already in memory.
                            imageHolder.progress.startAnim();

                            // The blurred thumbnail shows in storyImage first and, through its
                            // listener, also fills the background; the full image replaces it in
                            // storyImage when ready.
                            Glide.with(imageHolder.storyImage).asBitmap()
                                    .load(dataObj.getString("path"))
                                    .apply(requestOptions)
                                    .thumbnail(
                                            Glide.with(imageHolder.storyImage).asBitmap()
                                                    .load(dataObj.getString("thumbnail"))
                                                    .apply(thumbnailOptions)
                                                    .transition(BitmapTransitionOptions.withCrossFade())
                                                    .listener(new RequestListener<Bitmap>() {
                                                        @Override
                                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                            return false;
                                                        }

                                                        @Override
                                                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                            imageHolder.background.setImageBitmap(resource);
                                                            return false;
                                                        }
                                                    })
                                    )
                                    .listener(new RequestListener<Bitmap>() {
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
                                    .into(imageHolder.storyImage);


                            // Only the full image path is cached, not the thumbnail URL; the
                            // offline branch reuses this one URL for both.
                            JSONObject saveObj = new JSONObject();
                            saveObj.put("path", dataObj.getString("path"));
                            ContentUtils.saveStringToFile(file, saveObj.toString());

                            break;

                        case 3:
                            int audioStyle = Integer.parseInt(dataObj.getString("style"));

                            AudioHolder audioHolder = (AudioHolder) viewHolder;
                            audioHolder.background.setBackgroundResource(StoryUtils.backgroundGradients[audioStyle]);

                            // Restarted on each bind; the holder also starts it when created.
                            audioHolder.rippleWave.startRipple();

                            // Stored on the shared story because playStory reads the path only
                            // from the list.
                            stories.get(position).path = dataObj.getString("path");

                            // Only the story at position 0 plays as soon as its response arrives;
                            // other positions keep the path for a later playStory call.
                            if (position == 0) {
                                playStory(position, viewHolder);
                            }
                            break;

                        case 4:
                            VideoHolder videoHolder = (VideoHolder) viewHolder;
                            Glide.with(videoHolder.background)
                                    .load(dataObj.getString("thumbnail"))
                                    .apply(thumbnailOptions)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(videoHolder.background);

                            // No autoplay for video here; the path waits for a playStory call.
                            stories.get(position).path = dataObj.getString("path");

                            break;
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing key or a bad style number, is only logged and
                    // the page stays as it was bound.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFetchFailure(String msg) {
                // Same staleness check as on success before the holder is touched.
                if (viewHolder.getAdapterPosition() != position) return;
                try {
                    // Without a cached file, and always for audio and video stories since nothing
                    // here writes one for them, the page is left unfilled.
                    if (file.exists()) {
                        Log.d(TAG, file.getAbsolutePath());
                        JSONObject jsonObject;
                        switch (stories.get(position).type) {
                            case 1:
                                TextHolder textHolder = (TextHolder) viewHolder;
                                String jsonString = ContentUtils.readFile(file);

                                try {
                                    jsonObject = new JSONObject(jsonString);

                                    // Restores the gradient from the style that loadJson saved
                                    // alongside the text.
                                    textHolder.background.setBackgroundResource(StoryUtils.backgroundGradients[jsonObject.getInt("style")]);
                                    textHolder.text.setText(jsonObject.getString("text"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;

                            case 2:
                                // Unlike the online branch, the spinner is not started here.
                                final ImageHolder imageHolder = (ImageHolder) viewHolder;
                                String imageString = ContentUtils.readFile(file);

                                try {
                                    jsonObject = new JSONObject(imageString);

                                    // The saved path serves as both full image and, blurred, as
                                    // thumbnail, since no thumbnail URL was cached.
                                    Glide.with(imageHolder.storyImage).asBitmap()
                                            .load(jsonObject.getString("path"))
                                            .transition(BitmapTransitionOptions.withCrossFade())
                                            .apply(requestOptions)
                                            .thumbnail(
                                                    Glide.with(imageHolder.storyImage).asBitmap()
                                                            .load(jsonObject.getString("path"))
                                                            .apply(thumbnailOptions)
                                                            .transition(BitmapTransitionOptions.withCrossFade())
                                            )
                                            .listener(new RequestListener<Bitmap>() {
                                                @Override
                                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                    // A failed load deletes the cache file, so the next
                                                    // offline bind finds no file and does not retry the
                                                    // same path.
                                                    file.delete();
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                    return false;
                                                }
                                            })
                                            .into(imageHolder.storyImage);


                                    // The background gets the same image blurred, matching the
                                    // blurred background of the online branch.
                                    Glide.with(imageHolder.background).asBitmap()
                                            .load(jsonObject.getString("path"))
                                            .apply(thumbnailOptions)
                                            .transition(BitmapTransitionOptions.withCrossFade())
                                            .into(imageHolder.background);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "https://app.example/api/v1/story_read/index.php/");
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (type) {
            case 1:
                viewHolder = new TextHolder(inflater.inflate(R.layout.story_match_text, viewGroup, false));
                break;

            case 2:
                viewHolder = new ImageHolder(inflater.inflate(R.layout.story_match_image, viewGroup, false));
                break;

            case 3:
                viewHolder = new AudioHolder(inflater.inflate(R.layout.story_match_audio, viewGroup, false));
                break;

            case 4:
                viewHolder = new VideoHolder(inflater.inflate(R.layout.story_match_video, viewGroup, false));
                break;
        }
        return viewHolder;
    }

    /**
     * Views for a text story: the text and the layout whose background takes the style gradient.
     */
    static class TextHolder extends RecyclerView.ViewHolder {
        TextView text;
        ConstraintLayout background;

        TextHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.txt_story);
            background = itemView.findViewById(R.id.story_background);
        }
    }

    /**
     * storyImage shows the image, background a blurred copy, and progress spins while the online
     * load runs.
     */
    static class ImageHolder extends RecyclerView.ViewHolder {
        ImageView storyImage, background;
        CircleLoader progress;

        ImageHolder(@NonNull View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.img_background);
            storyImage = itemView.findViewById(R.id.img_story);
            progress = itemView.findViewById(R.id.circle_progress);
        }
    }

    static class AudioHolder extends RecyclerView.ViewHolder {
        ShapeRipple rippleWave;
        RelativeLayout background;
        PlayerControlView playerControl;

        AudioHolder(@NonNull View itemView) {
            super(itemView);
            rippleWave = itemView.findViewById(R.id.ripple_wave);

            // Four white ripples at partial alpha on a 2500 ms cycle, started at creation so the
            // page animates before any response arrives.
            rippleWave.setRippleDuration(2500);
            rippleWave.setRippleCount(4);
            rippleWave.setRippleColor(0xB4FFFFFF);
            rippleWave.startRipple();

            background = itemView.findViewById(R.id.story_background);
            playerControl = itemView.findViewById(R.id.player_control_view);
        }
    }

    /**
     * videoView renders the shared player once playStory attaches it; background shows the blurred
     * thumbnail.
     */
    static class VideoHolder extends RecyclerView.ViewHolder {
        ImageView background;
        PlayerView videoView;
        PlayerControlView playerControl;

        VideoHolder(@NonNull View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.img_background);
            videoView = itemView.findViewById(R.id.video_story);
            playerControl = itemView.findViewById(R.id.player_control_view);
        }
    }
}
