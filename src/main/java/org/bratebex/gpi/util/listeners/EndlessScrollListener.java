/*
 * Asks for the next page whenever a list is scrolled near its end, through OnNextPageListener.
 */
package org.bratebex.gpi.util.listeners;

import android.widget.AbsListView;

public class EndlessScrollListener implements AbsListView.OnScrollListener
{
    private final OnNextPageListener nextPageListener;
    
    public EndlessScrollListener(OnNextPageListener nextPageListener) 
    {
        super();
        this.nextPageListener = nextPageListener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) 
    {
        // Fires while the last visible position lies within the final five items. With 40 items
        // that is 34 < position, so positions 35 to 39 trigger it. It fires on every scroll
        // callback in that range, so the receiver may be called many times.
        if(view.getLastVisiblePosition() > totalItemCount - 6) 
        {
            nextPageListener.onNextPage();
        }
            
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) 
    {
        // not implemented
    }

}
