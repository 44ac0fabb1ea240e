/*
 * Builds a Snackbar and paints its view's background in the given colour, so callers choose the
 * colour for each message.
 */
package org.bratebex.gpi.widgets;

import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * A Snackbar shown on a background of the given colour.
 */
public final class ColoredSnackbar {

    public static Snackbar make(View view, int color, CharSequence text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.getView().setBackgroundColor(color);
        return snackbar;
    }

    /**
     * Looks up the string resource through the view, then hands it to the other overload.
     */
    public static Snackbar make(View view, int color, int resId, int duration) {
        return make(view, color, view.getResources().getText(resId), duration);
    }
}
