/*
 * The start command's host: runs the real MainActivity under Robolectric and plays the page's and
 * the device's part, one action a line from standard input (see README). It holds no logic of
 * the app: each action goes to the object the app registered, then the main looper runs and
 * what came back and what the app did is printed.
 */
package com.example.superrepaso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives MainActivity as a JUnit test so that Robolectric can run it: main sets a system property,
 * runs this class through JUnitCore, and run() builds the activity, then reads standard input
 * until it ends. Each line is split into an action and arguments, handed to act, the main looper
 * is idled, and report prints what changed. Several fields carry state between reports: the
 * utterance list, lastJsResult, dialogsSeen and permissionsSeen. Each report clears or advances
 * them, so every event is printed once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingTextToSpeech.class)
public class StartApp {
    /**
     * Autoflush, so each println reaches the console at once and interleaves in order with the log
     * lines that run() routes here.
     */
    static final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    /**
     * The property must be set before runClasses, because run() reads it with Boolean.getBoolean.
     * The exit code is 0 only if the test passed, and each failure's stack trace is printed first.
     */
    public static void main(String[] args) {
        // "late": the speech engine reports ready only on the action "ready".
        System.setProperty("startapp.late", String.valueOf(args.length > 0 && args[0].equals("late")));
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Records each utterance the engine is asked to speak, with its id, pitch and rate. */
    @Implements(TextToSpeech.class)
    public static class RecordingTextToSpeech extends ShadowTextToSpeech {
        /**
         * Static, so the shadow and report() share it. speak appends, and report() prints
         * everything collected since the last report and then clears the list.
         */
        static final List<String> utterances = new ArrayList<>();

        @Override
        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // Bundle.getInt gives 0 for a missing key, so a pitch or rate never set prints 0.0. A
            // stored 150 prints 1.5.
            Bundle engineParams = ReflectionHelpers.getField(getLastTextToSpeechInstance(), "mParams");
            utterances.add("\"" + text + "\" id=" + utteranceId + " pitch=" + engineParams.getInt("pitch") / 100f
                    + " rate=" + engineParams.getInt("rate") / 100f);
            // Calling super keeps the shadow's own bookkeeping and return value as they would be
            // without this override.
            return super.speak(text, queueMode, params, utteranceId);
        }
    }

