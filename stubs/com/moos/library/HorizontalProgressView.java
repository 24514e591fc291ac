/* Stand-in for com.moos.library.HorizontalProgressView (a progress bar library not served here): a plain horizontal bar. */
package com.moos.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalProgressView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    /**
     * Colours are fixed here and no XML attributes are read, unlike the library, which styles the
     * bar from its attributes.
     */
    public HorizontalProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(Color.LTGRAY);
        bar.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    /** Progress in percent, 0 to 100. */
    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, track);
        canvas.drawRoundRect(0, 0, getWidth() * progress / 100f, getHeight(), radius, radius, bar);
    }
}
