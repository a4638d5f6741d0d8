package images;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a picked image into the JPEG bytes that are uploaded.
 */
public class ImageData {
    /** Longest side in pixels of an uploaded photo, and of a profile picture. */
    private static final int PHOTO_SIZE = 1600;
    private static final int PROFILE_SIZE = 400;
    private static final int JPEG_QUALITY = 85;

    /**
     * Each call opens a new stream because a decoding pass consumes it. With inJustDecodeBounds
     * set, only the options' out fields are filled and null is returned.
     */
    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options)
            throws FileNotFoundException {
        InputStream in = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Decodes the image at uri, scales it down so its longest side fits (a profile picture
     * smaller) and compresses it as JPEG.
     *
     * @throws FileNotFoundException When the uri cannot be opened or holds no image.
     */
    public static byte[] readBytes(Context ctx, Uri uri, boolean isProfile)
            throws FileNotFoundException {
        ContentResolver resolver = ctx.getContentResolver();
        int maxSize = isProfile ? PROFILE_SIZE : PHOTO_SIZE;

        // A first pass reads only the dimensions, so the full image is decoded at the largest
        // power-of-two reduction that still covers maxSize.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(resolver, uri, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // Halves while the next reduction still reaches maxSize. For example, with longest 5000
        // and maxSize 1600, 5000/2 = 2500 passes and 5000/4 = 1250 fails, so inSampleSize is 2. An
        // unreadable image gives -1 sizes, and the value stays 1.
        while (longest / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;

        Bitmap bitmap = decode(resolver, uri, options);
        // Also reached when the first pass found no image.
        if (bitmap == null) {
            throw new FileNotFoundException("No image at " + uri);
        }

        // Scale uses the decoded size; an image already within maxSize is never enlarged.
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale),
                    true);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }
}
