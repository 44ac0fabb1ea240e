package org.bratebex.gpi.util.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Shows a field's reset button only while the field holds text.
 */
public class ResetButtonTextWatcher implements TextWatcher
{
    private final View resetButton;

    public ResetButtonTextWatcher(View resetButton)
    {
        this.resetButton = resetButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // not implemented
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // not implemented
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        resetButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
