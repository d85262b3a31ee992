/*
 * Lets window content extend into the display cutout on the short screen edges.
 */
package app.web;

import android.view.WindowManager;

public abstract class WindowCutoutUtil {
    public static void enableShortEdgesCutout(WindowManager.LayoutParams layoutParams) {
        layoutParams.layoutInDisplayCutoutMode = 1;
    }
}
