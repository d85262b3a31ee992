/*
 * A client for the app's WebView that refuses any page with a certificate error. It also decides
 * where each navigation goes, passing https links to an external viewer through the activity.
 */
package app.web;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.superrepaso.MainActivity;

public final class RepasoWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public RepasoWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // cancel() stops the load instead of going on past the certificate error; a null handler
        // is skipped.
        if (sslErrorHandler != null) {
            sslErrorHandler.cancel();
        }
    }

    // Bundled asset pages stay in the WebView; https links open externally, anything else is blocked.
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri uri;
        // A null request or a null URL falls through to return false, so the WebView loads it as
        // usual.
        if (!(webResourceRequest == null || (uri = webResourceRequest.getUrl()) == null)) {
            String url = uri.toString();
            if (url != null && !url.startsWith("file:///android_asset/")) {
                if (url.startsWith("https://")) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", webResourceRequest.getUrl());
                        this.activity.startActivity(intent);
                        // Returning true both here and when no app can take the intent means the
                        // WebView never loads the https page itself.
                        return true;
                    } catch (Exception e) {
                        Log.e("TuRepaso", "Error abriendo enlace externo", e);
                        return true;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
