/*
 * Hands the loaded emoji font, or the failure, to the EmojiLoader, then shuts the load's executor
 * down.
 */
package emojifont;

import android.graphics.Typeface;

import emoji.EmojiLoader;

import java.util.concurrent.ThreadPoolExecutor;

public final class LoadCallback {
    public final EmojiLoader emojiLoader;
    public final ThreadPoolExecutor executor;

    public LoadCallback(EmojiLoader emojiLoader, ThreadPoolExecutor executor) {
        this.emojiLoader = emojiLoader;
        this.executor = executor;
    }

    public void onLoaded(Typeface typeface) {
        try {
            emojiLoader.onLoaded(typeface);
        } finally {
            executor.shutdown();
        }
    }

    public void onFailed(Throwable throwable) {
        try {
            emojiLoader.onLoadFailed(throwable);
        } finally {
            executor.shutdown();
        }
    }
}
