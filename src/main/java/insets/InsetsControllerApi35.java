/*
 * The system-bar controller that hideSystemBars picks for API 35 and up (see BarsController).
 */
package insets;

import android.view.Window;

import compat.BarsController;

import tuple.ValueHolder;

public final class InsetsControllerApi35 extends BarsController {
    public InsetsControllerApi35(Window window, ValueHolder decorViewHolder, int mode) {
        super(window, decorViewHolder, mode);
    }
}
