/*
 * Draws a pie chart from an array of fractions and a matching array of colors. setData stores both
 * arrays and triggers a redraw, and onSizeChanged derives a square drawing size from the view size
 * minus padding. onDraw then sweeps one filled wedge per value, starting where the previous one
 * ended. basePaint and shadowPaint are configured but not used by onDraw here.
 */
package com.minonor.visited.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import common.Styleable;

public class PieChart extends View {
    /**
     * Each value is a fraction of the whole circle, and values summing to 1 fill it exactly;
     * colors needs at least as many entries as values.
     */
    float[] values;
    int[] colors;

    Paint basePaint;
    Paint slicePaint;
    Paint shadowPaint;

    float width;
    float height;
    /**
     * The smaller padded side, so the pie stays circular in a non-square view.
     */
    float size;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources.Theme theme = context.getTheme();
        // Separate the styles from the xml file
        TypedArray attributes = theme.obtainStyledAttributes(attrs, Styleable.PIE_CHART_ATTRS, 0, 0);
        // The typed array is recycled straight away, and no attribute is read from it.
        attributes.recycle();


        // Default paint for base
        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        basePaint.setColor(ContextCompat.getColor(context, android.R.color.white));

        // Paint for slices
        slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        slicePaint.setStyle(Paint.Style.FILL);
        slicePaint.setTextSize(basePaint.getTextSize());


        // Blurred paint for shadows
        shadowPaint = new Paint(0);
        shadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
    }

    public void setData(float[] values, int[] colors) {
        this.values = values;
        this.colors = colors;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (values == null) {
            return;
        }
        RectF oval = new RectF(0, 0, size, size);
        float lastStop = 0;
        for (int i = 0; i < values.length; i++) {
            slicePaint.setColor(colors[i]);

            // drawArc starts at the 3 o'clock position and sweeps clockwise. For example, values
            // {0.25, 0.75} draw 0 to 90 degrees and then 90 to 360. useCenter true turns each arc
            // into a wedge.
            canvas.drawArc(oval, lastStop * 360, values[i] * 360, true, slicePaint);
            lastStop += values[i];
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float xpad = getPaddingLeft() + getPaddingRight();
        float ypad = getPaddingTop() + getPaddingBottom();

        this.width = w - xpad;
        this.height = h - ypad;

        // Example: w = 200 and h = 150 with 10 px padding on every side gives width 180, height
        // 130 and size 130.
        this.size = Math.min(this.width, this.height);
    }
}
