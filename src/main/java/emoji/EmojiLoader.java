/*
 * The emoji font's load at start: finds a font provider for the request, and is told of the loaded
 * font or of the failure.
 */
package emoji;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.provider.FontRequest;
import android.util.Log;

import emojifont.FontRequestConfig;
import emojifont.FontRequestLoader;

import java.util.List;

public final class EmojiLoader {
    public volatile Typeface typeface;

    // A config for the first font provider the system offers for emoji, or null when there is none.
    public static FontRequestConfig createFontConfig(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> providers = pm.queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0);
        for (ResolveInfo info : providers) {
            ProviderInfo provider = info.providerInfo;
            if (provider != null) {
                FontRequest request = new FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font");
                return new FontRequestConfig(new FontRequestLoader(context, request));
            }
        }
        return null;
    }

    public void onLoaded(Typeface typeface) {
        this.typeface = typeface;
        Log.i("TuRepaso", "Fuente de emojis cargada");
    }

    public void onLoadFailed(Throwable throwable) {
        Log.w("TuRepaso", "No se pudo cargar la fuente de emojis", throwable);
    }
}
