/*
 * Fetches the requested font from its provider on the executor set under lock, and tells the
 * callback of the font or of the failure.
 */
package emojifont;

import android.content.Context;
import android.graphics.Typeface;
import android.provider.FontRequest;
import android.provider.FontsContract;

import java.util.concurrent.ThreadPoolExecutor;

public final class FontRequestLoader {
    public final Object lock = new Object();
    /**
     * Must be set before load is called. load reads it once under lock, and a null here makes
     * execute throw.
     */
    public ThreadPoolExecutor executor;
    public final Context context;
    public final FontRequest request;

    public FontRequestLoader(Context context, FontRequest request) {
        this.context = context;
        this.request = request;
    }

    public void load(LoadCallback callback) {
        ThreadPoolExecutor loadExecutor;
        // Reading under lock means a value assigned under the same lock on another thread is seen
        // here.
        synchronized (lock) {
            loadExecutor = executor;
        }
        loadExecutor.execute(() -> {
            try {
                // The fetch blocks, so it runs on the executor instead of the caller's thread;
                // null passes no cancellation signal.
                FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
                // A non-OK status or an empty font list is turned into an exception, so that it
                // reaches onFailed through the catch below.
                if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK || result.getFonts().length == 0) {
                    throw new RuntimeException("Font provider answered status " + result.getStatusCode());
                }
                Typeface typeface = FontsContract.buildTypeface(context, null, result.getFonts());
                if (typeface == null) {
                    throw new RuntimeException("Font could not be built");
                }
                callback.onLoaded(typeface);
            } catch (Throwable throwable) {
                callback.onFailed(throwable);
            }
        });
    }
}
