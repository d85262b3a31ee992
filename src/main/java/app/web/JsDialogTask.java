/*
 * Shows a JavaScript confirm (mode 0) or alert (any other mode) as a native dialog. Each button
 * and the cancel action are wired to the matching JsResult through DialogClickListener and
 * DialogCancelListener. Every path, including a failure to show the dialog, answers the JsResult,
 * because the page's script waits until it is answered.
 */
package app.web;

import android.app.AlertDialog;
import android.webkit.JsResult;

import com.example.superrepaso.MainActivity;

public final class JsDialogTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String message;
    public final JsResult result;

    public JsDialogTask(MainActivity activity, String message, JsResult result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                try {
                    // Accept confirms and Cancel cancels, and dismissing the dialog also cancels;
                    // a null message is shown as empty text.
                    new AlertDialog.Builder(this.activity).setTitle("TuRepaso").setMessage(this.message != null ? this.message : "").setPositiveButton("Aceptar", new DialogClickListener(0, this.result)).setNegativeButton("Cancelar", new DialogClickListener(1, this.result)).setOnCancelListener(new DialogCancelListener(this.result, 0)).show();
                } catch (Exception unused) {
                    // If the dialog cannot be shown, the result is confirmed rather than left
                    // pending, so the page's confirm() returns true.
                    if (this.result != null) {
                        this.result.confirm();
                    }
                }
                return;
            }
            default: {
                try {
                    // An alert has only an Accept button; dismissing it cancels the result.
                    new AlertDialog.Builder(this.activity).setTitle("TuRepaso").setMessage(this.message != null ? this.message : "").setPositiveButton("Aceptar", new DialogClickListener(2, this.result)).setOnCancelListener(new DialogCancelListener(this.result, 1)).show();
                } catch (Exception unused) {
                    if (this.result != null) {
                        this.result.confirm();
                    }
                }
            }
        }
    }
}
