/*
 * Starts an intent for a result; BaseActivity hands the result to this launcher's callback.
 */
package result;

import android.app.Activity;
import android.content.Intent;

import activity.ResultLaunchCallback;

public final class ResultLauncher {
    public final Activity activity;
    public final ResultContract contract;
    public final ResultLaunchCallback callback;
    /**
     * BaseActivity matches a result's request code against this value to pick the callback that
     * receives the result.
     */
    public final int requestCode;

    public ResultLauncher(Activity activity, ResultContract contract, ResultLaunchCallback callback, int requestCode) {
        this.activity = activity;
        this.contract = contract;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public void launch(Intent intent) {
        // createIntent returns its input unchanged, so the given intent is started exactly as
        // built, under this launcher's code.
        activity.startActivityForResult(contract.createIntent(intent), requestCode);
    }
}
