/*
 * Paints a filled circle holding the count in white bold text, tucked into the top-right corner of
 * whatever bounds its holder gives it. setCount swaps the text and asks for a redraw, and draw
 * paints nothing while the text is empty or "0".
 */
package org.bratebex.gpi.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import org.bratebex.gpi.R;

/**
 * Draws the order's count in a circle at the top right of the cart icon, and nothing while the
 * count is "0".
 */
public class BadgeDrawable extends Drawable {

    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    /**
     * Starts empty, so nothing is drawn until setCount is called. The count must not be null,
     * since draw calls isEmpty on it.
     */
    private String count = "";

    public BadgeDrawable(Context context) {
        badgePaint.setColor(ContextCompat.getColor(context, R.color.GLACIER_BLUE));
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // 11 times the display density, so the text is 11dp tall on any screen.
        textPaint.setTextSize(11 * context.getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCount(String count) {
        this.count = count;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (count.isEmpty() || count.equals("0")) {
            return;
        }
        Rect bounds = getBounds();
        // With 48x48 bounds the radius is 48 / 3.5 ≈ 13.7, which puts the centre at (34.3, 13.7)
        // and makes the circle touch the top and right edges.
        float radius = Math.min(bounds.width(), bounds.height()) / 3.5f;
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);
        textPaint.getTextBounds(count, 0, count.length(), textBounds);
        // drawText takes a baseline, so adding half the measured text height lowers it until the
        // digits sit roughly centred in the circle.
        canvas.drawText(count, centerX, centerY + textBounds.height() / 2f, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // not implemented
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // not implemented
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
