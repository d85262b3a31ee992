/*
 * Keeps the SpeechEvents registered with the activity.
 */
package helpers;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerRegistry {
    public final CopyOnWriteArrayList<SpeechEvent> events = new CopyOnWriteArrayList<>();

    public void register(SpeechEvent event) {
        events.add(event);
    }
}
