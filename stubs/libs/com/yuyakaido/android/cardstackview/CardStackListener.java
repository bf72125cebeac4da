// Stand-in for com.yuyakaido.android:card-stack-view 2.2-2.3.2 (CardStackListener), which no
// registry here serves: a small working replacement.
package com.yuyakaido.android.cardstackview;

import android.view.View;

public interface CardStackListener {

    /** The top card is being dragged; ratio is 0 at rest and 1 at half the view's size. */
    void onCardDragging(Direction direction, float ratio);

    /** The top card has left the screen; the next card is now the top one. */
    void onCardSwiped(Direction direction);

    /** rewind() has brought the previous card back on top. */
    void onCardRewound();

    /** A drag ended short of a swipe and the card is back in place. */
    void onCardCanceled();

    /** The card at position is now on top. */
    void onCardAppeared(View view, int position);

    /** The top card at position starts to leave (a swipe or a rewind begins). */
    void onCardDisappeared(View view, int position);
}
