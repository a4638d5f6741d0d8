/*
 * Draws the same fractions as side-by-side vertical bands spanning the padded width, painted over
 * the wedges that the superclass draws first.
 */
package com.minonor.visited.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class RectPieChart extends PieChart {

    public RectPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (values == null) {
            return;
        }
        float lastStop = 0;
        for (int i = 0; i < values.length; i++) {
            slicePaint.setColor(colors[i]);
            // Example: width 200 with values {0.25, 0.75} gives bands from x 0 to 50 and from 50
            // to 200; each band's bottom edge is set to width, not height.
            canvas.drawRect(lastStop * width, 0, (lastStop + values[i]) * width, width, slicePaint);
            lastStop += values[i];
        }
    }
}
