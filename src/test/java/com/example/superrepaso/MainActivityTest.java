/*
 * Drives a fully set-up MainActivity under Robolectric and checks it from the outside. The checks
 * cover the bridge the page sees as "AndroidNative", speech through the shadowed TextToSpeech,
 * vibration patterns, outside links and link loading, stored values, page dialogs, the file
 * chooser, page permissions and the back key. Each test gets a fresh activity from start(). Bridge
 * calls post their work to the UI thread, so tests call idle() to run the main looper before
 * asserting.
 */
package com.example.superrepaso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.WindowInsets;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    MainActivity.WebAppInterface bridge;
    ShadowTextToSpeech tts;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.webView;
        bridge = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidNative");
        tts = shadowOf(activity.tts);
    }

    /**
     * Runs every job waiting on the main looper, such as the ActivityTask posts made by bridge
     * calls.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The engine counts as ready only after its init listener gets SUCCESS. Until then, speech is
     * held back instead of spoken.
     */
    void engineReady() {
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    /**
     * Masks the requested visible types with the status and navigation bars; the result is 0 only
     * when both are hidden.
     */
    boolean barsHidden() {
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == 0;
    }

    @Test
    public void startsFullScreenWithPageBridgeAndEmojiLoad() throws Exception {
        assertEquals("com.example.superrepaso", activity.getPackageName());
        assertNotNull(activity.getAssets().open("index.html"));
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertTrue(barsHidden());
        // Bars are shown by hand before a pause and resume, and again before a focus gain, to
        // check that each of these hides them again.
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        controller.pause().resume();
        assertTrue(barsHidden());
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        activity.onWindowFocusChanged(true);
        assertTrue(barsHidden());
        // The emoji executor terminates only after the load callback shuts it down, which happens
        // whether the font loaded or failed.
        assertTrue(activity.emojiExecutor.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void speaksCleanedTextWithVoiceTable() {
        engineReady();
        // Cleaning drops the ** markers and the arrow and turns the trailing dots into one, so
        // "**Hola** ➔ mundo..." is spoken as "Hola mundo.".
        bridge.speak("**Hola** ➔ mundo...");
        idle();
        assertEquals("Hola mundo.", tts.getLastSpokenText());
        // Reads the engine's private parameter bundle by reflection. The same bundle is read again
        // after the next call, so its values reflect the latest utterance.
        Bundle params = ReflectionHelpers.getField(activity.tts, "mParams");
        assertEquals(115, params.getInt("pitch"));
        bridge.speak("Good morning", "en-GB");
        idle();
        assertEquals("Good morning", tts.getLastSpokenText());
        // An en-GB utterance gets a different pitch, and its own rate, from the default Spanish
        // one.
        assertEquals(122, params.getInt("pitch"));
        assertEquals(94, params.getInt("rate"));
        // Clearing first means the null below proves that nothing was spoken for text that cleans
        // to blank.
        tts.clearLastSpokenText();
        bridge.speak("  ** ");
        idle();
        assertNull(tts.getLastSpokenText());
    }

    @Test
    public void speechBeforeEngineIsReadyIsSpokenOnceReady() {
        // Before the engine is ready the text is held back, so nothing is spoken yet.
        bridge.speak("Hola");
        idle();
        assertTrue(tts.getSpokenTextList().isEmpty());
        engineReady();
        // Moves the looper clock on by a second so that a delayed post also runs; the held text is
        // then spoken exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(List.of("Hola"), tts.getSpokenTextList());
    }

    @Test
    public void segmentsPlayOneAfterAnotherAndStopEmptiesQueue() {
        engineReady();
        // The "**" segment cleans to nothing and is skipped, while the other two play in order,
        // with the second in English.
        bridge.speakSegments("[{\"text\":\"Uno\"},{\"text\":\"**\"},{\"text\":\"Two\",\"lang\":\"en-GB\"}]");
        idle();
        assertEquals(List.of("Uno", "Two"), tts.getSpokenTextList());
        // Input that is not JSON speaks nothing, so the count stays at 2.
        bridge.speakSegments("not json");
        idle();
        assertEquals(2, tts.getSpokenTextList().size());

        // Stopping right after queuing empties the queue and stops the engine. Only "Uno" was
        // spoken, taking the total from 2 to 3.
        bridge.speakSegments("[{\"text\":\"Uno\"},{\"text\":\"Dos\"}]");
        bridge.stop();
        idle();
        assertTrue(activity.speechQueue.isEmpty());
        assertTrue(tts.isStopped());
        assertEquals(3, tts.getSpokenTextList().size());
    }

    @Test
    public void voiceChoicesSwitchVoiceAndTellThePage() {
        // The gender and voice name are stored in lower case.
        bridge.setVoicePreference("MALE", 1f, 1f, "Pablo");
        idle();
        assertEquals("male", activity.voiceGender);
        assertEquals("pablo", activity.voiceName);
        // Loading "Clara" returns true and switches the gender to female.
        assertTrue(bridge.loadVoice("Clara"));
        assertEquals("female", activity.voiceGender);
        // Two Spanish voices differ only in that one name carries a female marker. With the gender
        // set to female, the marked voice is the one chosen.
        Voice unmarked = new Voice("es-es-x-xyz-local", new Locale("es", "ES"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Set.of());
        Voice woman = new Voice("es-es-x-xyz#female_1-local", new Locale("es", "ES"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Set.of());
        ShadowTextToSpeech.addVoice(unmarked);
        ShadowTextToSpeech.addVoice(woman);
        engineReady();
        bridge.speak("Hola", "es-ES");
        idle();
        assertEquals(woman, tts.getCurrentVoice());
        // Downloading "leo" switches the gender to male and reports to the page through
        // onVoiceDownloadProgress, at 100 with 'ready'.
        bridge.downloadVoice("leo");
        idle();
        assertEquals("male", activity.voiceGender);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.onVoiceDownloadProgress(\"leo\", 100, 'ready')"));
    }

    @Test
    public void vibratesPatternsByType() {
        var vibrator = shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator());
        String[] types = {"error", "celebrate", "success"};
        // Each row is the timing pattern expected for the type at the same index in types.
        long[][] patterns = {{0, 110, 80, 140}, {0, 60, 50, 60, 50, 120}, {0, 45, 60, 55}};
        for (int i = 0; i < types.length; i++) {
            bridge.vibrate(types[i]);
            idle();
            assertArrayEquals(patterns[i], vibrator.getPattern());
        }
        // A null type gives a single 25 ms vibration instead of a pattern.
        bridge.vibrate(null);
        idle();
        assertEquals(25, vibrator.getMilliseconds());
    }

    @Test
    public void opensOnlyHttpsLinksOutside() {
        shadowOf(activity).clearNextStartedActivities();
        // A plain-http link, padded with spaces, starts no activity.
        bridge.openExternalUrl(" http://studycloud.example/a ");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An https link opens outside with ACTION_VIEW and the exact URL.
        bridge.openExternalUrl("https://studycloud.example/a");
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://studycloud.example/a", intent.getDataString());
    }

    /**
     * Builds a main-frame GET request with a user gesture for the URL. It returns whether the
     * client overrode the load; true means the WebView itself does not load it.
     */
    boolean follow(String url) {
        return webView.getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void pageLinksStayInsideOnlyForAssets() {
        shadowOf(activity).clearNextStartedActivities();
        // An asset URL, even with a fragment, is not overridden and loads inside the WebView.
        assertFalse(follow("file:///android_asset/index.html#otra"));
        // Plain http is overridden, so it is kept out of the WebView, and nothing is opened
        // outside either.
        assertTrue(follow("http://studycloud.example/a"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An https link is overridden and opened outside instead.
        assertTrue(follow("https://studycloud.example/a"));
        assertEquals("https://studycloud.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void asksPermissionsAndExits() {
        bridge.requestAppPermissions();
        idle();
        // The permissions are asked for together, in this order.
        assertArrayEquals(new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        bridge.exitApp();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storesReadsAndRemovesValues() {
        // A missing key reads as null. Saving and then removing the key returns it to null.
        assertNull(bridge.getLocalData("nivel"));
        assertTrue(bridge.saveLocalData("nivel", "3"));
        assertEquals("3", bridge.getLocalData("nivel"));
        assertTrue(bridge.removeLocalData("nivel"));
        assertNull(bridge.getLocalData("nivel"));
    }

    @Test
    public void pageDialogsAnswerThePage() {
        // Collects the result that each JsResult reports to its listener.
        List<Boolean> answers = new ArrayList<>();
        JsResult confirm = new JsResult(r -> answers.add(r.getResult()));
        webView.getWebChromeClient().onJsConfirm(webView, "", "¿Seguro?", confirm);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Seguro?", shadowOf(dialog).getMessage());
        // The negative button cancels the confirm.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(confirm).wasCancelled());
        webView.getWebChromeClient().onJsAlert(webView, "", "Hecho", new JsResult(r -> answers.add(r.getResult())));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(true), answers);
    }

    /**
     * Each value the page's file input receives is added to got. A true return means the activity
     * handles the chooser itself.
     */
    void choose(List<Uri[]> got) {
        ValueCallback<Uri[]> callback = got::add;
        assertTrue(webView.getWebChromeClient().onShowFileChooser(webView, callback, null));
    }

    @Test
    public void fileInputGetsPickedUris() {
        List<Uri[]> got = new ArrayList<>();
        Uri a = Uri.parse("content://fotos/1");
        Uri b = Uri.parse("content://fotos/2");
        choose(got);
        // A second chooser while the first is still open answers the first with null.
        choose(got);
        assertNull(got.get(0));
        // The started intent is a chooser that wraps an ACTION_GET_CONTENT intent in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        // A multiple pick in the clip data arrives as both uris, in order.
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        data.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{a, b}, got.get(1));

        choose(got);
        // A single data uri with no clip data arrives as a one-element array.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, got.get(2));
        choose(got);
        // A cancel answers null and clears the pending callback field.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got.get(3));
        assertNull(activity.fileChooserCallback);
    }

    @Test
    public void pagePermissionRequestIsGranted() {
        List<String[]> granted = new ArrayList<>();
        // The page's audio-capture request is granted with exactly the resources it asked for.
        webView.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/index.html"); }
            @Override public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted.add(resources); }
            @Override public void deny() { }
        });
        idle();
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted.get(0));
    }

    /**
     * Presses back, then feeds the page's answer to the last evaluateJavascript callback, and runs
     * the posted jobs.
     */
    void back(String pageAnswer) {
        activity.onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        idle();
    }

    @Test
    public void backAsksThePageThenOffersToLeave() {
        // "true" means the page handled the press itself, so no dialog appears.
        back("true");
        assertNull(ShadowDialog.getLatestDialog());
        // "false" brings up the leave dialog, and its negative button keeps the activity open.
        back("false");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Quieres salir de la aplicación?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        // A null answer also brings up the dialog, and its positive button finishes the activity.
        back(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
