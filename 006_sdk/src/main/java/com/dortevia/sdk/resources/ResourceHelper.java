/*
 * A Drawable that fills its bounds with one rounded rectangle, painted by an anti-aliased Paint
 * that setAlpha and setColorFilter change in place. The three view ids come from
 * View.generateViewId once, when the class loads. They therefore differ from each other and from
 * other generated ids, and they stay fixed while the process runs.
 */
package com.dortevia.sdk.resources;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The banner's background: a solid rounded rectangle of one colour. Also gives the ids of the
 * banner's views.
 */
public class ResourceHelper extends Drawable {
    private static final int BANNER_VIEW_ID = View.generateViewId();
    private static final int TITLE_VIEW_ID = View.generateViewId();
    private static final int MESSAGE_VIEW_ID = View.generateViewId();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float cornerRadius;

    public ResourceHelper(int color, float cornerRadius) {
        // The colour's own alpha becomes the paint's alpha until setAlpha replaces it.
        paint.setColor(color);
        this.cornerRadius = cornerRadius;
    }

    public static int getBannerViewId() {
        return BANNER_VIEW_ID;
    }

    public static int getTitleViewId() {
        return TITLE_VIEW_ID;
    }

    public static int getMessageViewId() {
        return MESSAGE_VIEW_ID;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(new RectF(getBounds()), cornerRadius, cornerRadius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, whatever the alpha, since the rounded corners leave pixels
        // unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
