/*
 * Static helpers that build vibration effects and turn on Safe Browsing for WebView settings, with
 * no shared state.
 */
package app.web;

import android.os.VibrationEffect;
import android.webkit.WebSettings;

public abstract class HapticSafetyUtil {
    public static VibrationEffect oneShotVibration() {
        // Plays for 25 ms at the device's default amplitude.
        return VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static VibrationEffect waveformVibration(long[] waveform, int[] amplitudes) {
        // A repeat index of -1 plays the waveform once.
        return VibrationEffect.createWaveform(waveform, amplitudes, -1);
    }

    public static void enableSafeBrowsing(WebSettings webSettings) {
        webSettings.setSafeBrowsingEnabled(true);
    }
}
