/*
 * Loads typefaces from a font provider, caching them in a 16-entry LRU keyed by request identifier
 * plus style. loadTypeface fetches the family, checks it with resolveStatus, builds the Typeface
 * and caches it on success. getFontAsync and getFontSync wrap it: both check the cache first and
 * report every outcome through a FontCallbackHandler. Async callers record a reply in
 * pendingRequests under LOCK; only the first caller for a key submits work, and when that work
 * finishes the entry is removed and each waiting reply gets the same result. Result code 0 means
 * success, negative codes mean failure, and positive codes mean a missing font or a provider's
 * per-font code.
 */
package fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.provider.FontRequest;
import androidx.core.util.Consumer;

import graphics.TypefaceCreator;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

class FontLoader
{
	/**
	 * Runs on the calling thread without locking. A missing provider package gives -1, a failed
	 * status check returns its own code, and a null typeface gives -3.
	 */
	static FontResult loadTypeface(String cacheKey,
								   Context context,
								   FontRequest request,
								   int style) {
		Typeface typeface = cache.get(cacheKey);
		if (typeface != null) {
			return new FontResult(typeface);
		}

		FontProvider.FontFamilyResult familyResult;
		try {
			// A null cancellation signal means the fetch can't be cancelled.
			familyResult = FontProviderClient.fetchFontFamily(context, request, null);
		} catch (PackageManager.NameNotFoundException e) {
			return new FontResult(PROVIDER_NOT_FOUND);
		}
		int resultCode = resolveStatus(familyResult);
		if (resultCode != 0) {
			return new FontResult(resultCode);
		}

		typeface = TypefaceCreator.createTypeface(context, null, familyResult.getFonts(), style);
		if (typeface == null) {
			return new FontResult(EXCEPTION_RESULT);
		}
		// Only successful loads are cached, so a failed key is fetched again on the next call.
		cache.put(cacheKey, typeface);
		return new FontResult(typeface);
	}

	static Typeface getFontAsync(final Context context,
								 final FontRequest request,
								 final int style,
								 /* @Nullable */ Executor executor,
								 final FontCallbackHandler handler) {
		// For example, identifier "abc" with style 1 gives key "abc-1".
		final String cacheKey = buildCacheKey(request, style);
		Typeface typeface = cache.get(cacheKey);
		// A cache hit is reported and returned at once; on a miss this method returns null and the
		// result arrives later through the handler.
		if (typeface != null) {
			handler.dispatch(new FontResult(typeface));
			return typeface;
		}

		final Consumer<FontResult> reply = new Consumer<FontResult>() {
			@Override
			public void accept(FontResult result) {
				// A null result becomes -3, so the handler always gets a FontResult.
				if (result == null) {
					result = new FontResult(EXCEPTION_RESULT);
				}
				handler.dispatch(result);
			}
		};

		synchronized (LOCK) {
			ArrayList<Consumer<FontResult>> pending = pendingRequests.get(cacheKey);
			// A later caller for a key already loading only adds its reply and doesn't start a
			// second load.
			if (pending != null) {
				pending.add(reply);
				return null; // Already pending
			}
			pending = new ArrayList<>();
			pending.add(reply);
			pendingRequests.put(cacheKey, pending);
		}

		Callable<FontResult> callable = new Callable<FontResult>() {
			@Override
			public FontResult call() {
				try {
					// Catching Throwable turns any failure into -3, so the pending callers are
					// still answered.
					return loadTypeface(cacheKey, context, request, style);
				} catch (Throwable t) {
					return new FontResult(EXCEPTION_RESULT);
				}
			}
		};

		if (executor == null) {
			executor = EXECUTOR;
		}

		Concurrency.executeAsync(executor, callable, new Consumer<FontResult>() {
			@Override
			public void accept(FontResult result) {
				final ArrayList<Consumer<FontResult>> pending;
				// The entry is removed under the lock but the replies run after it is released; a
				// request arriving after removal starts a fresh load.
				synchronized (LOCK) {
					pending = pendingRequests.get(cacheKey);
					if (pending == null) {
						return; // Already handled.
					}
					pendingRequests.remove(cacheKey);
				}

				for (int i = 0; i < pending.size(); i++) {
					pending.get(i).accept(result);
				}
			}
		});

		return null;
	}

