/*
 * The system-bar controller that hideSystemBars picks for API 26 and up (see BarsController).
 */
package insets;

import android.view.Window;

import compat.BarsController;

import tuple.ValueHolder;

public final class InsetsControllerApi26 extends BarsController {
    public InsetsControllerApi26(Window window, ValueHolder decorViewHolder, int mode) {
        super(window, decorViewHolder, mode);
    }
}
