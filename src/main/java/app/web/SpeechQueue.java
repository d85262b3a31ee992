/*
 * Holds speech state for the activity: a pending list and a copy-on-write listener list, both
 * created empty, with the ready flag set to true at construction.
 */
package app.web;

import com.example.superrepaso.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SpeechQueue {
    public final MainActivity activity;
    public final ArrayList pending;
    public final boolean ready;
    public final CopyOnWriteArrayList listeners;

    public SpeechQueue(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.pending = new ArrayList<>();
        this.ready = true;
        this.listeners = new CopyOnWriteArrayList();
    }
}
