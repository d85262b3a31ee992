/*
 * Answers the page's file input with what the picker returned: every uri of a multiple pick, the
 * single data uri otherwise, and null when cancelled or empty. The field is cleared, so the page
 * is answered once.
 */
package activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.example.superrepaso.MainActivity;

public final class ResultLaunchCallback {
    public final MainActivity activity;

    public ResultLaunchCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void onActivityResult(int resultCode, Intent data) {
        ValueCallback<Uri[]> callback = activity.fileChooserCallback;
        if (callback == null) return;
        Uri[] uris = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null && clip.getItemCount() > 0) {
                uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = clip.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                uris = new Uri[]{data.getData()};
            }
        }
        activity.fileChooserCallback = null;
        callback.onReceiveValue(uris);
    }
}
