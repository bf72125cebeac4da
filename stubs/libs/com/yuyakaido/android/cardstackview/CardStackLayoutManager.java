// Stand-in for com.yuyakaido.android:card-stack-view 2.2-2.3.2 (CardStackLayoutManager), which no
// registry here serves: a small working replacement. It lays the top visibleCount cards on top of
// each other, moves the top card with the drag (RecyclerView scrolling), and animates swipes,
// cancels and rewinds with a ValueAnimator, telling the CardStackListener as the library does.
package com.yuyakaido.android.cardstackview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.List;

public class CardStackLayoutManager extends RecyclerView.LayoutManager {

    // The library's defaults for what the app does not set.
    private static final float SWIPE_THRESHOLD = 0.3f;
    /**
     * Fixed here, unlike the library, where setSwipeThreshold, setScaleInterval and
     * setTranslationInterval let the app change these.
     */
    private static final float SCALE_INTERVAL = 0.95f;
    private static final float TRANSLATION_INTERVAL_DP = 8f;
    private static final int REWIND_DURATION = 200;

    private final Context context;
    private final CardStackListener listener;

    private StackFrom stackFrom = StackFrom.None;
    private int visibleCount = 3;
    private float maxDegree = 20f;
    private List<Direction> directions = Direction.HORIZONTAL;
    private boolean canScrollHorizontal = true;
    private boolean canScrollVertical = true;
    private SwipeAnimationSetting swipeAnimationSetting = new SwipeAnimationSetting.Builder().build();

