/*
 * Lets window content extend into the display cutout on the short screen edges.
 */
package app.web;

import android.view.WindowManager;

public abstract class WindowCutoutUtil {
    public static void enableShortEdgesCutout(WindowManager.LayoutParams layoutParams) {
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
