/*
 * The system-bar controller that hideSystemBars picks for API 26 and up (see BarsController).
 */
package insets;

import android.view.Window;

import androidx.lifecycle.y_2;

import compat.BarsController;

public final class InsetsControllerApi26 extends BarsController {
    public InsetsControllerApi26(Window window, y_2 decorViewHolder, int mode) {
        super(window, decorViewHolder, mode);
    }
}
