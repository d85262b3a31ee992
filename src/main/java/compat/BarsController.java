/*
 * Base of the system-bar controllers. Mode 1 drives the window's WindowInsetsController (API 30+),
 * mode 0 the decor view's system-UI flags. configure() lets hidden bars come back only as
 * transient bars on a swipe, and hide() hides the status and navigation bars.
 */
package compat;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import tuple.ValueHolder;

public abstract class BarsController {
    public final Window window;
    public final ValueHolder decorViewHolder;
    public final int mode;

    protected BarsController(Window window, ValueHolder decorViewHolder, int mode) {
        this.window = window;
        this.decorViewHolder = decorViewHolder;
        this.mode = mode;
    }

    public void configure() {
        if (mode == 1) {
            window.getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            setFlags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public void hide() {
        if (mode == 1) {
            window.getInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        } else {
            setFlags(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private void setFlags(int flags) {
        View decorView = (View) decorViewHolder.value;
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | flags);
    }
}
