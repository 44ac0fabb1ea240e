/*
 * Callback with no arguments, fired by AutoCompleteListener when a dropdown entry is picked.
 */
package org.bratebex.gpi.util.listeners;

public interface AutoCompleteItemClickListener
{
    void onItemClick();    
}
