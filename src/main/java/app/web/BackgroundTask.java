/*
 * Runs one of three deferred jobs chosen by mode. Modes 0 and 1 pass a MainActivity and two
 * strings to the speech-done and speak helpers. Any other mode starts loading the emoji font: the
 * owner supplies the Context, the first argument is the EmojiLoader to notify, and the second is
 * the executor that the font loader is bound to before loading begins.
 */
package app.web;

import android.content.Context;

import com.example.superrepaso.MainActivity;

import emoji.EmojiLoader;
import emojifont.FontRequestConfig;
import emojifont.FontRequestLoader;
import emojifont.LoadCallback;

import java.util.concurrent.ThreadPoolExecutor;

import tuple.ValueHolder;

public final class BackgroundTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object arg1;
    public final Object arg2;

    public BackgroundTask(Object owner, Object arg1, Object arg2, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> MainActivity.WebAppInterface.speakPendingImpl((MainActivity) this.owner, (String) this.arg1, (String) this.arg2);
            case 1 -> MainActivity.WebAppInterface.speakImpl((MainActivity) this.owner, (String) this.arg1, (String) this.arg2);
            default -> {
                ValueHolder source = (ValueHolder) this.owner;
                EmojiLoader emojiLoader = (EmojiLoader) this.arg1;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.arg2;
                try {
                    // A null config means no font provider was found, and throwing sends that case
                    // to the same failure handling as any other error.
                    FontRequestConfig config = EmojiLoader.createFontConfig((Context) source.value);
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    FontRequestLoader loader = config.loader;
                    // The executor is assigned under the loader's own lock, before load() is
                    // called.
                    synchronized (loader.lock) {
                        loader.executor = threadPoolExecutor;
                    }
                    config.loader.load(new LoadCallback(emojiLoader, threadPoolExecutor));

                } catch (Throwable throwable) {
                    // On any failure, including a missing provider, the EmojiLoader is told and
                    // the executor is shut down.
                    emojiLoader.onLoadFailed(throwable);
                    threadPoolExecutor.shutdown();

                }
            }
        }
    }
}
