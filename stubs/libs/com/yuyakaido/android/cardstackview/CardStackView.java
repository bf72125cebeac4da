// Stand-in for com.yuyakaido.android:card-stack-view 2.2-2.3.2 (CardStackView), which no registry
// here serves: a small working replacement. A RecyclerView whose CardStackLayoutManager stacks the
// cards; dragging the top card scrolls the list, and a fling or a far enough drag swipes it.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class CardStackView extends RecyclerView {

    // A whole new data set (notifyDataSetChanged) starts again from its first card.
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            ((CardStackLayoutManager) getLayoutManager()).setTopPosition(0);
        }
    };

    public CardStackView(Context context) {
        this(context, null);
    }

    public CardStackView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // A fling does not scroll on: it ends the drag, and counts as a swipe if it goes the way
        // the card was dragged.
        setOnFlingListener(new OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                CardStackLayoutManager manager = (CardStackLayoutManager) getLayoutManager();
                manager.onFling(velocityX, velocityY);
                stopScroll();
                return true;
            }
        });
    }

    @Override
    public void setLayoutManager(@Nullable LayoutManager layout) {
        if (layout instanceof CardStackLayoutManager) {
            super.setLayoutManager(layout);
        } else {
            throw new IllegalArgumentException("CardStackView must be set CardStackLayoutManager.");
        }
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(observer);
        }
        // This stub leaves the layout manager as it is, unlike the library, which sets a
        // CardStackLayoutManager of its own when none is set.
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
    }

    /** Swipes the top card away as the layout manager's SwipeAnimationSetting says. */
    public void swipe() {
        if (getLayoutManager() != null) {
            ((CardStackLayoutManager) getLayoutManager()).swipe();
        }
    }

    /** Brings the last swiped card back on top. */
    public void rewind() {
        if (getLayoutManager() != null) {
            ((CardStackLayoutManager) getLayoutManager()).rewind();
        }
    }
}
