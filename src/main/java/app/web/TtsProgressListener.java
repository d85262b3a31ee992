/*
 * Passes text-to-speech progress to the activity's UI thread. Completion posts ActivityTask mode
 * 5, and an error posts mode 6 after logging the utterance id; start is ignored.
 */
package app.web;

import activity.ActivityTask;

import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.example.superrepaso.MainActivity;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final MainActivity activity;

    public TtsProgressListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDone(String utteranceId) {
        // These callbacks do not arrive on the main thread, so the work is posted through
        // runOnUiThread.
        this.activity.runOnUiThread(new ActivityTask(this.activity, 5));
    }

    @Override
    public final void onError(String utteranceId) {
        Log.w("TuRepaso", "TTS error en locución: " + utteranceId);
        this.activity.runOnUiThread(new ActivityTask(this.activity, 6));
    }

    @Override
    public final void onStart(String utteranceId) {
    }
}