    private int topPosition = 0;
    // Whether the listener was told of the card now on top (onCardAppeared, once a card).
    private boolean topAppeared = false;
    // While a swiped card flies off: the position that comes on top when it lands.
    private int landingPosition = RecyclerView.NO_POSITION;
    // Offset of the top card from its place.
    private float dx = 0f;
    private float dy = 0f;
    private boolean dragging = false;
    private boolean flungAlong = false;
    // Set while a card flies off, comes back or rewinds; no other move starts meanwhile.
    private ValueAnimator animator;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (topPosition > getItemCount()) {
            topPosition = getItemCount();
        }
        // The lowest card first, so the top card is the last child and is drawn above the others.
        int end = Math.min(topPosition + visibleCount, getItemCount());
        for (int i = end - 1; i >= topPosition; i--) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            layoutDecoratedWithMargins(child, getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        }
        updateCards();
        if (animator == null) {
            announceTop();
        }
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        // The top card removed: the next one takes its place, still (a flying card stops moving).
        if (positionStart <= topPosition && topPosition < positionStart + itemCount) {
            topAppeared = false;
            if (animator != null) {
                animator.removeAllUpdateListeners();
                dx = 0f;
                dy = 0f;
            }
        }
        // Cards removed below the top one keep the same card on top.
        topPosition = shifted(topPosition, positionStart, itemCount);
        landingPosition = shifted(landingPosition, positionStart, itemCount);
    }

    private static int shifted(int position, int positionStart, int itemCount) {
        return positionStart < position ? position - Math.min(itemCount, position - positionStart) : position;
    }

    @Override
    public boolean canScrollHorizontally() {
        return canScrollHorizontal && animator == null && topPosition < getItemCount();
    }

    @Override
    public boolean canScrollVertically() {
        return canScrollVertical && animator == null && topPosition < getItemCount();
    }

    @Override
    public int scrollHorizontallyBy(int distance, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (animator != null || topPosition >= getItemCount()) {
            return 0;
        }
        dx -= distance;
        onDragged();
        return distance;
    }

    @Override
    public int scrollVerticallyBy(int distance, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (animator != null || topPosition >= getItemCount()) {
            return 0;
        }
        dy -= distance;
        onDragged();
        return distance;
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            dragging = true;
            flungAlong = false;
        } else if (state == RecyclerView.SCROLL_STATE_IDLE && dragging) {
            dragging = false;
            release();
        }
    }

    @Override
    public void scrollToPosition(int position) {
        if (position < 0 || position > getItemCount()) {
            return;
        }
        if (landingPosition >= 0) {
            // Asked during a swipe: applied when the card lands.
            landingPosition = position;
            return;
        }
        if (animator != null || dragging || position == topPosition) {
            return;
        }
        topPosition = position;
        topAppeared = false;
        dx = 0f;
        dy = 0f;
        requestLayout();
    }

    public int getTopPosition() {
        return topPosition;
    }

    void setTopPosition(int topPosition) {
        this.topPosition = topPosition;
        topAppeared = false;
    }

    public void setStackFrom(StackFrom stackFrom) {
        this.stackFrom = stackFrom;
        requestLayout();
    }

    public void setVisibleCount(int visibleCount) {
        // Any value is taken here, unlike the library, which throws IllegalArgumentException for a
        // count below 1.
        this.visibleCount = visibleCount;
        requestLayout();
    }

    public void setMaxDegree(float maxDegree) {
        // Any value is taken here, unlike the library, which throws IllegalArgumentException
        // outside -90 to 90 degrees.
        this.maxDegree = maxDegree;
        requestLayout();
    }

    public void setDirections(List<Direction> directions) {
        this.directions = directions;
    }

    public void setCanScrollHorizontal(boolean canScrollHorizontal) {
        this.canScrollHorizontal = canScrollHorizontal;
    }

    public void setCanScrollVertical(boolean canScrollVertical) {
        this.canScrollVertical = canScrollVertical;
    }

    public void setSwipeAnimationSetting(SwipeAnimationSetting swipeAnimationSetting) {
        this.swipeAnimationSetting = swipeAnimationSetting;
    }

    /** Called by CardStackView for a fling at the end of a drag (scroll velocity, px/s). */
    void onFling(int velocityX, int velocityY) {
        // The card moves against the scroll, so a fling along the drag has the opposite sign.
        switch (getDirection()) {
            case Left: flungAlong = velocityX > 0; break;
            case Right: flungAlong = velocityX < 0; break;
            case Top: flungAlong = velocityY > 0; break;
            case Bottom: flungAlong = velocityY < 0; break;
        }
    }

    void swipe() {
        if (animator != null || dragging || topPosition >= getItemCount()) {
            return;
        }
        Direction direction = swipeAnimationSetting.getDirection();
        float toX = 0f;
        float toY = 0f;
        switch (direction) {
            case Left: toX = -2f * getWidth(); toY = getHeight() / 4f; break;
            case Right: toX = 2f * getWidth(); toY = getHeight() / 4f; break;
            case Top: toY = -2f * getHeight(); break;
            case Bottom: toY = 2f * getHeight(); break;
        }
        flyOff(direction, toX, toY, swipeAnimationSetting.getDuration(), swipeAnimationSetting.getInterpolator());
    }

    void rewind() {
        if (animator != null || dragging || topPosition == 0) {
            return;
        }
        if (getTopView() != null) {
            listener.onCardDisappeared(getTopView(), topPosition);
        }
        topPosition--;
        topAppeared = false;
        // The previous card comes back up from below (the library's default rewind).
        dx = 0f;
        dy = 2f * getHeight();
        requestLayout();
        animateTo(0f, 0f, REWIND_DURATION, new DecelerateInterpolator(), new Runnable() {
            @Override
            public void run() {
                listener.onCardRewound();
                announceTop();
            }
        });
    }

    private void onDragged() {
        updateCards();
        if (dragging) {
            listener.onCardDragging(getDirection(), getRatio());
        }
    }

    // The finger is up: swipe on along the drag, or go back.
    private void release() {
        Direction direction = getDirection();
        boolean moved = dx != 0f || dy != 0f;
        if (moved && directions.contains(direction) && (flungAlong || getRatio() >= SWIPE_THRESHOLD)) {
            float length = (float) Math.hypot(dx, dy);
            float distance = 2f * (float) Math.hypot(getWidth(), getHeight());
            flyOff(direction, dx / length * distance, dy / length * distance,
                    swipeAnimationSetting.getDuration(), swipeAnimationSetting.getInterpolator());
        } else if (moved) {
            animateTo(0f, 0f, REWIND_DURATION, new DecelerateInterpolator(), new Runnable() {
                @Override
                public void run() {
                    listener.onCardCanceled();
                }
            });
        }
    }

    private void flyOff(final Direction direction, float toX, float toY, int duration, Interpolator interpolator) {
        listener.onCardDisappeared(getTopView(), topPosition);
        landingPosition = topPosition + 1;
        animateTo(toX, toY, duration, interpolator, new Runnable() {
            @Override
            public void run() {
                // The card under it is already laid out and becomes the top one (unless a
                // scrollToPosition asked for another); the layout then drops the gone card and adds the next.
                topPosition = landingPosition;
                landingPosition = RecyclerView.NO_POSITION;
                topAppeared = false;
                dx = 0f;
                dy = 0f;
                updateCards();
                requestLayout();
                listener.onCardSwiped(direction);
                announceTop();
            }
        });
    }

    // Tells the listener of the card on top, once for each card that comes there.
    private void announceTop() {
        if (!topAppeared && getTopView() != null) {
            topAppeared = true;
            listener.onCardAppeared(getTopView(), topPosition);
        }
    }

    private void animateTo(float toX, float toY, int duration, Interpolator interpolator, final Runnable end) {
        final float fromX = dx;
        final float fromY = dy;
        final float byX = toX - fromX;
        final float byY = toY - fromY;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                dx = fromX + byX * fraction;
                dy = fromY + byY * fraction;
                updateCards();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                end.run();
            }
        });
        animator.start();
    }

    // Places the laid out cards: the top one at the drag offset and tilted with it, the others
    // smaller (and lower for StackFrom.Bottom), moving up one step as the top card leaves.
    private void updateCards() {
        float ratio = getRatio();
        float step = TRANSLATION_INTERVAL_DP * context.getResources().getDisplayMetrics().density;
        for (int i = topPosition; i < topPosition + visibleCount && i < getItemCount(); i++) {
            View child = findViewByPosition(i);
            if (child == null) {
                continue;
            }
            int index = i - topPosition;
            if (index == 0) {
                child.setTranslationX(dx);
                child.setTranslationY(dy);
                child.setRotation(getWidth() == 0 ? 0f : dx / getWidth() * maxDegree);
                child.setScaleX(1f);
                child.setScaleY(1f);
            } else {
                float level = index - ratio;
                float scale = 1f - level * (1f - SCALE_INTERVAL);
                child.setTranslationX(0f);
                child.setTranslationY(stackFrom == StackFrom.Bottom ? level * step : 0f);
                child.setRotation(0f);
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
        }
    }

    private View getTopView() {
        return findViewByPosition(topPosition);
    }

    private Direction getDirection() {
        if (Math.abs(dy) < Math.abs(dx)) {
            return dx < 0f ? Direction.Left : Direction.Right;
        }
        return dy < 0f ? Direction.Top : Direction.Bottom;
    }

    // 0 at rest, 1 once the top card is half the view's width (or height) away.
    private float getRatio() {
        if (getWidth() == 0 || getHeight() == 0) {
            return 0f;
        }
        float ratio = Math.abs(dx) < Math.abs(dy)
                ? Math.abs(dy) / (getHeight() / 2f)
                : Math.abs(dx) / (getWidth() / 2f);
        return Math.min(ratio, 1f);
    }
}
