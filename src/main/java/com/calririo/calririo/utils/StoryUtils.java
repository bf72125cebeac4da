package com.calririo.calririo.utils;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.calririo.calririo.R;

/**
 * The story styles and avatars, and the media source for playing a story.
 *
 * A story's style is an index into both backgrounds and backgroundGradients; the server stores it
 * ("cstyle"/"style"), so the order must not change. The two arrays line up index for index, and
 * the last entry is the default background.
 */
public class StoryUtils {

    /**
     * Colour resource ids, the main colour of each style.
     */
    public static int[] backgrounds = {
            R.color.story_color_0,
            R.color.story_color_1,
            R.color.story_color_2,
            R.color.story_color_3,
            R.color.story_color_4,
            R.color.story_color_5,
            R.color.story_color_6,
            R.color.story_color_7,
            R.color.story_color_8,
            R.color.story_color_9,
            R.color.story_color_10,
            R.color.story_color_11
    };

    /**
     * Drawable ids, the gradient of each style.
     */
    public static int[] backgroundGradients = {
            R.drawable.gradient_0,
            R.drawable.gradient_1,
            R.drawable.gradient_2,
            R.drawable.gradient_3,
            R.drawable.gradient_4,
            R.drawable.gradient_5,
            R.drawable.gradient_6,
            R.drawable.gradient_7,
            R.drawable.gradient_8,
            R.drawable.gradient_9,
            R.drawable.gradient_10,
            R.drawable.gradient_11
    };

    /**
     * Backgrounds of the like and dislike buttons in the "surprise" skin.
     */
    public static int[] backgroundThembutton = {
            R.drawable.theme_button_1
    };

    /**
     * Avatar drawables, four entries, so an index into this array must be 0 to 3.
     */
    public static int[] boysPic = {
            R.drawable.avatar_boy_1,
            R.drawable.avatar_boy_2,
            R.drawable.avatar_boy_3,
            R.drawable.avatar_boy_4
    };

    /**
     * Same length as boysPic, so one index in 0 to 3 fits both arrays.
     */
    public static int[] girlsPic = {
            R.drawable.avatar_girl_1,
            R.drawable.avatar_girl_2,
            R.drawable.avatar_girl_3,
            R.drawable.avatar_girl_4
    };

    /**
     * Builds a source for an audio or video story; uri is a server URL or a local file path.
     */
    public static MediaSource buildMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        // DefaultExtractorsFactory works out the container format from the data itself, so one
        // builder serves both audio and video. dataSourceFactory decides whether the bytes come
        // over the network or from a local file.
        return new ExtractorMediaSource.Factory(dataSourceFactory)
                .setExtractorsFactory(new DefaultExtractorsFactory())
                .createMediaSource(uri);
    }
}
