/*
 * A RecyclerView scroll listener that asks its subclass to load the next page once the last loaded
 * item comes into view. Subclasses report their loading and last-page state and do the fetch in
 * loadMoreItems.
 */
package com.calririo.calririo.discussion;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener
{
    /**
     * A list with fewer than this many items never asks for more, so a short first page does not
     * lead to a second request.
     */
    private static final int PAGE_SIZE = 10;

    LinearLayoutManager layoutManager;

    public PaginationScrollListener(LinearLayoutManager layoutManager)
    {
        this.layoutManager = layoutManager;
    }

    protected abstract void loadMoreItems();
    public abstract boolean isLastPage();
    public abstract boolean isLoading();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        if(!isLoading() && !isLastPage())
        {
            // For example, with 10 items, first visible position 4 and 6 children on screen, 4 + 6
            // >= 10, so the next page loads. A first position of -1, as happens with no visible
            // items, is excluded.
            if((visibleItemCount + firstVisibleItemPosition) >= totalItemCount &&
                firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE)
            {
                loadMoreItems();
            }
        }
    }
}
