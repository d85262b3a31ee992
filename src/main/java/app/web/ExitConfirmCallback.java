/*
 * Takes a string value from the WebView, and when it is "false" or null, asks the user whether to
 * leave the app. Choosing to exit finishes the activity through DialogClickListener kind 3.
 */
package app.web;

import android.app.AlertDialog;
import android.webkit.ValueCallback;

import com.example.superrepaso.MainActivity;

import util.Equality;

public final class ExitConfirmCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public ExitConfirmCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(String value) {
        if (Equality.areEqual(value, "false") || value == null) {
            try {
                // The negative button has no listener, so it only closes the dialog; if the dialog
                // cannot be shown, the activity finishes at once.
                new AlertDialog.Builder(this.activity).setTitle("TuRepaso").setMessage("¿Quieres salir de la aplicación?").setPositiveButton("Sí, salir", new DialogClickListener(3, this.activity)).setNegativeButton("Seguir jugando", null).create().show();
            } catch (Exception unused) {
                this.activity.finish();
            }
        }
    }
}
