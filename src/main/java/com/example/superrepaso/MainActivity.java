/*
 * Hosts a full-screen WebView that loads a bundled page and gives its scripts a native bridge for
 * speech, vibration, key-value storage, HTTPS requests to a fixed set of hosts, permissions and
 * closing the app. All speech goes through one TextToSpeech engine created in onCreate. Page text
 * is passed through cleanText and then either queued as segments or spoken at once, and every
 * utterance first runs applyVoiceSettings, which derives language, pitch, rate and a scored voice
 * choice from voiceGender and voiceName. ttsReady is set asynchronously by onInit and decides
 * whether a single utterance is spoken immediately or parked in pendingSpeech for a delayed retry.
 * Lifecycle callbacks keep the system bars hidden, stop speech on pause, and release the engine
 * and WebView on destroy.
 */
package com.example.superrepaso;

import activity.ActivityTask;
import activity.BaseActivity;
import activity.ResultLaunchCallback;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.web.BackPressCallback;
import app.web.BackgroundTask;
import app.web.HapticSafetyUtil;
import app.web.RepasoChromeClient;
import app.web.RepasoWebViewClient;
import app.web.SpeechSegment;
import app.web.TtsProgressListener;
import app.web.WebAppTask;
import app.web.WindowCutoutUtil;

import checks.StringChecks;

import compat.BarsController;

import emoji.EmojiLoader;

import helpers.ListenerRegistry;

import insets.InsetsControllerApi26;
import insets.InsetsControllerApi30;
import insets.InsetsControllerApi35;
import insets.WindowBarsUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import result.ResultContract;
import result.ResultLauncher;

import text.TextUtil;

import tuple.ValueHolder;
import tuple.ValuePair;

/**
 * Activity that is also the engine's init listener, so onInit is called on this instance once the
 * engine created in onCreate finishes binding.
 */
@SuppressWarnings({"deprecation", "unused"})
public final class MainActivity extends BaseActivity implements TextToSpeech.OnInitListener {

    public static final int STABILITY = 0;

    // ==========================================
    // CAMPOS DE CONFIGURACIÓN, ESTADO Y TTS
    // ==========================================
    public WebView webView;
    // Becomes true in onInit on success, and also when language setup throws after a successful
    // init. speakImpl reads it to choose between speaking now and deferring.
    public boolean ttsReady = false;
    public TextToSpeech tts;

    // Concurrent queue because it is filled and cleared from UI-thread tasks and read by
    // playNextSegment. speakImpl, speakSegmentsImpl and stopSpeech each empty it before doing
    // anything else.
    public final java.util.concurrent.ConcurrentLinkedQueue<SpeechSegment> speechQueue = new java.util.concurrent.ConcurrentLinkedQueue<>();
    
    // Text and language pair held by speakImpl while the engine is not ready. speakPendingImpl
    // only speaks while this is still non-null, so clearing it cancels the deferred utterance.
    public ValuePair pendingSpeech;
    // voiceGender and voiceName are lowercased by the bridge setters and read on every utterance
    // by applyVoiceSettings and pickBestVoice. The defaults select the female branch.
    public String voiceGender = "female";
    public String voiceName  = "clara";

    // Registered in a field initializer, so registration happens at construction, before the
    // activity reaches STARTED, which the activity-result API requires.
    public final ResultLauncher activityResultLauncher = registerForActivityResult(
        new ResultContract(6),
        new ResultLaunchCallback(this)
    );

    public ValueCallback<Uri[]> fileChooserCallback;

    public final ListenerRegistry listenerRegistry = new ListenerRegistry();

    // The emoji font's load, started once in onCreate on its own single thread; the load shuts it
    // down when it ends.
    public ThreadPoolExecutor emojiExecutor;

    // --- HELPERS DE VOCES ---
    public static boolean isFemaleVoice(String n) {
        // Plain substring test on the lowercased name; for example, a name like voice_carmen
        // matches through "carmen". A name can match both this and isMaleVoice, and pickBestVoice
        // then adds both the bonus and the penalty.
        String lower = n.toLowerCase(java.util.Locale.ROOT);
        return lower.contains("female") ||
               lower.contains("f0") ||
               lower.contains("-f-") ||
               lower.contains("-a-") ||
               lower.contains("-c-") ||
               lower.contains("-g-") ||
               lower.contains("eea") ||
               lower.contains("eec") ||
               lower.contains("eee") ||
               lower.contains("gba") ||
               lower.contains("gbc") ||
               lower.contains("gbe") ||
               lower.contains("gbf") ||
               lower.contains("sfg") ||
               lower.contains("iob") ||
               lower.contains("iol") ||
               lower.contains("fis") ||
               lower.contains("jenny") ||
               lower.contains("libby") ||
               lower.contains("sonia") ||
               lower.contains("maisie") ||
               lower.contains("helena") ||
               lower.contains("laura") ||
               lower.contains("ana") || lower.contains("monica") ||
               lower.contains("raquel") || lower.contains("amy") || lower.contains("victoria") ||
               lower.contains("carmen") || lower.contains("lucia") ||
               lower.contains("elvira") || lower.contains("woman") || lower.contains("girl");
    }

