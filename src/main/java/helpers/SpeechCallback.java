/*
 * A speech listener that WebAppTask's last mode registers; nothing in the app creates one yet.
 */
package helpers;

public interface SpeechCallback {
}
