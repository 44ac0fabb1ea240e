/*
 * Handles taps, dropdown picks and focus changes for one AutoCompleteTextView. Gaining focus
 * registers the view with the shared TypingField and opens the dropdown. Losing focus unregisters
 * it and blanks any text that matches no adapter entry. Picks are passed on to the item-click
 * callback.
 */
package org.bratebex.gpi.util.listeners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import org.bratebex.gpi.util.TypingField;

/**
 * Listener that has default behavior when user interacts with 
 * AutoCompleteTextViews.
 */
public class AutoCompleteListener 
    implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnFocusChangeListener
{
    private final AutoCompleteTextView actv;
    private final TypingField typingField;
    private final AutoCompleteItemClickListener itemClickListener;
    
    public AutoCompleteListener(AutoCompleteTextView actv, 
            TypingField typingField, AutoCompleteItemClickListener itemClickListener)
    {
        this.actv = actv;
        this.typingField = typingField;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onClick(View view) 
    {
        // clear the text when tapped
        actv.setText("");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) 
    {
        // The callback gets no position or id, so a receiver that needs the chosen value has to
        // read it from the text view.
        itemClickListener.onItemClick();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) 
    {
        if(hasFocus)
        {
            typingField.setTypingField(view);
            actv.showDropDown();
        }
        else 
        {
            // Clears the registration only if this view still holds it, so a view registered in
            // the meantime is left in place.
            if(typingField.getTypingField() == view)
                typingField.setTypingField(null);
            // make sure fields with no valid selection result in blank text field
            String currentText = actv.getText().toString();
            boolean found = false;
            ListAdapter adapter = actv.getAdapter();
            // An entry counts only if its toString matches the text exactly, case included; for
            // example "mer" against the item "Mer de Glace" is blanked. With an empty adapter any
            // text is blanked.
            for(int i=0; i < adapter.getCount(); i++)
            {
                if(currentText.compareTo(adapter.getItem(i).toString()) == 0) 
                {
                    found = true;
                    break;
                }
            }
            if(!found)
                actv.setText("");
        }
    }

}
