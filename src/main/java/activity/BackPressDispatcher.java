/*
 * Holds the back-press callbacks with the activity that owns each; the newest enabled one handles
 * a back press, and an owner's callbacks go when it is destroyed.
 */
package activity;

import android.app.Activity;

import app.web.BackPressCallback;

import java.util.ArrayList;
import java.util.List;

public final class BackPressDispatcher {
    private final List<BackPressCallback> callbacks = new ArrayList<>();
    private final List<Activity> owners = new ArrayList<>();

    public void addCallback(Activity owner, BackPressCallback callback) {
        owners.add(owner);
        callbacks.add(callback);
    }

    void removeCallbacks(Activity owner) {
        for (int i = owners.size() - 1; i >= 0; i--) {
            if (owners.get(i) == owner) {
                owners.remove(i);
                callbacks.remove(i);
            }
        }
    }

    // Returns whether a callback took the back press.
    boolean onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).enabled) {
                callbacks.get(i).handleOnBackPressed();
                return true;
            }
        }
        return false;
    }
}
