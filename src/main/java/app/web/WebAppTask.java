/*
 * Defers one bridge action onto the activity as a Runnable. The mode fixed at construction picks
 * which static MainActivity.WebAppInterface helper receives the string payload: 0 speaks segments,
 * 1 vibrates, 2 opens a URL and 3 downloads a voice. Any other mode treats the payload as a
 * SpeechCallback and registers a new SpeechEvent for it with the activity's listener registry.
 */
package app.web;

import helpers.SpeechCallback;
import helpers.SpeechEvent;

import com.example.superrepaso.MainActivity;

/** Runs one WebAppInterface action on the activity; the mode selects which. */
public final class WebAppTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    /**
     * Cast in run() to the type the mode expects: a String for modes 0 to 3 and a SpeechCallback
     * otherwise. A mismatch throws ClassCastException.
     */
    public final Object payload;

    public WebAppTask(MainActivity mainActivity, Object payload, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity.WebAppInterface.speakSegmentsImpl(this.activity, (String) this.payload);
                return;
            }
            case 1: {
                MainActivity.WebAppInterface.vibrateImpl(this.activity, (String) this.payload);
                return;
            }
            case 2: {
                MainActivity.WebAppInterface.openExternalUrlImpl((String) this.payload, this.activity);
                return;
            }
            case 3: {
                MainActivity.WebAppInterface.downloadVoiceImpl(this.activity, (String) this.payload);
                return;
            }
            default: {
                this.activity.listenerRegistry.register(new SpeechEvent((SpeechCallback) this.payload, this.activity));
            }
        }
    }

    /**
     * Shortcut for the URL-opening task, the same as passing mode 2.
     */
    public WebAppTask(MainActivity mainActivity, String payload) {
        this.mode = 2;
        this.payload = payload;
        this.activity = mainActivity;
    }
}