	static Typeface getFontSync(final Context context, final FontRequest request,
								FontCallbackHandler handler,
								final int style, int timeoutMillis) {
		final String cacheKey = buildCacheKey(request, style);
		Typeface typeface = cache.get(cacheKey);
		if (typeface != null) {
			handler.dispatch(new FontResult(typeface));
			return typeface;
		}

		// -1: load on the calling thread
		if (timeoutMillis == -1) {
			// The result is dispatched and its typeface returned, which is null on failure.
			FontResult result = loadTypeface(cacheKey, context, request, style);
			handler.dispatch(result);
			return result.typeface;
		}

		Callable<FontResult> callable = new Callable<FontResult>() {
			@Override
			public FontResult call() {
				return loadTypeface(cacheKey, context, request, style);
			}
		};

		try {
			// Waits up to timeoutMillis for the load on the shared executor; an interrupt is
			// reported as -3 and returns null.
			FontResult result = Concurrency.executeSync(EXECUTOR, callable, timeoutMillis);
			handler.dispatch(result);
			return result.typeface;
		} catch (InterruptedException e) {
			handler.dispatch(new FontResult(EXCEPTION_RESULT));
			return null;
		}
	}

	private static String buildCacheKey(FontRequest request, int style) {
		return request.getIdentifier() + "-" + style;
	}

	/**
	 * Maps provider status 1 to -2 and any other nonzero status to -3. A null or empty font list
	 * gives 1. The first font with a nonzero code decides the result: a negative code becomes -3,
	 * and a positive one is returned as is. For example, per-font codes [0, 3] give 3, and all
	 * zeros give 0.
	 */
	private static int resolveStatus(FontProvider.FontFamilyResult familyResult) {
		if (familyResult.getStatusCode() != 0) {
			switch (familyResult.getStatusCode()) {
				case 1:
					return -2;
				default:
					return EXCEPTION_RESULT;
			}
		}
		FontProvider.FontInfo[] fonts = familyResult.getFonts();
		if (fonts == null || fonts.length == 0) {
			return FONT_NOT_FOUND;
		}
		for (FontProvider.FontInfo font : fonts) {
			if (font.getResultCode() != 0) {
				int resultCode = font.getResultCode();
				if (resultCode < 0) {
					return EXCEPTION_RESULT;
				}
				return resultCode;
			}
		}
		return 0;
	}

	/**
	 * Holds either a typeface with code 0 or a null typeface with an error code.
	 */
	static final class FontResult
	{
		final int resultCode;
		final Typeface typeface;

		// success
		FontResult(Typeface typeface) {
			this.typeface = typeface;
			this.resultCode = 0;
		}

		// error
		FontResult(int resultCode) {
			this.typeface = null;
			this.resultCode = resultCode;
		}

		boolean isSuccess() {
			return resultCode == 0;
		}
	}

	static final private int EXCEPTION_RESULT = -3;
	static final private int PROVIDER_NOT_FOUND = -1;
	static final private int FONT_NOT_FOUND = 1;

	// Callbacks waiting for a font load, keyed by cache key; an entry is removed once its load completes.
	static final SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> pendingRequests = new SimpleArrayMap<>();
	/**
	 * LruCache counts each entry as size 1 by default, so at most 16 typefaces are kept.
	 */
	static final LruCache<String, Typeface> cache = new LruCache<>(16);

	/**
	 * Used for every sync load and for async loads when the caller passes no executor.
	 */
	private static final ExecutorService EXECUTOR =
		Concurrency.createExecutor("fonts-androidx", 10,
			10000);
	// Guards synchronized accesses on pendingRequests in this class.
	static final Object LOCK = new Object();
}
