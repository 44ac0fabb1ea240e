/*
 * Callback asking for the next page, fired by EndlessScrollListener near the end of the list.
 */
package org.bratebex.gpi.util.listeners;

public interface OnNextPageListener 
{
    public void onNextPage();    
}
