/*
 * An activity-result contract chosen by mode; mode 6 starts the given intent for its result.
 */
package androidx.lifecycle;

import android.content.Intent;

public final class g0_2 {
    public final int mode;

    public g0_2(int mode) {
        this.mode = mode;
    }

    public Intent createIntent(Intent input) {
        return input;
    }
}