    MainActivity activity;
    /**
     * The number of shown dialogs already printed, so report() prints only the later ones.
     */
    int dialogsSeen;
    /**
     * The last permission request printed, compared by identity so that the same request is not
     * printed twice.
     */
    ShadowActivity.PermissionsRequest permissionsSeen;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output into the same stream as the report lines.
        ShadowLog.stream = out;
        // setup() takes the activity through create, start, post-create, resume and visible before
        // any input is read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.webView;
        // The object the activity registered under this name. Every action that act does not
        // handle is invoked on it by reflection.
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidNative");
        out.println("started: " + shadowOf(webView).getLastLoadedUrl() + " package=" + activity.getPackageName());
        // Without "late", the engine is reported ready right after start, before the first input
        // line.
        if (!Boolean.getBoolean("startapp.late")) engineReady();
        // Prints false if the executor has not terminated within five seconds.
        out.println("emoji executor shut down: " + activity.emojiExecutor.awaitTermination(5, TimeUnit.SECONDS));
        printBars();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            // Blank lines and lines starting with # are neither echoed nor acted on.
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            int space = line.indexOf(' ');
            String action = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1);
            // For "x a |  | b", the arguments are ["a", "", "b"]: limit -1 keeps empty pieces. A
            // bare action gets an empty list, not [""].
            List<String> args = rest.isEmpty() ? List.of() : Arrays.asList(rest.split(" \\| ", -1));
            try {
                // Any exception, including a missing argument or one wrapped by reflection, is
                // printed for this line only, and reading goes on with the next.
                Object returned = act(bridge, webView, action, args);
                // Runs everything the action posted to the main thread, so the returned value and
                // the report reflect its effects.
                shadowOf(Looper.getMainLooper()).idle();
                if (returned != null) out.println("  returned: " + returned);
                report();
            } catch (Exception e) {
                out.println("  error: " + e);
            }
        }
    }

    /**
     * Names not matched here fall through to the bridge. A missing argument throws
     * IndexOutOfBoundsException, which run() prints.
     */
    Object act(Object bridge, WebView webView, String action, List<String> args) throws Exception {
        switch (action) {
            case "ready": engineReady(); return null;
            case "alert":
                return webView.getWebChromeClient().onJsAlert(webView, "file:///android_asset/index.html", args.get(0), jsResult());
            case "confirm":
                return webView.getWebChromeClient().onJsConfirm(webView, "file:///android_asset/index.html", args.get(0), jsResult());
            case "press": press(args.get(0)); return null;
            case "link":
                return webView.getWebViewClient().shouldOverrideUrlLoading(webView, request(Uri.parse(args.get(0))));
            case "choose":
                return webView.getWebChromeClient().onShowFileChooser(webView,
                        uris -> out.println("  page got uris: " + Arrays.toString((Uri[]) uris)), null);
            case "pick": pick(args); return null;
            case "permission": return permission(webView, args);
            case "back":
                activity.onBackPressed();
                // Plays the page's answer to the script the activity evaluated last. The literal
                // "null" sends a Java null.
                shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value(args.get(0)));
                return null;
            case "resume":
                // Pausing and then resuming imitates returning to the app. The bar state is
                // printed afterwards.
                activity.onPause();
                activity.onResume();
                printBars();
                return null;
            case "focus":
                activity.onWindowFocusChanged(true);
                printBars();
                return null;
            default:
                return callBridge(bridge, action, args);
        }
    }

    /**
     * Calls the init listener the TextToSpeech was built with, runs what it posted, and reports,
     * so speech queued while waiting is printed now.
     */
    void engineReady() {
        ShadowTextToSpeech tts = shadowOf(activity.tts);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        out.println("speech engine ready");
        report();
    }

    /**
     * Uses the first public method with this name, the JavascriptInterface annotation and as many
     * parameters as arguments. float and boolean parameters are parsed: anything but "true",
     * ignoring case, is false. A null argument to a float parameter throws. Every other parameter
     * gets the string. A void method gives null, so run() prints no "returned" line; a null return
     * prints "null".
     */
    Object callBridge(Object bridge, String name, List<String> args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    String arg = value(args.get(i));
                    values[i] = type == float.class ? Float.parseFloat(arg) : type == boolean.class ? Boolean.parseBoolean(arg) : arg;
                }
                Object returned = method.invoke(bridge, values);
                return method.getReturnType() == void.class ? null : String.valueOf(returned);
            }
        }
        throw new IllegalArgumentException("AndroidNative has no " + name + " with " + args.size() + " arguments");
    }

    static String value(String arg) {
        return arg.equals("null") ? null : arg;
    }

    /**
     * Set by every alert or confirm, replacing the previous one, and cleared once report() has
     * printed its cancellation.
     */
    static JsResult lastJsResult;

    static JsResult jsResult() {
        // Robolectric's JsResult shadow only records cancel(), so report() tells of it.
        lastJsResult = new JsResult(result -> out.println("  page got: " + result.getResult()));
        return lastJsResult;
    }

    /**
     * Checks positive, then negative, then neutral, and clicks the first button whose text equals
     * the argument exactly. The latest dialog must be an AlertDialog.
     */
    void press(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && text.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + text);
    }

    /**
     * Answers the next activity started for result. No URIs gives RESULT_CANCELED with an empty
     * intent. One URI is set as data. "a | b | c" gives clip data with three items and no data.
     */
    void pick(List<String> uris) {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        if (uris.size() == 1) data.setData(Uri.parse(uris.get(0)));
        if (uris.size() > 1) {
            ClipData clip = ClipData.newRawUri("", Uri.parse(uris.get(0)));
            for (String uri : uris.subList(1, uris.size())) clip.addItem(new ClipData.Item(Uri.parse(uri)));
            data.setClipData(clip);
        }
        // Passing the chooser's own intent lets Robolectric find its request code.
        shadowOf(activity).receiveResult(chooser.intent, uris.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /**
     * The origin is fixed and the resources are the arguments as given. grant and deny only print,
     * and an empty argument list gives an empty array.
     */
    static Object permission(WebView webView, List<String> resources) {
        webView.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/index.html"); }
            @Override public String[] getResources() { return resources.toArray(new String[0]); }
            @Override public void grant(String[] granted) { out.println("  granted: " + Arrays.toString(granted)); }
            @Override public void deny() { out.println("  denied"); }
        });
        return null;
    }

    /**
     * Only the URL varies: the request is always a main-frame GET with a gesture, no redirect and
     * no headers.
     */
    static WebResourceRequest request(Uri uri) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    void printBars() {
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        int visible = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        // Hidden only when both bar types are absent from the requested visible types. With just
        // the status bar hidden, visible & bars is still non-zero, so this prints false.
        out.println("  system bars hidden: " + ((visible & bars) == 0) + ", behavior: "
                + activity.getWindow().getInsetsController().getSystemBarsBehavior()
                + ", edge to edge: " + !activity.getWindow().decorFitsSystemWindows());
    }

    /**
     * Prints only what is new since the last report. The cancelled result is cleared, utterances
     * are cleared, the vibration is cancelled, dialogs are counted, started intents are drained
     * and the permission request is remembered.
     */
    void report() {
        if (lastJsResult != null && shadowOf(lastJsResult).wasCancelled()) {
            out.println("  page got: false");
            lastJsResult = null;
        }
        for (String utterance : RecordingTextToSpeech.utterances) out.println("  spoke: " + utterance);
        RecordingTextToSpeech.utterances.clear();
        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        ShadowVibrator vibration = shadowOf(vibrator);
        if (vibration.isVibrating()) {
            // A pattern is printed when one was set; otherwise the single duration is printed.
            out.println("  vibrated: " + (vibration.getPattern() != null ? Arrays.toString(vibration.getPattern()) : vibration.getMilliseconds() + " ms"));
            // Stops the vibration so the next report does not print the same one again.
            vibrator.cancel();
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs.subList(dialogsSeen, dialogs.size())) {
            // Every dialog shown is cast to AlertDialog. Only positive and negative buttons with
            // non-empty text are listed.
            AlertDialog alert = (AlertDialog) dialog;
            StringBuilder buttons = new StringBuilder();
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (alert.getButton(which) != null && alert.getButton(which).getText().length() > 0) {
                    buttons.append(" [").append(alert.getButton(which).getText()).append("]");
                }
            }
            out.println("  dialog: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage() + buttons);
        }
        dialogsSeen = dialogs.size();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // For an intent that wraps another under EXTRA_INTENT, such as a chooser, the wrapped
            // intent is printed as well.
            out.println("  started: " + intent + (intent.hasExtra(Intent.EXTRA_INTENT) ? " for " + intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : ""));
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != permissionsSeen) {
            out.println("  asked for permissions: " + Arrays.toString(asked.requestedPermissions));
            permissionsSeen = asked;
        }
        // A state rather than an event, so this line repeats in every report once the activity is
        // finishing.
        if (activity.isFinishing()) out.println("  activity finishing");
    }
}
