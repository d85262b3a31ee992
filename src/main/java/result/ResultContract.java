/*
 * An activity-result contract chosen by mode; mode 6 starts the given intent for its result.
 */
package result;

import android.content.Intent;

public final class ResultContract {
    public final int mode;

    public ResultContract(int mode) {
        this.mode = mode;
    }

    public Intent createIntent(Intent input) {
        return input;
    }
}
