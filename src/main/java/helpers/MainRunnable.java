/*
 * A UI-thread job for the chrome client. Mode 2 grants a page's PermissionRequest the resources
 * it asked for.
 */
package helpers;

import android.webkit.PermissionRequest;

public final class MainRunnable implements Runnable {
    public final int mode;
    public final Object payload;

    public MainRunnable(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        if (this.mode == 2) {
            PermissionRequest request = (PermissionRequest) this.payload;
            request.grant(request.getResources());
        }
    }
}
