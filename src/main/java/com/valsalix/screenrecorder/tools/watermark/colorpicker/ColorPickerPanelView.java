/*
 * Draws a color swatch in three layers: a bordered rectangle that fills the view's padded area, a
 * checkered transparency backdrop, and the current color on top, so translucent colors let the
 * checks show through. The geometry is rebuilt in onSizeChanged. setColor and setBorderColor only
 * store the value and call invalidate, which triggers a redraw.
 */
package com.valsalix.screenrecorder.tools.watermark.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import drawable.TransparencyDrawable;

/**
 * This class draws a panel which will be filled with a color which can be set.
 */

public class ColorPickerPanelView extends View {

    /**
     * Screen density factor, read in initPaints; it scales the size passed to the transparency
     * pattern.
     */
    private float density = 1f;
    
    private int borderColor = 0xff6E6E6E;
    private int color = 0xff000000;

    private Paint colorPaint;
    private RectF innerRect;
    private Paint borderPaint;
    private RectF outerRect;
    private TransparencyDrawable transparencyDrawable;

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ColorPickerPanelView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    private void initPaints() {
        borderPaint  = new Paint();
        colorPaint = new Paint();
        density = getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Insets the inner rectangle by one pixel on each side, so a one-pixel ring of border paint
     * stays visible around the color. For example, an outer rect of 0,0,40,20 gives an inner rect
     * of 1,1,39,19.
     */
    private void computeInnerBounds() {
        float left = outerRect.left+1;
        float top = outerRect.top+1;
        float bottom = outerRect.bottom-1;
        float right = outerRect.right-1;
        innerRect = new RectF(left, top, right, bottom);

        // Built with 5 scaled by density, for example 10 at density 2, and bounded by integer
        // edges rounded from the inner rectangle.
        transparencyDrawable = new TransparencyDrawable((int) (5 * density));
        transparencyDrawable.setBounds(
                Math.round(innerRect.left),
                Math.round(innerRect.top),
                Math.round(innerRect.right),
                Math.round(innerRect.bottom));
    }

    public int getBorderColor() {
        return borderColor;
    }
    
    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Relies on outerRect and innerRect, which exist only once onSizeChanged has run.
        final RectF rect = this.innerRect;

        borderPaint.setColor(borderColor);

        // The border is drawn as a filled rectangle; the later layers cover everything except its
        // outer one-pixel ring.
        canvas.drawRect(outerRect, borderPaint);
        
        if (transparencyDrawable != null) {
            transparencyDrawable.draw(canvas);
        }

        colorPaint.setColor(color);

        canvas.drawRect(rect, colorPaint);
    }


    /**
     * Takes exactly the size the parent offers in both specs, whatever the measure mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Creates a fresh rectangle on each size change, inset by the padding, so nothing is drawn
        // into the padding area.
        this.outerRect = new RectF();
        this.outerRect.left = this.getPaddingLeft();
        this.outerRect.right = w -this.getPaddingRight() ;
        this.outerRect.top = this.getPaddingTop();
        this.outerRect.bottom = h - this.getPaddingBottom();

        computeInnerBounds();
    }


    /**
     * Set the color for the border surrounding the panel.
     * @param color - ARGB value for the surrounding border.
     */
    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }


    /**
     * Set the color that should be shown by this view.
     * @param color - ARGB value for the color to show.
     */
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

}
