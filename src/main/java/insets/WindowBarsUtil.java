/*
 * Lays the window's content out edge to edge, behind the system bars.
 */
package insets;

import android.view.Window;

public abstract class WindowBarsUtil {
    public static void applyBars35(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void applyBars30(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
