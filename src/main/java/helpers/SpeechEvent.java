/*
 * A SpeechCallback bound to the activity, as kept by MainActivity.listenerRegistry.
 */
package helpers;

import com.example.superrepaso.MainActivity;

public final class SpeechEvent {
    public final SpeechCallback callback;
    public final MainActivity activity;

    public SpeechEvent(SpeechCallback callback, MainActivity activity) {
        this.callback = callback;
        this.activity = activity;
    }
}
