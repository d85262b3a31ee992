/*
 * The system-bar controller that hideSystemBars picks for API 35 and up (see BarsController).
 */
package insets;

import android.view.Window;

import androidx.lifecycle.y_2;

import compat.BarsController;

public final class InsetsControllerApi35 extends BarsController {
    public InsetsControllerApi35(Window window, y_2 decorViewHolder, int mode) {
        super(window, decorViewHolder, mode);
    }
}
