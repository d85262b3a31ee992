/*
 * MainActivity's base, on the platform's Activity: activity results go to the callback of the
 * launcher that started them, and the back key goes to the registered back-press callbacks.
 */
package activity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import result.ResultContract;
import result.ResultLauncher;

/**
 * Each launcher's request code is the launcher count after adding it, so the first registered gets
 * 1 and the second 2. No launcher gets 0, and launchers are only ever added, so codes stay unique
 * for this activity.
 */
public abstract class BaseActivity extends Activity {
    private final List<ResultLauncher> launchers = new ArrayList<>();
    private final BackPressDispatcher backPressDispatcher = new BackPressDispatcher();

    public final ResultLauncher registerForActivityResult(ResultContract contract, ResultLaunchCallback callback) {
        ResultLauncher launcher = new ResultLauncher(this, contract, callback, launchers.size() + 1);
        launchers.add(launcher);
        return launcher;
    }

    public final BackPressDispatcher getOnBackPressedDispatcher() {
        return backPressDispatcher;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first launcher whose code matches takes the result and the loop stops there. A
        // code that no launcher registered goes to the platform's own handling.
        for (ResultLauncher launcher : launchers) {
            if (launcher.requestCode == requestCode) {
                launcher.callback.onActivityResult(resultCode, data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The newest enabled callback takes the press. With none registered or none enabled, the
        // platform's default back handling runs.
        if (!backPressDispatcher.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops every callback this activity registered before the platform tears the activity
        // down.
        backPressDispatcher.removeCallbacks(this);
        super.onDestroy();
    }
}