    // Same substring approach as isFemaleVoice, with its own fragment list. n must be non-null;
    // pickBestVoice replaces a null voice name with an empty string before calling.
    public static boolean isMaleVoice(String n) {
        String lower = n.toLowerCase(java.util.Locale.ROOT);
        return lower.replace("female", "").contains("male")  ||
               lower.contains("m0")   ||
               lower.contains("-b-")  ||
               lower.contains("-d-")  ||
               lower.contains("-e-")  ||
               lower.contains("eeb")  ||
               lower.contains("eed")  ||
               lower.contains("eef")  ||
               lower.contains("rjs")  ||
               lower.contains("gbb")  ||
               lower.contains("gbd")  ||
               lower.contains("tpd")  ||
               lower.contains("iom")  ||
               lower.contains("ioa")  ||
               lower.contains("ryan") || lower.contains("guy") ||
               lower.contains("oliver") || lower.contains("george") || lower.contains("alf") || lower.contains("arthur") || lower.contains("brian") ||
               lower.contains("pablo") || lower.contains("diego") || lower.contains("jorge") || lower.contains("carlos") || lower.contains("enrique") || lower.contains("alvaro") ||
               lower.contains("man")  || lower.contains("boy");
    }

    // Produces text the engine reads smoothly by stripping symbols and markup. Example trace:
    // "**Hola** ➔ mundo..." has the asterisks and arrow turned into spaces and "..." reduced to
    // ".", then spaces collapse and trim, giving "Hola mundo.".
    public static String cleanText(String text) {
        // Blank input short-circuits to an empty string, which callers treat as nothing to speak.
        if (TextUtil.isBlank(text)) return "";
        // Symbol, unassigned and surrogate categories plus the listed emoji and dingbat ranges
        // become spaces rather than being deleted, so words on either side stay separated.
        Pattern emojiPattern = Pattern.compile("[\\p{So}\\p{Cn}\\p{Cs}\\p{Sk}\\x{1F300}-\\x{1FAD6}\\x{1F600}-\\x{1F64F}\\x{1F680}-\\x{1F6FF}\\x{2600}-\\x{26FF}\\x{2700}-\\x{27BF}]");
        String cleaned = emojiPattern.matcher(text).replaceAll(" ");
        cleaned = Pattern.compile("[*_~`#|«»\\[\\]{}]+").matcher(cleaned).replaceAll(" ");
        cleaned = TextUtil.replaceText(cleaned, "➔", " ");
        cleaned = TextUtil.replaceText(cleaned, "->", " ");
        cleaned = TextUtil.replaceText(cleaned, "=>", " ");
        cleaned = TextUtil.replaceText(cleaned, "·", " ");
        cleaned = TextUtil.replaceText(cleaned, "•", " ");
        // Runs of two or more dots become one, so an ellipsis is not read as several pauses or
        // spoken dots.
        cleaned = Pattern.compile("\\.{2,}").matcher(cleaned).replaceAll(".");
        // Collapsing whitespace last also absorbs every space inserted by the earlier
        // replacements.
        cleaned = Pattern.compile("\\s+").matcher(cleaned).replaceAll(" ");
        return TextUtil.trimText(cleaned).toString();
    }

