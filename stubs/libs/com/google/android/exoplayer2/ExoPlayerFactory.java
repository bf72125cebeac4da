// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.ExoPlayerFactory, which the served
// ExoPlayer 2.14.2 no longer has: a small working replacement that hands on to
// SimpleExoPlayer.Builder with its defaults (as the 2.9 factory used its defaults).
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }
}
