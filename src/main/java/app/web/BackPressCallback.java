/*
 * The activity's back-press callback, enabled from construction. On back it asks the page's
 * back hook whether the page handled the back itself, and hands the answer to ExitConfirmCallback,
 * which offers to leave the app when the page did not. It also holds a pending list and a
 * copy-on-write listener list, both created empty.
 */
package app.web;

import com.example.superrepaso.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BackPressCallback {
    public final MainActivity activity;
    public final ArrayList pending;
    public final boolean enabled;
    public final CopyOnWriteArrayList listeners;

    public BackPressCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.pending = new ArrayList<>();
        this.enabled = true;
        this.listeners = new CopyOnWriteArrayList();
    }

    public void handleOnBackPressed() {
        activity.webView.evaluateJavascript(
                "(typeof window.onAndroidBack === 'function') ? window.onAndroidBack() === true : false",
                new ExitConfirmCallback(activity));
    }
}
