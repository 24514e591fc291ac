/*
 * Draws a grey ring, then a blue arc over it covering value percent of the circle, and centres the
 * value as text. The stroke widths and text size are in density-independent units.
 */
package com.valsalix.screenrecorder.tools.trim.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring that fills with the progress, with the percentage in its middle. */
public class CircleProgress extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int value;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Multiplying by density turns dp into pixels; 8 dp is 16 px at density 2.
        float density = context.getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(8 * density);
        track.setColor(Color.DKGRAY);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(8 * density);
        arc.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(20 * density);
    }

    /** Progress in percent, 0 to 100. */
    public void setValue(int value) {
        // Clamps out-of-range input: 150 becomes 100, and -5 becomes 0.
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is inset by a full stroke width on each side, so the stroke, centred on the
        // path, stays inside the view.
        float inset = track.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, track);
        // Starts at the top (-90°) and sweeps clockwise; 25% sweeps 360 * 25 / 100 = 90°.
        canvas.drawArc(bounds, -90, 360f * value / 100, false, arc);
        // ascent is negative, so subtracting half of ascent + descent moves the baseline down and
        // centres the text vertically.
        canvas.drawText(value + "%", getWidth() / 2f, getHeight() / 2f - (text.ascent() + text.descent()) / 2, text);
    }
}
