/*
 * Triggers paging when a list scrolls to its end. The subclass supplies the loading and last page
 * flags and performs the load. onScroll fires often, so the subclass must set its loading flag
 * before loadMoreItems returns. Otherwise one scroll to the end could start several requests for
 * the same page.
 */
package com.calririo.calririo.discussion.comment;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener
{

    private static final int PAGE_SIZE = 10;
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private int startingPageIndex = 0;


    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!isLoading() && !isLastPage()) {
            // Load the next page once the end of the list is visible and at least one full page is shown.
            if (visibleItemCount + firstVisibleItem >= totalItemCount
                    && firstVisibleItem >= 0
                    && totalItemCount >= PAGE_SIZE) {
                loadMoreItems();
            }
        }
    }

    public abstract boolean isLastPage();

    public abstract boolean isLoading();

    protected abstract void loadMoreItems();
}
