package graphics;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import fonts.FontProvider;

/**
 * Builds a Typeface from the provider font that best fits a style.
 */
public class TypefaceCreator
{
	/**
	 * Picks the font nearest to the style (bold is weight 700, regular 400; a weight step counts
	 * more than a wrong slant), copies its file through the content resolver to a temporary file
	 * and loads it. Null when there is no font or its file cannot be read or loaded.
	 */
	public static Typeface createTypeface(Context context,
										  CancellationSignal cancellationSignal,
										  FontProvider.FontInfo[] fonts,
										  int style) {
		// With no fonts there is nothing to pick, and best would stay null below.
		if (fonts.length < 1) {
			return null;
		}
		int wantedWeight = (style & Typeface.BOLD) != 0 ? 700 : 400;
		boolean wantedItalic = (style & Typeface.ITALIC) != 0;
		FontProvider.FontInfo best = null;
		int bestScore = Integer.MAX_VALUE;
		for (FontProvider.FontInfo font : fonts) {
			// A slant mismatch adds 1, which is less than any weight difference (at least 2), so
			// slant only separates fonts of equal weight. For bold, a 700 italic font scores 1 and
			// a 600 upright one scores 200.
			int score = Math.abs(font.getWeight() - wantedWeight) * 2 + (font.isItalic() == wantedItalic ? 0 : 1);
			// Strict less-than keeps the first of several equally scored fonts.
			if (score < bestScore) {
				best = font;
				bestScore = score;
			}
		}

		File file = null;
		try {
			// The temp file is deleted in the finally block on every path, including after a
			// successful load.
			file = File.createTempFile("font", ".ttf", context.getCacheDir());
			ParcelFileDescriptor pfd = context.getContentResolver()
				.openFileDescriptor(best.getUri(), "r", cancellationSignal);
			if (pfd == null) {
				return null;
			}
			InputStream in = new FileInputStream(pfd.getFileDescriptor());
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			pfd.close();
			return Typeface.createFromFile(file);
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			if (file != null) {
				file.delete();
			}
		}
	}
}
