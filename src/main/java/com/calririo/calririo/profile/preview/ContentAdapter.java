package com.calririo.calririo.profile.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.utils.ContentUtils;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a list of saved stories to one of four row layouts chosen by each item's type, filling in
 * missing text or thumbnails from the server on bind.
 */
public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "ContentAdapter";

    private final LayoutInflater inflater;
    private Context mContext;
    private FirebaseUser mUser;
    private ArrayList<ContentDbHelper.Content> contents;
    private ContentClickListener contentClickListener;
    private ContentDbHelper dbHelper;
    private SimpleDateFormat dateIn;
    private SimpleDateFormat dateOut;

    // the content type of each item, to know what type of item we are looking for when
    // using recycler view callbacks like onBind, onCreate and onItemViewType
    abstract class ContentType {
        /**
         * These values must match the type stored on each content item, since getItemViewType
         * returns that field directly and both switches branch on it.
         */
        private static final int TEXT = 1;
        private static final int PHOTO = 2;
        private static final int AUDIO = 3;
        private static final int VIDEO = 4;
    }

    /**
     * Deals with interactions in the recyclerview
     */
    public interface ContentClickListener {
        void itemClicked(int pos);

        void menuClicked(int pos);

        void retryClicked(int pos);
    }

    /**
     * Constructs a content adapter for a recycler view
     *
     * @param context  The context used for inflating views and requests
     * @param contents The array list of contents
     */
    public ContentAdapter(Context context, ArrayList<ContentDbHelper.Content> contents) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        // Parses the stored creation time; it uses the default locale, while the output format is
        // fixed to US so month names stay English.
        dateIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateOut = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.US);
        this.contents = contents;

        // to send fb_id along with request to load story and audio/video thumbnails
        mUser = FirebaseAuth.getInstance().getCurrentUser();

        // to save retrieved media and texts when found online
        dbHelper = ContentDbHelper.getInstance(context);
    }

    /**
     * Fetches and sets the thumbnail for the given image view using a Volley JSON Request
     *
     * @param position Item position in model array list
     * @param holder model view holder
     */
    private void getThumbnail(final int position, final RecyclerView.ViewHolder holder) {
        // the item is kept, as the row may move or its holder show another item when the reply comes
        final ContentDbHelper.Content content = contents.get(position);
        // if the story is still being uploaded, we don't have sufficient data to retrieve
        // for even a thumbnail (like data id)
        if (contents.get(position).dataId == null) {
            return;
        }

        Map<String, String> postMap = new HashMap<>();
        postMap.put("fb_id", mUser.getUid());
        postMap.put("cid", contents.get(position).dataId);

        new VolleyRequest().postRequest(mContext, "Thumbnail", postMap, new VolleyListener() {
            @Override
            public void onFetchStart() {

            }

            @Override
            public void onFetchComplete(JSONObject response) {
                try {
                    ImageView view;

                    // The holder's own kind picks the image view; anything that is not a photo
                    // holder is a video holder.
                    if (holder instanceof PhotoViewHolder)
                        view = ((PhotoViewHolder) holder).contentImage;
                    else
                        view = ((VideoViewHolder) holder).contentImage;

                    // The response must hold a "data" object with "path" and "viewcount", or this
                    // step goes to the catch and nothing is drawn.
                    JSONObject result = response.getJSONObject("data");

                    final String viewCountText = result.getString("viewcount");

                    // loads thumbnail uri into image view
                    final ImageView finalView = view;
                    // The bitmap is taken through a plain target so it can be both shown and
                    // written to disk before the row is updated in the db.
                    Glide.with(view)
                            .asBitmap()
                            .load(result.getString("path"))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource,
                                                            @Nullable Transition<? super Bitmap> transition) {
                                    // only while the holder still shows this item
                                    if (shows(holder, content))
                                        finalView.setImageBitmap(resource);

                                    // saves the bitmap to internal storage
                                    String fileUri = ContentUtils.saveToInternalStorage(
                                            mContext, resource, "thumbDir");

                                    // records the saved thumbnail and view count in the db
                                    dbHelper.updateThumbnail(content.dataId,
                                            fileUri, Integer.parseInt(viewCountText));
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFetchFailure(String msg) {
            }
        }, "https://stories.example/api/v1/story_read/index.php/");
    }

    /**
     * Loads a json file from the server and reads it as a text from {@code path}
     *
     * @param path json file path to load from
     */
    private void loadJson(final ContentDbHelper.Content content, final RecyclerView.ViewHolder holder,
                          final TextView out, String path, final int style, final int viewCount) {
        // reads json and prints it to text view
        VolleyRequest request = new VolleyRequest();
        // The fetched text is written into the text view it was given only while its holder still
        // shows this item.
        request.readText(mContext, path, new VolleyListener() {
            @Override
            public void onFetchStart() {

            }

            @Override
            public void onFetchComplete(JSONObject response) {
                try {
                    if (shows(holder, content))
                        out.setText(response.getString("text"));

                    // on complete download, save the text, style and view count in the db
                    dbHelper.updateText(content.id,
                            response.getString("text"), style, viewCount);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFetchFailure(String msg) {
                Log.d(TAG, "err: " + msg);
            }
        });
    }


    /**
     * Fetches and sets the text preview for the given text view using a Volley JSON Request
     *
     * @param position Item position in model array list
     * @param holder model view holder
     */
    private void readStory(final int position, final RecyclerView.ViewHolder holder) {
        // Text items are only fetched when their stored text is null, so a story that was saved
        // once is never requested again.
        final ContentDbHelper.Content content = contents.get(position);

        // if the story is still being uploaded, we don't have sufficient data to retrieve
        // for even a preview (like data id)
        if (content.dataId == null) {
            return;
        }

        Map<String, String> postMap = new HashMap<>();
        postMap.put("fb_id", mUser.getUid());
        postMap.put("cid", content.dataId);

        new VolleyRequest().postRequest(mContext, "story", postMap, new VolleyListener() {
            @Override
            public void onFetchStart() {

            }

            @Override
            public void onFetchComplete(JSONObject response) {
                try {
                    JSONObject result = response.getJSONObject("data");

                    // load text in view
                    loadJson(content, holder, ((TextViewHolder) holder).storyText,
                            result.getString("path"),
                            Integer.parseInt(result.getString("style")),
                            Integer.parseInt(result.getString("viewcount")));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFetchFailure(String msg) {
            }
        }, "https://stories.example/api/v1/story_read/index.php/");
    }

    /**
     * Whether the holder still shows this item: a server reply may come after its row moved or the
     * holder was rebound to another row.
     */
    private boolean shows(RecyclerView.ViewHolder holder, ContentDbHelper.Content content) {
        int now = holder.getAdapterPosition();
        return now != RecyclerView.NO_POSITION && contents.get(now) == content;
    }

    /**
     * Gets the total item count.
     *
     * @return The number of content items in the recycler view adapter.
     */
    @Override
    public int getItemCount() {
        return contents.size();
    }

    /**
     * Tells the adapter what type of view to use at the given position.
     *
     * @param position Position relative to all items in model array list
     * @return The number representing the content type of given position.
     */
    @Override
    public int getItemViewType(int position) {
        // Each item's stored type is used as the view type, so it must be one of the ContentType
        // values or onCreateViewHolder gets no holder to return.
        return contents.get(position).type;
    }

    /**
     * Binds the given ViewHolder to the data at the specified position.
     *
     * @param position  Position relative to all items in model array list
     * @param holder    View holder to use
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ContentDbHelper.Content content = contents.get(position);

        switch (getItemViewType(position)) {
            case ContentType.TEXT:
                TextViewHolder tHolder = (TextViewHolder) holder;
                String text = content.text;

                // Line breaks are turned into spaces so the preview stays on one line; a null text
                // starts a fetch, and the row shows empty until the fetch fills it.
                if (text != null)
                    text = text.replace("\n", " ");
                else
                    readStory(position, holder);
                // check if story has completely downloaded and if not display try
                // again button
                if (content.dataId == null && !content.isLoading) {
                    tHolder.retryButton.setVisibility(View.VISIBLE);
                    tHolder.itemView.findViewById(R.id.txt_retry).setVisibility(View.VISIBLE);
                } else {
                    tHolder.retryButton.setVisibility(View.GONE);
                    tHolder.itemView.findViewById(R.id.txt_retry).setVisibility(View.GONE);
                }

                tHolder.storyText.setText(text);
                tHolder.viewedText.setText(String.valueOf(content.viewed));
                break;
            case ContentType.PHOTO:
                PhotoViewHolder pHolder = (PhotoViewHolder) holder;

                if (content.thumbnail == null)
                    getThumbnail(position, holder);
                else
                    pHolder.contentImage.setImageURI(Uri.parse(content.thumbnail));

                // check if story has completely downloaded and if not display try again button
                if (content.dataId == null && !content.isLoading) {
                    pHolder.retryButton.setVisibility(View.VISIBLE);
                    pHolder.itemView.findViewById(R.id.txt_retry).setVisibility(View.VISIBLE);
                } else {
                    pHolder.retryButton.setVisibility(View.GONE);
                    pHolder.itemView.findViewById(R.id.txt_retry).setVisibility(View.GONE);
                }

                pHolder.viewedText.setText(String.valueOf(content.viewed));
                break;
            case ContentType.AUDIO:
                AudioViewHolder aHolder = (AudioViewHolder) holder;
                String date = "";
                try {
                    // If the date cannot be parsed, the row shows an empty date rather than
                    // failing.
                    date = dateOut.format(dateIn.parse(content.createdAt));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // check if story has completely downloaded and if not display try
                // again button
                if (content.dataId == null && !content.isLoading) {
                    aHolder.retryButton.setVisibility(View.VISIBLE);
                    aHolder.itemView.findViewById(R.id.txt_retry).setVisibility(View.VISIBLE);
                } else {
                    aHolder.retryButton.setVisibility(View.GONE);
                    aHolder.itemView.findViewById(R.id.txt_retry).setVisibility(View.GONE);
                }

                aHolder.dateText.setText(date);

                // displays duration in mm:ss
                long seconds = (content.duration / 1000) % 60;
                long minutes = (((content.duration / 1000) - seconds) / 60) % 60;
                String time = String.format("%02d:%02d", minutes, seconds);
                aHolder.durationText.setText(String.format("%s • %s", content.viewed, time));
                break;
            case ContentType.VIDEO:
                VideoViewHolder vHolder = (VideoViewHolder) holder;

                if (content.thumbnail == null)
                    getThumbnail(position, holder);
                else
                    vHolder.contentImage.setImageURI(Uri.parse(content.thumbnail));

                // check if story has completely downloaded and if not display try
                // again button
                if (content.dataId == null && !content.isLoading) {
                    vHolder.retryButton.setVisibility(View.VISIBLE);
                    vHolder.itemView.findViewById(R.id.txt_retry).setVisibility(View.VISIBLE);
                    vHolder.playLogo.setVisibility(View.GONE);
                } else {
                    // The play icon shows only when retry does not; a recycled holder hides the
                    // retry it may have shown before.
                    vHolder.retryButton.setVisibility(View.GONE);
                    vHolder.itemView.findViewById(R.id.txt_retry).setVisibility(View.GONE);
                    vHolder.playLogo.setVisibility(View.VISIBLE);
                }
                // displays duration in mm:ss
                seconds = (content.duration / 1000) % 60;
                minutes = (((content.duration / 1000) - seconds) / 60) % 60;
                time = String.format("%02d:%02d", minutes, seconds);
                vHolder.viewedText.setText(String.format("%s • %s",
                        content.viewed, time));
                break;
        }
    }

    /**
     * Returns a new view holder instance based on the content type
     *
     * @param parent ViewGroup of the view holder created
     * @param viewType Type of view for the new holder
     * @return Newly created view holder
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case ContentType.TEXT:
                return new TextViewHolder(inflater.inflate(
                        R.layout.list_item_text, parent, false));
            case ContentType.PHOTO:
                return new PhotoViewHolder(inflater.inflate(
                        R.layout.grid_item_media_content, parent, false));
            case ContentType.AUDIO:
                return new AudioViewHolder(inflater.inflate(
                        R.layout.list_item_audio, parent, false));
            case ContentType.VIDEO:
                return new VideoViewHolder(inflater.inflate(
                        R.layout.grid_item_media_content, parent, false));
        }
        // This is reached only for an unknown view type; returning null from this method breaks
        // the RecyclerView contract.
        return null;
    }

    /**
     * Sets listener on recycler view
     * @param contentClickListener Click listener for recycler view
     */
    public void setContentClickListener(ContentClickListener contentClickListener) {
        this.contentClickListener = contentClickListener;
    }

    /**
     * View holder for story profile text
     */
    class TextViewHolder extends RecyclerView.ViewHolder {
        TextView viewedText;
        TextView storyText;
        ImageButton menuButton;
        ImageButton retryButton;
        /**
         * Menu and retry are matched by view id and every other click counts as an item click. The
         * listener must be set before use, and the position may be NO_POSITION while the layout is
         * pending.
         */
        View.OnClickListener clickListener = view -> {
            if (view.getId() == menuButton.getId()) {
                contentClickListener.menuClicked(getAdapterPosition());
            } else if (view.getId() == retryButton.getId()) {
                contentClickListener.retryClicked(getAdapterPosition());
            } else {
                contentClickListener.itemClicked(getAdapterPosition());
            }
        };
        TextViewHolder(@NonNull View itemView) {
            super(itemView);
            storyText = itemView.findViewById(R.id.txt_story);
            viewedText = itemView.findViewById(R.id.txt_viewed);
            menuButton = itemView.findViewById(R.id.img_btn_menu);
            retryButton = itemView.findViewById(R.id.img_btn_retry);

            // route clicks to the content click listener
            menuButton.setOnClickListener(clickListener);
            itemView.setOnClickListener(clickListener);
            retryButton.setOnClickListener(clickListener);
        }
    }

    /**
     * View holder for short photo content
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder {
        TextView viewedText;
        ImageView contentImage;
        ImageButton menuButton;
        ImageButton retryButton;
        View.OnClickListener clickListener = view -> {
            if (view.getId() == menuButton.getId()) {
                contentClickListener.menuClicked(getAdapterPosition());
            } else if (view.getId() == retryButton.getId()) {
                contentClickListener.retryClicked(getAdapterPosition());
            } else {
                contentClickListener.itemClicked(getAdapterPosition());
            }
        };
        PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            viewedText = itemView.findViewById(R.id.txt_viewed);
            contentImage = itemView.findViewById(R.id.img_content);
            menuButton = itemView.findViewById(R.id.img_btn_menu);
            retryButton = itemView.findViewById(R.id.img_btn_retry);

            // route clicks to the content click listener
            menuButton.setOnClickListener(clickListener);
            retryButton.setOnClickListener(clickListener);
            itemView.setOnClickListener(clickListener);
        }
    }

    /**
     * View holder for audio content
     */
    class AudioViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView durationText;
        ImageButton menuButton;
        ImageButton retryButton;
        View.OnClickListener clickListener = view -> {
            if (view.getId() == menuButton.getId()) {
                contentClickListener.menuClicked(getAdapterPosition());
            } else if (view.getId() == retryButton.getId()) {
                contentClickListener.retryClicked(getAdapterPosition());
            } else {
                contentClickListener.itemClicked(getAdapterPosition());
            }
        };

        AudioViewHolder(@NonNull View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.txt_date);
            durationText = itemView.findViewById(R.id.txt_duration);
            menuButton = itemView.findViewById(R.id.img_btn_menu);
            retryButton = itemView.findViewById(R.id.img_btn_retry);

            // route clicks to the content click listener
            menuButton.setOnClickListener(clickListener);
            itemView.setOnClickListener(clickListener);
            retryButton.setOnClickListener(clickListener);
        }
    }

    /**
     * View holder for short video content
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView viewedText;
        ImageView contentImage;
        ImageView playLogo;
        ImageButton menuButton;
        ImageButton retryButton;
        View.OnClickListener clickListener = view -> {
            if (view.getId() == menuButton.getId()) {
                contentClickListener.menuClicked(getAdapterPosition());
            } else if (view.getId() == retryButton.getId()) {
                contentClickListener.retryClicked(getAdapterPosition());
            } else {
                contentClickListener.itemClicked(getAdapterPosition());
            }
        };
        VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            viewedText = itemView.findViewById(R.id.txt_viewed);
            contentImage = itemView.findViewById(R.id.img_content);
            playLogo = itemView.findViewById(R.id.img_play_logo);
            menuButton = itemView.findViewById(R.id.img_btn_menu);
            retryButton = itemView.findViewById(R.id.img_btn_retry);

            // route clicks to the content click listener
            menuButton.setOnClickListener(clickListener);
            itemView.setOnClickListener(clickListener);
            retryButton.setOnClickListener(clickListener);
        }
    }
}
