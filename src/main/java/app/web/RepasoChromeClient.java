/*
 * A chrome client that turns the page's JavaScript dialogs, permission requests and file inputs
 * into native actions on the activity. Alerts and confirms are posted to the UI thread as
 * JsDialogTask modes 1 and 0. Permission requests go to the UI thread inside a MainRunnable. For
 * file choosing, the page's callback is stored on the activity before a system picker is launched
 * through the activity's result launcher.
 */
package app.web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import helpers.MainRunnable;

import com.example.superrepaso.MainActivity;

import java.util.Objects;

public final class RepasoChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public RepasoChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks each console message as handled.
        return true;
    }

    @Override
    public final boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        // Returning true tells the WebView that the dialog is handled here; the JsResult is
        // answered later from the dialog's buttons or cancel action.
        this.activity.runOnUiThread(new JsDialogTask(this.activity, message, result, 1));
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
        this.activity.runOnUiThread(new JsDialogTask(this.activity, message, result, 0));
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest permissionRequest) {
        this.activity.runOnUiThread(new MainRunnable(2, permissionRequest));
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Only one chooser callback is kept: an older one is answered with null first, because
        // WebView expects every file chooser callback to be answered.
        if (this.activity.fileChooserCallback != null) {
            this.activity.fileChooserCallback.onReceiveValue(null);
        }
        this.activity.fileChooserCallback = filePathCallback;
        try {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("*/*");
            intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/*", "application/pdf"});
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            Intent createChooser = Intent.createChooser(intent, "Selecciona fotos o PDF del libro");
            Objects.requireNonNull(createChooser);
            this.activity.activityResultLauncher.launch(createChooser);
            return true;
        } catch (Exception unused) {
            // If the chooser cannot be launched, the stored callback is cleared and false is
            // returned, so the WebView's default handling takes over the request.
            this.activity.fileChooserCallback = null;
            return false;
        }
    }
}
