/*
 * Handles a dialog that is dismissed without a button by cancelling the held JsResult, so the
 * page's pending alert or confirm still gets an answer. Both kinds behave the same, and a null
 * result is skipped.
 */
package app.web;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    /**
     * The arguments come in the order result then kind, the reverse of DialogClickListener.
     */
    public DialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0: {
                if (this.result != null) {
                    this.result.cancel();
                }
                return;
            }
            default: {
                if (this.result != null) {
                    this.result.cancel();
                }
            }
        }
    }
}
