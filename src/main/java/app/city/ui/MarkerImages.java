package app.city.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws a map pin in a given colour: a round head with a white dot, narrowing to a point at the
 * bottom centre.
 */
public class MarkerImages {
    private static final float MARKER_SIZE_DP = 48;
    private static final float PREVIEW_SIZE_DP = 32;

    public static Bitmap createMarkerBitmap(Resources res, int color) {
        return drawMarker(res, color, MARKER_SIZE_DP);
    }

    public static Bitmap createPreviewBitmap(Resources res, int color) {
        return drawMarker(res, color, PREVIEW_SIZE_DP);
    }

    private static Bitmap drawMarker(Resources res, int color, float sizeDp) {
        // At density 2 a 48dp marker is 96 px, with radius 28.8 and the head centre 33.6 px down.
        int size = Math.round(sizeDp * res.getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Head from 5% to 65% of the height, tip at 95%.
        float cx = size / 2f;
        float radius = size * 0.3f;
        float cy = size * 0.35f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

        Path pin = new Path();
        // The base points lie on the circle 30 degrees below horizontal (cos 0.87, sin 0.5), so
        // the sides meet the head with no gap.
        pin.moveTo(cx - radius * 0.87f, cy + radius * 0.5f);
        pin.lineTo(cx, size * 0.95f);
        pin.lineTo(cx + radius * 0.87f, cy + radius * 0.5f);
        pin.close();
        canvas.drawPath(pin, paint);
        // The head is drawn over the triangle and the white dot last, each covering the one
        // before.
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * 0.4f, paint);

        return bitmap;
    }
}
