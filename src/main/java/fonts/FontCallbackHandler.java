package fonts;

import android.graphics.Typeface;
import android.os.Handler;

/**
 * Hands a FontLoader result to a FontCallback on the thread of the given handler.
 */
class FontCallbackHandler
{
	private final FontProvider.FontCallback callback;
	private final Handler handler;

	FontCallbackHandler(FontProvider.FontCallback callback, Handler handler) {
		this.callback = callback;
		this.handler = handler;
	}

	/**
	 * A success calls onFontRetrieved, any other result onError with its code.
	 */
	void dispatch(final FontLoader.FontResult result) {
		// The values are copied into finals now, so each posted runnable uses this result's
		// values.
		if (result.isSuccess()) {
			final Typeface typeface = result.typeface;
			// Posting makes the callback run later on the handler's thread, even when dispatch is
			// already on it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onFontRetrieved(typeface);
				}
			});
		} else {
			final int reason = result.resultCode;
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onError(reason);
				}
			});
		}
	}
}