    // Asks only for the permissions not yet granted, with request code 1001, and does nothing when
    // both are already held. Any exception is logged instead of reaching the bridge caller.
    public void requestAudioPermissions() {
        try {
            String[] perms = { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };
            java.util.List<String> toRequest = new java.util.ArrayList<>();
            
            for (String p : perms) {
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    toRequest.add(p);
                }
            }
            if (!toRequest.isEmpty()) {
                requestPermissions(toRequest.toArray(new String[0]), 1001);
            }
        } catch (Exception e) {
            Log.e("TuRepaso", "Error solicitando permisos del sistema", e);
        }
    }

    // --- CONTROL DE AUDIO Y VOZ  ---
    public void applyVoiceSettings(String lang) {
        // Only the first two letters are compared, ignoring case: "en-GB", "EN" and "english"
        // count as English, while null, "es-ES" or anything else falls to Spanish.
        boolean isEn = lang != null && lang.regionMatches(true, 0, "en", 0, 2);
        String name = voiceName.toLowerCase(java.util.Locale.ROOT);
        // The female flag is true for a female gender preference or for one of three voice names.
        // "leo" still forces the male settings below, even when the gender says female.
        boolean female = StringChecks.same(voiceGender, "female") ||
            name.equals("clara") || name.equals("chica") || name.equals("lucia");

        try {
            if (isEn) {
                // setLanguage returns a status code. If the UK locale lacks data or is
                // unsupported, US English is tried. The Spanish branch falls back from es-ES to
                // bare es the same way.
                Integer res = (tts != null) ? tts.setLanguage(java.util.Locale.UK) : null;
                if ((res != null && res == TextToSpeech.LANG_MISSING_DATA) ||
                    (res != null && res == TextToSpeech.LANG_NOT_SUPPORTED)) {
                    if (tts != null) tts.setLanguage(java.util.Locale.US);
                }
            } else {
                Integer res = (tts != null) ? tts.setLanguage(new java.util.Locale("es", "ES")) : null;
                if ((res != null && res == TextToSpeech.LANG_MISSING_DATA) ||
                    (res != null && res == TextToSpeech.LANG_NOT_SUPPORTED)) {
                    if (tts != null) tts.setLanguage(new java.util.Locale("es"));
                }
            }

            ValuePair vp;
            boolean isLeo = (name.equals("leo"));
            // Pitch and rate table: male or leo uses 1.02/0.98 for English and 1.06/1.0 for
            // Spanish, and female uses 1.22/0.94 for English and 1.15/0.98 for Spanish. For
            // example, a Spanish female preference speaks at pitch 1.15 and rate 0.98.
            if (isLeo || !female) {
                Float pT = isEn ? 1.02f : 1.06f;
                Float rT = isEn ? 0.98f : 1.0f;
                vp = new ValuePair(pT, rT);
            } else {
                Float pT = isEn ? 1.22f : 1.15f;
                Float rT = isEn ? 0.94f : 0.98f;
                vp = new ValuePair(pT, rT);
            }

            float p = ((Number) vp.first).floatValue();
            float r = ((Number) vp.second).floatValue();

            if (tts != null) tts.setPitch(p);
            if (tts != null) tts.setSpeechRate(r);

            // Voice selection runs after setLanguage, so setVoice can override the locale's
            // default voice. If setVoice throws, the language set above still applies.
            Set<Voice> voices = (tts != null) ? tts.getVoices() : null;
            if (voices != null && !voices.isEmpty()) {
                Voice best = pickBestVoice(voices, isEn);
                if (best != null) {
                    try {
                        if (tts != null) tts.setVoice(best);
                    } catch (Exception voiceEx) {
                        Log.w("TuRepaso", "Aviso asignando voz específica, usando idioma base", voiceEx);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TuRepaso", "Error configurando voz nativa para " + lang, e);
        }
    }

    // ==========================================
    // VISTAS (UI EXPANSION)
    // ==========================================
    public void hideSystemBars() {
        // The controller class is chosen by API level (35+, 30+, 26+, and older), each wrapping
        // the decor view. configure runs before hide. Called from onCreate, onResume and on focus
        // gain so the bars are hidden again after the system reveals them.
        try {
            Window window = getWindow();
            View decorView = window.getDecorView();
            BarsController insetsController;

            int sdk = android.os.Build.VERSION.SDK_INT;

            if (sdk >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                insetsController = new InsetsControllerApi35(window, new ValueHolder(decorView), 1);
            } else if (sdk >= android.os.Build.VERSION_CODES.R) {
                insetsController = new InsetsControllerApi30(window, new ValueHolder(decorView), 1);
            } else if (sdk >= android.os.Build.VERSION_CODES.O) {
                insetsController = new InsetsControllerApi26(window, new ValueHolder(decorView), 0);
            } else {
                insetsController = new InsetsControllerApi30(window, new ValueHolder(decorView), 0);
            }

            insetsController.configure();
            insetsController.hide();

        } catch (Exception e) {
            Log.e("TuRepaso", "Error ocultando barras de sistema", e);
        }
    }

    // ==========================================
    // MOTOR DE AUDIO CENTRALIZADO (COLA ASÍNCRONA)
    // ==========================================
    
    public void playNextSegment() {
        // Speaks at most one segment per call, and QUEUE_FLUSH drops anything the engine is still
        // saying. Advancing through the queue depends on this being called again.
        if (speechQueue.isEmpty()) return;
        
        SpeechSegment segment = speechQueue.poll();
        if (segment == null) return;

        try {
            // Voice settings are applied per segment, so consecutive segments can switch between
            // English and Spanish.
            applyVoiceSettings(segment.lang);

            Bundle p = new Bundle();
            p.putFloat("volume", 1.0f);
            p.putInt("streamType", AudioManager.STREAM_MUSIC);
            p.putString("streamType", String.valueOf(AudioManager.STREAM_MUSIC));

            // The utterance id carries a millisecond timestamp, and progress events from the
            // engine's listener report it back.
            String id = "seg_" + System.currentTimeMillis();
            String clean = cleanText(segment.text);

            // A segment that cleans to nothing is skipped by recursing to the next one. Recursion
            // depth is bounded by the queue length.
            if (TextUtil.isBlank(clean)) {
                playNextSegment(); // Saltar si el segmento está vacío después de limpiar
                return;
            }

            if (tts != null) tts.speak(clean, TextToSpeech.QUEUE_FLUSH, p, id);
        } catch (Exception e) {
            Log.e("TuRepaso", "Error reproduciendo segmento", e);
            // On an exception the failed segment is already polled, so recursing moves on to the
            // following segment instead of retrying the same one.
            playNextSegment(); // Reintentar con el siguiente si falla uno
        }
    }

    // Builds the candidate list in two passes. The first pass keeps voices in the target language
    // that need no network and are not marked "notInstalled". Only if that finds none does the
    // second pass accept any voice in that language. Returns null when neither finds a voice.
    public Voice pickBestVoice(Set<Voice> voices, boolean isEn) {
        String lang = isEn ? "en" : "es";
        List<Voice> candidates = new ArrayList<>();

        for (Voice v : voices) {
            try {
                if (v.getLocale() != null &&
                    TextUtil.equalsText(v.getLocale().getLanguage(), lang) &&
                    !v.isNetworkConnectionRequired()) {
                    Set<String> features = v.getFeatures();
                    boolean hasStatusFeature = features != null &&
                                               features.contains("notInstalled");
                    if (!hasStatusFeature) {
                        candidates.add(v);
                    }
                }
            } catch (Exception ignored) {}
        }

        if (candidates.isEmpty()) {
            for (Voice v : voices) {
                try {
                    if (v.getLocale() != null &&
                        TextUtil.equalsText(v.getLocale().getLanguage(), lang)) {
                        candidates.add(v);
                    }
                } catch (Exception ignored) {}
            }
        }

        if (candidates.isEmpty()) return null;

        // Recomputes the same female flag as applyVoiceSettings so the scoring follows the current
        // preference.
        String name = voiceName.toLowerCase(java.util.Locale.ROOT);
        boolean female = StringChecks.same(voiceGender, "female") ||
            name.equals("clara") || name.equals("chica") || name.equals("lucia");

        Voice best   = null;
        int   bestSc = Integer.MIN_VALUE;

        // Scoring: +500 for high quality, +6000 for a matching gender fragment, -8000 for the
        // opposite one, and +1000 for the preferred country. Example with a female Spanish
        // preference: a high-quality ES voice matching "carmen" scores 500+6000+1000 = 7500, and
        // one matching only a male fragment scores 500-8000+1000 = -6500.
        for (Voice v : candidates) {
            String vn  = v.getName() != null ? v.getName() : "";
            String vnL = vn.toLowerCase(java.util.Locale.ROOT);
            int    sc  = 0;

            if (v.getQuality() >= Voice.QUALITY_HIGH) sc += 500;

            boolean isF = isFemaleVoice(vnL);
            boolean isM = isMaleVoice(vnL);

            if (female) {
                if (isF) sc += 6000;
                if (isM) sc -= 8000;
            } else {
                if (isM) sc += 6000;
                if (isF) sc -= 8000;
            }

            if (isEn) {
                // The name test is a plain substring, so any name containing "gb" (or "es" in the
                // Spanish branch) gets the country bonus even if its locale country differs.
                if (TextUtil.equalsText(v.getLocale().getCountry(), "GB") || TextUtil.containsText(vnL, "gb")) sc += 1000;
            } else {
                if (TextUtil.equalsText(v.getLocale().getCountry(), "ES") || TextUtil.containsText(vnL, "es")) sc += 1000;
            }

            // The comparison is strict, so on a tie the earlier candidate in set iteration order
            // wins. Starting from Integer.MIN_VALUE guarantees the first candidate is always
            // taken.
            if (sc > bestSc) {
                bestSc = sc;
                best   = v;
            }
        }
        return best;
    }

    // Speaks the text as given, without cleaning, after applying voice settings for langTag.
    // Callers pass text already run through cleanText. QUEUE_FLUSH interrupts any current
    // utterance.
    public void speakNow(String text, String langTag) {
        try {
            applyVoiceSettings(langTag);

            Bundle params = new Bundle();
            params.putFloat("volume", 1.0f);
            params.putInt("streamType", AudioManager.STREAM_MUSIC);
            params.putString("streamType", String.valueOf(AudioManager.STREAM_MUSIC));

            String id = "utt_" + System.currentTimeMillis();
            if (tts != null) tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, id);
        } catch (Exception e) {
            Log.e("TuRepaso", "Error en speakDirect", e);
        }
    }

    // Clears pendingSpeech first so a deferred utterance cannot start after this stop, then
    // empties the segment queue and silences the engine.
    public void stopSpeech() {
        try {
            pendingSpeech = null;
            speechQueue.clear();
            if (tts != null) tts.stop();
        } catch (Exception e) {
            Log.w("TuRepaso", "Error deteniendo audio", e);
        }
    }

    // ==========================================
    // CICLO DE VIDA OVERRIDES (OnCreate, Destroy, Resume, Pause)
    // ==========================================

    @Override public void onCreate(Bundle savedInstanceState) {
        // Order matters: window and bar setup, then engine creation (onInit arrives asynchronously
        // later), a permission request, then the WebView with its settings, clients and bridge
        // before the page load.
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        int sdk = android.os.Build.VERSION.SDK_INT;

        if (sdk >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // API 30+ uses the helper for edge-to-edge layout. Older versions set the
            // layout-stable, hide-navigation and fullscreen flags on the decor view, keeping any
            // flags already set.
            WindowBarsUtil.applyBars35(window);
        } else if (sdk >= android.os.Build.VERSION_CODES.R) {
            WindowBarsUtil.applyBars30(window);
        } else {
            // Fallback para Android < 11
            View decorView = window.getDecorView();
            int uiOptions = decorView.getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // Short-edges cutout mode lets content extend into a display cutout; the attribute
            // exists from API 28.
            WindowCutoutUtil.enableShortEdgesCutout(getWindow().getAttributes());
        }

        hideSystemBars();

        if (emojiExecutor == null) {
            emojiExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
            emojiExecutor.execute(new BackgroundTask(new ValueHolder(getApplicationContext()), new EmojiLoader(), emojiExecutor, 2));
        }

        try {
            // Passing this as the listener routes the init result to onInit. If construction
            // throws, tts stays null, and every later use is guarded by null checks.
            tts = new TextToSpeech(this, this);
        } catch (Exception e) { Log.e("TuRepaso", "Error inicializando TextToSpeech", e);}

        requestAudioPermissions();
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setClickable(true);
        webView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings ws = webView.getSettings();
        // JavaScript and DOM storage must be on for the bundled page and for the injected bridge
        // object to be callable.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        // File URLs may read other file URLs, so the asset page can load sibling assets. Universal
        // access from file URLs stays off.
        ws.setAllowFileAccessFromFileURLs(true);
        ws.setAllowUniversalAccessFromFileURLs(false);
        // Allows the page to start media without a tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        // An HTTPS page here cannot load HTTP subresources.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            HapticSafetyUtil.enableSafeBrowsing(ws);
        }

        webView.setWebViewClient(new RepasoWebViewClient(this));
        webView.setWebChromeClient(new RepasoChromeClient(this));

        // The bridge object is injected as window.AndroidNative before loadUrl so the page can use
        // it from its first script.
        webView.addJavascriptInterface(new WebAppInterface(), "AndroidNative");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);

        // Registers a back-press callback bound to this activity's lifecycle, so it is removed
        // automatically on destroy.
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));
    }

    // Speech is stopped before shutdown so queued segments and deferred speech cannot reach the
    // engine. tts is then nulled so later bridge calls skip it.
    @Override public void onDestroy() {
        try {
            stopSpeech();
            if (tts != null) tts.shutdown();
            tts = null;
        } catch (Exception e) { Log.e("TuRepaso", "Error al cerrar recursos TTS", e); }

        if (webView != null) {
            try {
                webView.destroy();
            } catch (Exception e) { Log.e("TuRepaso", "Error al destruir WebView", e);}
        }
        super.onDestroy();
    }

    // On success: audio attributes (media usage, speech content), the progress listener, and
    // Spanish as the starting language with a fallback to bare es. ttsReady becomes true even if
    // that setup throws, so speech can still be attempted. On failure ttsReady stays false and
    // single utterances keep being deferred.
    @Override public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            try {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                if (tts != null) tts.setAudioAttributes(attrs);
            } catch (Exception ae) {
                Log.w("TuRepaso", "Aviso configurando AudioAttributes", ae);
            }

            try {
                if (tts != null) tts.setOnUtteranceProgressListener(new TtsProgressListener(this));

                Integer res = (tts != null) ? tts.setLanguage(new java.util.Locale("es", "ES")) : null;
                if ((res != null && res == TextToSpeech.LANG_MISSING_DATA) ||
                    (res != null && res == TextToSpeech.LANG_NOT_SUPPORTED)) {
                    if (tts != null) tts.setLanguage(new java.util.Locale("es"));
                }
                ttsReady = true;
                // Posted to the UI thread because onInit is not guaranteed to run there.
                runOnUiThread(new ActivityTask(this, 1));
            } catch (Exception e) {
                Log.e("TuRepaso", "Error al configurar idioma TTS inicial", e);
                ttsReady = true;
            }
        } else {
            Log.e("TuRepaso", "TTS fallo de inicialización con código status=" + status);
            ttsReady = false;
        }
    }

    // Speech stops whenever the activity leaves the foreground, and the WebView pauses its own
    // processing.
    @Override public void onPause() {
        super.onPause();
        stopSpeech();
        if (webView != null) webView.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        hideSystemBars();
        if (webView != null) webView.onResume();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemBars();
        }
    }

    // ==========================================
    // INTERFACE DE PUENTE (JS)
    // ==========================================
    public final class WebAppInterface {
        /**
         * Accepts only https URLs whose host, lowercased, equals one of two fixed domains or ends
         * with a dot followed by one of them. The dot means a host that merely ends in the same
         * letters without a dot boundary fails. Any parse failure, missing scheme or missing host
         * returns false.
         */
        private boolean isAllowedCloudUrl(String url) {
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (scheme == null) return false;
                String normalizedScheme = scheme.toLowerCase(java.util.Locale.ROOT);
                String host = uri.getHost();
                if (host == null) return false;
                String normalizedHost = host.toLowerCase(java.util.Locale.ROOT);
                if (!normalizedScheme.equals("https")) return false;
                return normalizedHost.equals("studycloud.example") ||
                    normalizedHost.endsWith(".studycloud.example") ||
                    normalizedHost.equals("backendhost.example") ||
                    normalizedHost.endsWith(".backendhost.example");
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Bridge methods run on a WebView background thread, not the UI thread, so speaking is
         * handed to runOnUiThread and the page call returns at once.
         */
        @JavascriptInterface public void speak(final String text, final String lang) {
            runOnUiThread(new BackgroundTask(MainActivity.this, lang, text, 1));
        }
        /**
         * One-argument overload so the page can omit the language. It defaults to es-ES.
         */
        @JavascriptInterface public void speak(final String text) { speak(text, "es-ES"); }

        /**
         * Expects a JSON array of objects with "text" and optional "lang" fields. Parsing and
         * queueing happen on the UI thread.
         */
        @JavascriptInterface public void speakSegments(final String jsonSegments) {
            runOnUiThread(new WebAppTask(MainActivity.this, jsonSegments, 0));
        }

        /**
         * Always resets first: the queue is cleared and current speech stopped, even if the JSON
         * then fails to parse. Example: [{"text":"Hola"},{"text":"**"}] queues one segment "Hola"
         * with es-ES, because "**" cleans to blank. Playback starts with the first queued segment.
         */
        public static void speakSegmentsImpl(MainActivity activity, String jsonSegments) {
            try {
                activity.speechQueue.clear();
                if (activity.tts != null) activity.tts.stop();

                JSONArray arr = new JSONArray(jsonSegments);
                for (int i = 0; i < arr.length(); ++i) {
                    JSONObject o = arr.getJSONObject(i);
                    String rawText = o.optString("text");
                    String rawLang = o.optString("lang", "es-ES");
                    
                    String clean = cleanText(rawText);
                    if (!TextUtil.isBlank(clean)) {
                        activity.speechQueue.offer(new SpeechSegment(
                            clean, 
                            Objects.requireNonNull(rawLang)
                        ));
                    }
                }
                activity.playNextSegment();
            } catch (Exception e) {
                Log.e("TuRepaso", "Error en speakSegments", e);
            }
        }

        /**
         * Single-utterance path that also cancels any segment playback. A null lang becomes es-ES,
         * and text that cleans to blank is dropped after the stop.
         */
        public static void speakImpl(MainActivity activity, String lang, String text) {
            try {
                activity.speechQueue.clear();
                if (activity.tts != null) activity.tts.stop();

                String langTag = (lang != null) ? lang : "es-ES";
                String cleanText = cleanText(text);

                if (TextUtil.isBlank(cleanText)) return;
                if (activity.ttsReady && activity.tts != null) {
                    activity.speakNow(cleanText, langTag);
                } else {
                    // While the engine is not ready, the text is parked in pendingSpeech and a
                    // task is posted to the main looper 300 ms later. A later call overwrites the
                    // parked pair.
                    activity.pendingSpeech = new ValuePair(cleanText, langTag);
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new BackgroundTask(activity, cleanText, langTag, 0), 300);
                }
            } catch(Exception e) { Log.e("TuRepaso", "Error en speak nativo", e); }
        }

        /**
         * Speaks the given text only if pendingSpeech is still set, clearing it first. A
         * stopSpeech in the meantime cancels it, and ttsReady is not rechecked here.
         */
        public static void speakPendingImpl(MainActivity activity, String text, String lang) {
            if (activity.pendingSpeech != null) {
                activity.pendingSpeech = null;
                activity.speakNow(text, lang);
            }
        }

        @JavascriptInterface public void stop() {
            runOnUiThread(new ActivityTask(MainActivity.this, 4));
        }

        public static void stopImpl(MainActivity activity) { activity.stopSpeech(); }

        @JavascriptInterface public void requestAppPermissions() {
            runOnUiThread(new ActivityTask(MainActivity.this, 2));
        }

        public static void requestAppPermissionsImpl(MainActivity activity) { activity.requestAudioPermissions(); }

        @JavascriptInterface public void exitApp() {
            runOnUiThread(new ActivityTask(MainActivity.this, 3));
        }

        public static void exitAppImpl(MainActivity activity) { activity.finish(); }

        /**
         * Runs on the UI thread. Only gender and voice are stored, lowercased and only when
         * non-blank, and they take effect on the next applyVoiceSettings call.
         */
        @JavascriptInterface public void setVoicePreference(String gender, float pitch, float rate, String voice) {
            runOnUiThread(() -> {
                if (gender != null && !TextUtil.isBlank(gender))
                    voiceGender = gender.toLowerCase(java.util.Locale.ROOT);
                if (pitch >= 0.5f && pitch <= 2.0f) {
                    // pitch dentro de rango; el valor no se guarda
                }
                if (rate  >= 0.5f && rate  <= 2.0f) {
                    // velocidad dentro de rango; el valor no se guarda
                }
                if (voice != null && !TextUtil.isBlank(voice))
                    voiceName = voice.toLowerCase(java.util.Locale.ROOT);
            });
        }

        @JavascriptInterface 
        public void vibrate(final String tipo) {
            runOnUiThread(new WebAppTask(MainActivity.this, tipo, 1));
        }

        /**
         * On API 31+ the default vibrator comes from VibratorManager, and the older service is
         * used before that. A missing service or a device without a vibrator returns silently. The
         * type is lowercased, so "ERROR" and "error" behave alike, and null falls to the default
         * case.
         */
        public static void vibrateImpl(MainActivity activity, String tipo) {
            try {
                Vibrator vib;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    Object service = activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    VibratorManager vm = (service instanceof VibratorManager) ? (VibratorManager) service : null;
                    vib = (vm != null) ? vm.getDefaultVibrator() : null;
                } else {
                    Object service = activity.getSystemService(Context.VIBRATOR_SERVICE);
                    vib = (service instanceof Vibrator) ? (Vibrator) service : null;
                }
                if (vib == null || !vib.hasVibrator()) return;

                String tipoNorm = (tipo != null) ? tipo.toLowerCase(java.util.Locale.ROOT) : null;
                switch (tipoNorm != null ? tipoNorm : "") {
                    case "wrong":
                    case "error": {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // Timings alternate off/on starting with an off delay: wait 0, buzz
                            // 110 ms, pause 80, buzz 140, for 330 ms in total. The amplitudes are
                            // 0 in pauses and 180 in pulses. Before API 26 the same timings play
                            // at default strength, and -1 means no repeat.
                            vib.vibrate(HapticSafetyUtil.waveformVibration(
                                new long[]{0, 110, 80, 140}, new int[]{0, 180, 0, 180}));
                        } else {
                            vib.vibrate(new long[]{0, 110, 80, 140}, -1);
                        }
                        break;
                    }

                    case "level_complete":
                    case "levelup":
                    case "celebrate": {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // Three rising pulses of 60, 60 and 120 ms at amplitudes 150, 180 and
                            // 255, with 50 ms gaps between them.
                            vib.vibrate(HapticSafetyUtil.waveformVibration(
                                new long[]{0, 60, 50, 60, 50, 120}, new int[]{0, 150, 0, 180, 0, 255}));
                        } else {
                            vib.vibrate(new long[]{0, 60, 50, 60, 50, 120}, -1);
                        }
                        break;
                    }

                    case "correct":
                    case "success": {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // Two short pulses of 45 and 55 ms with a 60 ms gap, the second
                            // stronger (220 versus 160).
                            vib.vibrate(HapticSafetyUtil.waveformVibration(
                                new long[]{0, 45, 60, 55}, new int[]{0, 160, 0, 220}));
                        } else {
                            vib.vibrate(new long[]{0, 45, 60, 55}, -1);
                        }
                        break;
                    }

                    default: {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // Any unrecognized type, including null, gets a single short pulse;
                            // before API 26 that pulse lasts 25 ms.
                            vib.vibrate(HapticSafetyUtil.oneShotVibration());
                        } else {
                            vib.vibrate(25);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e("TuRepaso", "Error al vibrar", e);
            }
        }

        @JavascriptInterface 
        public void openExternalUrl(String url) {
            if (url == null) return;
            String safeUrl = TextUtil.trimText(url).toString();
            if (safeUrl == null || !safeUrl.startsWith("https://")) return;
            runOnUiThread(new WebAppTask(MainActivity.this, safeUrl));
        }

        public static void openExternalUrlImpl(String safeUrl, MainActivity activity) {
            try {
                // Hands the URL to whatever app handles ACTION_VIEW. If none is found, the
                // exception is logged instead of propagating.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl));
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e("TuRepaso", "Error abriendo navegador externo", e);
            }
        }

        /**
         * Answers synchronously to the page. The two permission checks never trigger a request.
         */
        @JavascriptInterface public boolean hasAudioPermission() {
            return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface public boolean hasCameraPermission() {
            return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public String getDownloadedVoices() {
            // Returns the fixed JSON string ["clara","leo"].
            return new JSONArray(java.util.Objects.requireNonNull(java.util.Arrays.asList("clara", "leo"))).toString();
        }

        @JavascriptInterface
        public boolean isVoiceDownloaded(String langCode) {
            // Reports every language code as available.
            return true;
        }

        @JavascriptInterface
        public void downloadVoice(String langCode) {
            // Stores the lowercased code as the voice name. Only "leo" selects male, and every
            // other code selects female. The page is then notified on the UI thread.
            String lowerCode = langCode.toLowerCase(java.util.Locale.ROOT);
            voiceName = lowerCode;
            voiceGender = StringChecks.same(lowerCode, "leo") ? "male" : "female";
            runOnUiThread(new WebAppTask(MainActivity.this, langCode, 3));
        }

        /**
         * JSONObject.quote produces a quoted, escaped JS string literal, so the code cannot break
         * out of the script. The page callback runs only if it is defined and immediately receives
         * 100 and 'ready'.
         */
        public static void downloadVoiceImpl(MainActivity activity, String langCode) {
            WebView wv = activity.webView;
            // El código se pasa como literal JS escapado
            wv.evaluateJavascript(
                "if (typeof window.onVoiceDownloadProgress === 'function') " +
                "window.onVoiceDownloadProgress(" + JSONObject.quote(langCode) + ", 100, 'ready');", null);
        }

        /**
         * Same voice and gender update as downloadVoice, but synchronous and without the page
         * callback. Always returns true.
         */
        @JavascriptInterface public boolean loadVoice(String langCode) {
            String lowerCode = langCode.toLowerCase(java.util.Locale.ROOT);
            voiceName = lowerCode;
            voiceGender = StringChecks.same(voiceName, "leo") ? "male" : "female";
            return true;
        }

        /**
         * Both Sherpa queries return false unconditionally.
         */
        @JavascriptInterface public boolean isSherpaActive() {
            return false;
        }

        @JavascriptInterface public boolean isSherpaSupported() {
            return false;
        }

        /**
         * Reads from the app's private preferences file. A missing key, or any exception, returns
         * null to the page.
         */
        @JavascriptInterface public String getLocalData(String key) {
            Context ctx = MainActivity.this;
            try { 
                return ctx.getSharedPreferences("TuRepasoPrefs", MODE_PRIVATE).getString(key, null); 
            } catch (Exception e) { 
                Log.e("TuRepaso", "Error leyendo de SharedPreferences: " + key, e);
                return null; 
            }
        }

        @JavascriptInterface 
        public boolean saveLocalData(String key, String value) {
            Context ctx = MainActivity.this;
            try { 
                // commit writes synchronously and returns whether the write succeeded, so the page
                // gets a real success flag. This is acceptable because bridge calls run off the UI
                // thread.
                return ctx.getSharedPreferences("TuRepasoPrefs", MODE_PRIVATE).edit().putString(key, value).commit(); 
            } catch (Exception e) { 
                Log.e("TuRepaso", "Error guardando en SharedPreferences: " + key, e);
                return false; 
            }
        }

        @JavascriptInterface 
        public boolean removeLocalData(String key) {
            Context ctx = MainActivity.this;
            try { 
                // Removing a key that does not exist still commits and normally reports true.
                return ctx.getSharedPreferences("TuRepasoPrefs", MODE_PRIVATE).edit().remove(key).commit(); 
            } catch (Exception e) { 
                Log.e("TuRepaso", "Error borrando de SharedPreferences: " + key, e);
                return false; 
            }
        }

        @JavascriptInterface 
        public String httpGet(String url) {
            // Unauthenticated shorthand for httpGetAuth.
            return httpGetAuth(url, null);
        }

        @JavascriptInterface 
        public String httpGetAuth(String url, String bearerToken) {
            // Rejected URLs never open a connection and get a JSON error object in the same shape
            // as the other failures, so the page parses every result the same way.
            if (!isAllowedCloudUrl(url)) return "{\"success\":false,\"message\":\"URL no autorizada\"}";
            try {
                URL urlObj = new URL(url);
                // The cast holds because isAllowedCloudUrl only admits https. Blocking network I/O
                // is possible here because bridge calls do not run on the UI thread.
                HttpsURLConnection conn = (HttpsURLConnection) urlObj.openConnection();
                try {
                    conn.setRequestMethod("GET");
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", "TuRepasoKids/1.0 (Android)");
                    conn.setRequestProperty("Accept", "application/json");
                    if (bearerToken != null && !TextUtil.isBlank(bearerToken)) {
                        // A non-blank token is sent both as a Bearer Authorization header and as
                        // X-User-Token.
                        conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
                        conn.setRequestProperty("X-User-Token", bearerToken);
                    }
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);

                    // getResponseCode performs the request. A 2xx status reads the normal stream,
                    // anything else reads the error stream, and the body is returned as is either
                    // way. For example, a 404 with a JSON body passes through, while a 204 with no
                    // body becomes the "Sin respuesta" error object.
                    int code = conn.getResponseCode();
                    InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                    if (is == null) return "{\"success\":false,\"message\":\"Sin respuesta del servidor\"}";

                    try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8192)) {
                        String response = TextUtil.readAll(br);
                        response = TextUtil.trimText(response).toString();
                        return (response == null || response.length() == 0) ?
                            "{\"success\":false,\"message\":\"Sin respuesta del servidor\"}" : response;
                    }
                } finally {
                    // Disconnect runs on every path, including early returns and exceptions from
                    // reading.
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.e("TuRepaso", "Error en httpGet nativo: " + url, e);
                // Any I/O, timeout or parsing failure becomes a generic network error object.
                return "{\"success\":false,\"message\":\"Error de red nativo\"}";
            }
        }

        @JavascriptInterface 
        public String httpPost(String url, String json) {
            // Unauthenticated shorthand for httpPostAuth.
            return httpPostAuth(url, json, null);
        }

        @JavascriptInterface 
        public String httpPostAuth(String url, String json, String bearerToken) {
            if (!isAllowedCloudUrl(url)) return "{\"success\":false,\"message\":\"URL no autorizada\"}";
            try {
                URL urlObj = new URL(url);
                HttpsURLConnection conn = (HttpsURLConnection) urlObj.openConnection();
                try {
                    conn.setRequestMethod("POST");
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", "TuRepasoKids/1.0 (Android)");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    if (bearerToken != null && !TextUtil.isBlank(bearerToken)) {
                        conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
                        conn.setRequestProperty("X-User-Token", bearerToken);
                    }
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);

                    try (OutputStream os = conn.getOutputStream()) {
                        // The body is sent as UTF-8 bytes, and the output stream is closed before
                        // reading the response. A null json throws here and ends in the generic
                        // network error object.
                        byte[] input = json.getBytes(StandardCharsets.UTF_8);
                        os.write(input);
                    }

                    int code = conn.getResponseCode();
                    InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                    if (is == null) return "{\"success\":false,\"message\":\"Sin respuesta del servidor\"}";

                    try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8192)) {
                        String response = TextUtil.readAll(br);
                        response = TextUtil.trimText(response).toString();
                        return (response == null || response.length() == 0) ?
                            "{\"success\":false,\"message\":\"Sin respuesta del servidor\"}" : response;
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.e("TuRepaso", "Error en httpPost nativo: " + url, e);
                return "{\"success\":false,\"message\":\"Error de red nativo\"}";
            }
        }

        @JavascriptInterface 
        public int getApkVersionCode() {
            Context ctx = MainActivity.this;
            try {
                // From API 28 the long version code is cast to int, dropping its upper 32 bits.
                // Older versions read the int field directly. If the lookup throws, 2 is returned.
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                        ? (int) pi.getLongVersionCode()
                        : pi.versionCode;
            } catch (Exception e) {
                return 2;
            }
        }
    }

}
