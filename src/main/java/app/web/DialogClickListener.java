/*
 * A button handler shared by the app's dialogs. Kinds 0 and 2 confirm the held JsResult, kind 1
 * cancels it, and any other kind treats the payload as the activity and finishes it. A null
 * JsResult is ignored, and the button index passed to onClick is never used.
 */
package app.web;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.example.superrepaso.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * A JsResult for kinds 0 to 2 and the MainActivity otherwise; the wrong type throws
     * ClassCastException.
     */
    public final Object payload;

    public DialogClickListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0: {
                JsResult jsResult = (JsResult) this.payload;
                if (jsResult != null) {
                    jsResult.confirm();
                }
                return;
            }
            case 1: {
                JsResult jsResult = (JsResult) this.payload;
                if (jsResult != null) {
                    jsResult.cancel();
                }
                return;
            }
            case 2: {
                JsResult jsResult = (JsResult) this.payload;
                if (jsResult != null) {
                    jsResult.confirm();
                }
                return;
            }
            default: {
                ((MainActivity) this.payload).finish();
            }
        }
    }
}
