// Stand-in for a downloadable-fonts provider app (another app on a phone): serves a copy of DejaVu Sans.
package fontprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.provider.FontsContractCompat.Columns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Stand-in for a downloadable-fonts provider app (the font service a phone has installed, which
 * fonts.FontProviderClient asks through FontsContractCompat's columns). It serves the one family it
 * holds, DejaVu Sans: the font file lies beside this class on the classpath and is copied to the
 * cache dir on first use. A query is "name=<family>" (more "&key=value" parts are accepted and
 * ignored).
 */
public class FontsProvider extends ContentProvider {

    static final String FAMILY = "DejaVu Sans";
    static final String FONT_FILE = "DejaVuSans.ttf";
    static final long FONT_FILE_ID = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * One row per font of the family; an unknown family gives one row with
     * RESULT_CODE_FONT_NOT_FOUND, a query without a name one with RESULT_CODE_MALFORMED_QUERY.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { Columns._ID, Columns.FILE_ID,
                Columns.TTC_INDEX, Columns.VARIATION_SETTINGS, Columns.WEIGHT, Columns.ITALIC,
                Columns.RESULT_CODE });
        String name = null;
        for (String part : selectionArgs[0].split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && pair[0].trim().equals("name")) {
                name = pair[1].trim();
            }
        }
        if (name == null || name.isEmpty()) {
            cursor.addRow(new Object[] { 0, -1, 0, null, 400, 0, Columns.RESULT_CODE_MALFORMED_QUERY });
        } else if (!name.equals(FAMILY)) {
            cursor.addRow(new Object[] { 0, -1, 0, null, 400, 0, Columns.RESULT_CODE_FONT_NOT_FOUND });
        } else {
            cursor.addRow(new Object[] { 1, FONT_FILE_ID, 0, null, 400, 0, Columns.RESULT_CODE_OK });
        }
        return cursor;
    }

    /**
     * Serves content://authority/file/1; any other file id is not found.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !segments.get(0).equals("file")
                || !segments.get(1).equals(String.valueOf(FONT_FILE_ID))) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(getContext().getCacheDir(), "fontprovider-" + FONT_FILE);
        if (!file.exists()) {
            try (InputStream in = FontsProvider.class.getResourceAsStream(FONT_FILE);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) {
                    throw new FileNotFoundException(FONT_FILE + " is not on the classpath");
                }
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                file.delete();
                throw new FileNotFoundException(e.toString());
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
