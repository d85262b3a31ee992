/*
 * Runs one activity job on the UI thread, chosen by mode: 1 speaks the text parked while the
 * engine was not ready, 2 asks for permissions, 3 leaves the app, 4 stops speech, and 5 (an
 * utterance done) or 6 (an utterance failed) play the next queued segment.
 */
package activity;

import com.example.superrepaso.MainActivity;

public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public ActivityTask(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 1 -> {
                if (activity.pendingSpeech != null) {
                    MainActivity.WebAppInterface.speakPendingImpl(activity,
                            (String) activity.pendingSpeech.first, (String) activity.pendingSpeech.second);
                }
            }
            case 2 -> MainActivity.WebAppInterface.requestAppPermissionsImpl(activity);
            case 3 -> MainActivity.WebAppInterface.exitAppImpl(activity);
            case 4 -> MainActivity.WebAppInterface.stopImpl(activity);
            default -> activity.playNextSegment();
        }
    }
}
