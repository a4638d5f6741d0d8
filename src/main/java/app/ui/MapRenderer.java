/*
 * Draws a pin marker for each city onto a copy of an equirectangular world map bitmap and returns
 * the copy.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.minonor.visited.R;

import java.util.ArrayList;

import model.City;

public class MapRenderer {
    public static
    Bitmap drawCities(Context ctx, ArrayList<City> cities)
    {
        Bitmap map = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.equirectangularmap);
        // Bitmaps decoded from resources can't be drawn on, so a mutable ARGB_8888 copy is made
        // for the Canvas.
        map = map.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(map);

        Bitmap marker = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_place_pink_24dp);
        Paint markerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        //Y_AXIS = 90.0-latitude [-90_90]
        //X_AXIS = 169.5+longitude [-180_180]
        double mapWidth = map.getWidth();
        double mapHeight = map.getHeight();
        for (var ciudad : cities) {
            // Latitude and longitude are stored as strings; a non-numeric value throws
            // NumberFormatException and stops the drawing.
            double lat = Double.parseDouble(ciudad.latitude);
            // For example, on a 3600 by 1800 map, longitude 0 gives dx = 169.5 / 360 × 3600 =
            // 1695, and latitude 0 gives dy = 90 / 180 × 1800 = 900.
            int dx = (int) Math.round(((Double.parseDouble(ciudad.longitude) + 169.5) / 360.0) * mapWidth);
            int dy = (int) Math.round(((90.0 - lat) / 180.0) * mapHeight);
            // The marker is centred horizontally on the point and sits above it, so the pin's
            // bottom edge touches the location.
            RectF marcaBase = new RectF(dx - (marker.getWidth() / 2),
                                        dy - (marker.getHeight()),
                                        dx + (marker.getWidth() / 2),
                                        dy);
            canvas.drawBitmap(marker, null, marcaBase, markerPaint);
        }
        return map;
    }
}
