/*
 * Public entry points for provider fonts: build a Typeface from FontInfo entries, fetch a font
 * family, or get a font through FontLoader. It also defines the value holders FontInfo and
 * FontFamilyResult, plus the FontCallback base type. getFont wraps the callback and handler in a
 * FontCallbackHandler before delegating.
 */
package fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.core.provider.FontRequest;

import java.util.Objects;

import graphics.TypefaceCreator;

public class FontProvider
{
	public static Typeface buildTypeface(Context context,
										 CancellationSignal cancellationSignal,
										 FontInfo[] fonts) {
		// Style 0 is always passed here.
		return TypefaceCreator.createTypeface(context, cancellationSignal, fonts, 0);
	}

	public static FontFamilyResult fetchFontFamily(Context context,
												   CancellationSignal cancellationSignal,
												   FontRequest request)
		throws PackageManager.NameNotFoundException
	{
		// FontProviderClient takes the request before the cancellation signal.
		return FontProviderClient.fetchFontFamily(context, request, cancellationSignal);
	}

	public static Typeface getFont(Context context,
								   FontRequest request,
								   int style,
								   boolean isBlockingFetch,
								   int timeout,
								   Handler handler,
								   FontCallback callback) {
		FontCallbackHandler handlerWrapper = new FontCallbackHandler(callback, handler);
		// The blocking path returns a typeface or null after the wait; the async path uses the
		// default executor and returns a typeface only on a cache hit.
		return isBlockingFetch ?
			FontLoader.getFontSync(context, request, handlerWrapper, style, timeout) :
			FontLoader.getFontAsync(context, request, style, null, handlerWrapper);
	}

	public static class FontInfo
	{
		private final Uri uri;
		private final int ttcIndex;
		private final int weight;
		private final boolean italic;
		/**
		 * A nonzero per-font code makes FontLoader.resolveStatus treat the whole family as failed.
		 */
		private final int resultCode;

		static FontInfo create(Uri uri, int ttcIndex, int weight, boolean italic,
							   int resultCode) {
			return new FontInfo(uri, ttcIndex, weight, italic, resultCode);
		}

		@Deprecated
		public FontInfo(Uri uri, int ttcIndex,
						int weight, boolean italic,
						int resultCode) {
			// A null uri throws NullPointerException here.
			this.uri = Objects.requireNonNull(uri);
			this.ttcIndex = ttcIndex;
			this.weight = weight;
			this.italic = italic;
			this.resultCode = resultCode;
		}

		public Uri getUri() {
			return uri;
		}

		public int getTtcIndex() {
			return ttcIndex;
		}

		public int getWeight() {
			return weight;
		}

		public boolean isItalic() {
			return italic;
		}

		public int getResultCode() {
			return resultCode;
		}
	}

	public static class FontFamilyResult
	{
		/**
		 * FontLoader treats 0 as success and maps 1 to -2.
		 */
		private final int statusCode;
		private final
		FontInfo[] fonts;

		static FontFamilyResult create(int statusCode,
									   FontInfo[] fonts) {
			return new FontFamilyResult(statusCode, fonts);
		}

		@Deprecated
		public FontFamilyResult(int statusCode, FontInfo[] fonts) {
			this.statusCode = statusCode;
			this.fonts = fonts;
		}

		public
		int getStatusCode() {
			return statusCode;
		}

		public
		FontInfo[] getFonts() {
			// Returns the stored array itself, not a copy.
			return fonts;
		}
	}

	/**
	 * The base methods throw NullPointerException, so a subclass overrides whichever of them it
	 * expects to receive.
	 */
	public static class FontCallback
	{
		public void onFontRetrieved(Typeface typeface) {
			throw null;
		}

		public  void onError(int reason) {
			throw null;
		}
	}
}
