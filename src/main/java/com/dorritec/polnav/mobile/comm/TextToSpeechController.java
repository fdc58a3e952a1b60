/*
 * Turns navigation prompts into audio and makes each caller wait until that audio ends. Prompts
 * arrive from the navigation engine through extendedTtsCallback, registered in setupEngine, or
 * through speakAndWait. Both clear ttsDone under the application's TTS lock, pass the text to
 * routeSpeech, and wait on the lock until signalTtsDone sets the flag. routeSpeech applies the
 * application's TTS dictionary, then plays a MediaPlayer cue or sound file, or posts the text to a
 * thread calling TtsEngine.speak. Before that, engine prompts are reshaped by normalizeText using
 * replacements loaded from the TtsMultitone.txt asset when the singleton is built.
 */
package com.dorritec.polnav.mobile.comm;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import listeners.TtsCallback;

/**
 * Singleton that sends navigation speech either to TtsEngine or to MediaPlayer cues. Callers that
 * wait on the application's TTS lock are released by onSpeechFinish, by completionListener, or
 * when playback cannot start.
 */
public class TextToSpeechController implements TtsCallback, TtsEngine.TtsListener {

    /**
     * Created on the first getInstance call. The constructor reads the asset through
     * MobileApplication's app context, so that context must exist by then.
     */
    private static TextToSpeechController instance;
    private String TAG = "AndroidTextToSpeechController";
    private Activity activity = null;
    /**
     * True here and never reassigned in this class, so normalizeText always swaps in the string
     * resource and strips whitespace.
     */
    private boolean chineseMode = true;
    private TtsEngine engine = null;
    /**
     * Multitone table read from TtsMultitone.txt: each key found in a normalized prompt is
     * replaced by its value. It is filled only in the constructor.
     */
    private HashMap<String, String> replacements = new HashMap<>();
    /**
     * Scratch values for parseTokens and parsePair; they hold the last token and pair parsed and
     * are read nowhere else.
     */
    private String currentToken = null;
    private String currentKey = null;
    private String currentValue = null;
    private String[] splitParts = null;
    /**
     * Playback gain kept by setVolume: at most 1.0, with 0 turned into 0.01. It is applied to each
     * new MediaPlayer and passed to the engine in setupEngine.
     */
    private float volume = 1.0f;
    /**
     * Registered with the navigation engine in setupEngine. The engine calls it with a wide-char
     * prompt and a flag, and only calls whose iSpeech equals 1 and whose string is non-null get
     * played.
     */
    private final Polnav6.ExtendedTtsFUNC extendedTtsCallback = new Polnav6.ExtendedTtsFUNC() {
        @Override
        public void call(WCharPointer pszString, int iSpeech) {
            if (iSpeech != 1) {
                return;
            }
            if (pszString == null) {
                return;
            }
            String string = pszString.getString();
            if (string == null) {
                return;
            }
            // Cue prompts are dropped without any waiting when the matching user setting is off.
            // Both checks test substrings, so any prompt containing the word is skipped.
            if (string.contains("BEEP") && !MobileApplication.getInstance().isBeepEnabled()) {
                return;
            }
            if (string.contains("SPECAMRELEASE") && !MobileApplication.getInstance().isSpeedCamReleaseEnabled()) {
                return;
            }
            // normalizeText has already stripped all whitespace while chineseMode is set, so the
            // spaces put in for commas here are the only spaces left.
            String text = normalizeText(string).replace(",", " ");
            synchronized (MobileApplication.getInstance().getTtsLock()) {
                // ttsDone is cleared before routing, so a completion signalled before this thread
                // reaches wait() still ends the loop below.
                ttsDone = false;
            }
            routeSpeech(text);
            // Block the navigation engine's thread until playback signals completion
            synchronized (MobileApplication.getInstance().getTtsLock()) {
                try {
                    while (!ttsDone) {
                        MobileApplication.getInstance().getTtsLock().wait();
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Latest reference to the application's TTS dictionary, fetched again at the start of each
     * routeSpeech call.
     */
    HashMap<String, String> dictionary = null;

    /**
     * One player is shared by cues and sound files, and each new playback releases the previous
     * player first.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Cleared by playCue(false, ...) when a BEEP is followed by spoken text. The cue's end then
     * does not release the waiter, and the engine's onSpeechFinish does instead.
     */
    private boolean notifyOnCompletion = true;

    /**
     * Set under the TTS lock when playback completes or cannot start.
     */
    private boolean ttsDone = false;

    /**
     * Setting the flag and calling notify both happen inside the lock, so a waiter cannot miss the
     * change between checking ttsDone and calling wait(). Only one waiting thread is woken.
     */
    private void signalTtsDone() {
        synchronized (MobileApplication.getInstance().getTtsLock()) {
            ttsDone = true;
            MobileApplication.getInstance().getTtsLock().notify();
        }
    }

    /**
     * Called by MediaPlayer when a cue or sound file ends, and called directly by playCue on an
     * IOException.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (notifyOnCompletion) {
                signalTtsDone();
            }
        }
    };

    private TextToSpeechController() {
        this.loadTtsMultitoneData();
    }

    public static TextToSpeechController getInstance() {
        if (instance == null) {
            instance = new TextToSpeechController();
        }
        return instance;
    }

    @Override
    public void onSpeechFinish() {
        signalTtsDone();
    }

    @Override
    public void onInitFailure() {
        Log.e(TAG, "TTS  TTSUtil onInitFailure");
        // With engine null, startSpeakThread drops messages, and the next init builds a
        // new engine.
        engine = null;
    }

    /**
     * Engine volume changes only update the stored gain, which takes effect on the next
     * MediaPlayer or the next setupEngine.
     */
    @Override
    public void onVolumeChanged(int volume) {
        applyVolume(volume);
    }

    @Override
    public void onSpeechProgress(int percent) {

    }

    @Override
    public void onInitSuccess() {
        Log.e(TAG, "TTS  TTSUtil  onInitSuccess");
    }

    @Override
    public void onSpeechError(String error) {
        Log.e(TAG, "TTS  TTSUtil onSpeechError");
        // Releasing the waiter on error keeps the blocked caller from waiting on a prompt that
        // will not finish.
        signalTtsDone();
    }

    @Override
    public void onSpeechStart() {
    }

    /**
     * volumeFactor is a percentage: 50 gives 0.5, 150 is capped at 1.0, and 0 becomes 0.01 instead
     * of silence. Only the field changes, so a player that is already running keeps its gain.
     */
    public void setVolume(int volumeFactor) {
        volume = 1.0f * ((float) volumeFactor / 100);
        if (volume == 0) {
            volume = 0.01f;
        } else {
            if (volume > 1.0f) {
                volume = 1.0f;
            }
        }
        Log.d(TAG, "SherpaOnnxTTSController::SetVolume fVolumeFactor = " + volume);
    }

    /**
     * bNotify decides whether this cue's completion releases the waiter. Both cue URIs are built
     * on every call, from the sound paths held by MobileApplication, and cue then picks which one
     * is used.
     */
    public void playCue(boolean bNotify, String cue) {
        notifyOnCompletion = bNotify;
        File soundFolderCue = new File(MobileApplication.getInstance().getBeepSoundPath());
        File specAutomicFolderCue = new File(MobileApplication.getInstance().getSpeedCamReleaseSoundPath());
        // Releasing the old player frees it and stops any sound it is still playing before the
        // field is replaced.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.setOnCompletionListener(completionListener);
        // prepareAsync returns at once, and playback starts in this listener once preparation has
        // finished.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
            }
        });
        Uri MediaPlayerBeep = Uri.fromFile(soundFolderCue);
        // On API 24 and later the cue is addressed through the app's FileProvider content URI
        // instead of a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MediaPlayerBeep = FileProvider.getUriForFile(MobileApplication.getInstance().getAppContext(), "com.dorritec.polnav.mobile.fileprovider", new File(MobileApplication.getInstance().getBeepSoundPath()));
        }
        Uri SpeMediaPlayer = Uri.fromFile(specAutomicFolderCue);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SpeMediaPlayer = FileProvider.getUriForFile(MobileApplication.getInstance().getAppContext(), "com.dorritec.polnav.mobile.fileprovider", new File(MobileApplication.getInstance().getSpeedCamReleaseSoundPath()));
        }
        try {
            if (cue.equalsIgnoreCase("BEEP")) {
                mediaPlayer.setDataSource(MobileApplication.getInstance().getAppContext(), MediaPlayerBeep);
            } else if (cue.equalsIgnoreCase("SPECAMRELEASE")) {
                mediaPlayer.setDataSource(MobileApplication.getInstance().getAppContext(), SpeMediaPlayer);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException ex) {
            ex.printStackTrace();
            completionListener.onCompletion(mediaPlayer);
        }
    }

    public void applyVolume(int volume) {
        setVolume(volume);
    }

    /**
     * this.activity is assigned before setupEngine runs, so setupEngine sees the activity
     * passed in.
     */
    public void init(Activity activity) {
        this.activity = activity;
        // An existing engine is kept, and only the stored activity is replaced.
        if (engine == null) {
            setupEngine();
        }
    }

    private void setupEngine() {
        // When neither purchase check passes, no engine is built and engine stays null, so
        // startSpeakThread drops every spoken prompt.
        if ((PurchaseInfoManager.getInstance().hasNuancePurchase() || PurchaseInfoManager.getInstance().isFeature17Or18Purchased())) {
            engine = new TtsEngine(MobileApplication.getInstance().getApplicationContext(), this);
            // Registration happens once per application, guarded by the isTtsRegistered flag, so a
            // rebuilt engine reuses the existing callback and volume setting.
            if (!MobileApplication.getInstance().isTtsRegistered()) {
                if (activity != null) {
                    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                }
                WCharPointer pCurLanguageFileName = new WCharPointer("Chinese");
                MobileApplication.getInstance().getNaviManager().getNaviEngine().SetExtendedTtsFUNC(extendedTtsCallback, pCurLanguageFileName);
                MobileApplication.getInstance().setTtsRegistered(true);
                MobileApplication.getInstance().getNaviManager().addCallback(this);
                // The stored volume setting, defaulting to 100, becomes the starting gain; for
                // example, 100 gives 1.0.
                setVolume(MobileApplication.getInstance().getNaviManager().getConfigInt(MobileApplication.getInstance().getNaviManager().findConfig("volume"), 100));
            }
            // Runs on every build, so a replacement engine gets the gain current at that moment.
            engine.setVolume(volume);
        }
    }

    /**
     * Without an engine the waiter is released at once, so the prompt is skipped instead of
     * blocking the caller.
     */
    private void startSpeakThread(String input) {
        if (engine != null) {
            // engine.speak runs on its own thread, and completion comes back through
            // onSpeechFinish or onSpeechError.
            new Thread(() -> speakWithEngine(input)).start();
        } else {
            signalTtsDone();
        }
    }

    /**
     * Hands the text to the main looper, which then starts the speaking thread. A caller waiting
     * on the TTS lock on the main thread would keep this post from running, so the spoken paths of
     * routeSpeech need a caller on another thread.
     */
    private void postSpeech(String message) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> speakInBackground(message), 0);
    }

    /**
     * Example: 'Go (north)[n1]' becomes 'Go  north  ' after the first replacements, then 'Gonorth'
     * once whitespace is stripped. Finally, any multitone keys found in 'Gonorth' are swapped for
     * their values.
     */
    private String normalizeText(String input) {
        String result = input
                .replace("[n2]", " ")
                .replace("[n1]", " ")
                .replace("(", " ")
                .replace(")", " ");
        if (chineseMode) {
            result = result
                    .replaceAll("Towards", ResourceHelper.getInstance().getString(R.string.towards_chinese))
                    .replaceAll("\\s+", "");
        }
        // Whitespace is stripped first, so keys must match text without spaces. HashMap order is
        // unspecified, so where one key contains another, the result can depend on iteration
        // order.
        for (Map.Entry<String, String> entry : getReplacements().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (result.contains(key)) {
                result = result.replace(key, value);
            }
        }
        return result;
    }

    private void addReplacement(String key, String value) {
        replacements.put(key, value);
    }

    private HashMap<String, String> getReplacements() {
        return replacements;
    }

    /**
     * Called only from startSpeakThread, after its null check on engine.
     */
    private void speakWithEngine(String input) {
        engine.speak(input);
    }

    private void speakInBackground(String message) {
        startSpeakThread(message);
    }

    /**
     * Plays Sound/<language folder>/<fileName> under DATA_ROOT_PATH. On an IOException the failure
     * is logged and the lock is notified.
     */
    private void playSoundFile3(String fileName) {
        // No separator is added after dataPath, so it must already end with one.
        String rootPath = MobileApplication.dataPath + "Sound";
        // The voice_language setting names the sound subfolder.
        String languageFolder = MobileApplication.getInstance().getNaviManager().getConfigValueByMode(MobileApplication.getInstance().getNaviManager().findConfig("voice_language"));
        String path = rootPath + "/" + languageFolder + "/" + fileName;
        File file = new File(path);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
            }
        });
        Uri MediaPlayerBeep = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MediaPlayerBeep = FileProvider.getUriForFile(MobileApplication.getInstance().getAppContext(), "com.dorritec.polnav.mobile.fileprovider", new File(path));
        }
        try {
            mediaPlayer.setDataSource(MobileApplication.getInstance().getAppContext(), MediaPlayerBeep);
            mediaPlayer.prepareAsync();
        } catch (IOException ex) {
            Log.d(TAG, "SherpaOnnxTTSController onSpeech playSoundFile(" + fileName + ") fail : " + ex.getMessage());
            signalTtsDone();
        }
    }

    /**
     * Each line holds key=value pairs separated by ';'. For example, 'A=B;C=D' adds A→B and C→D,
     * and a later duplicate key overwrites the earlier value. On an IOException the pairs read so
     * far stay loaded.
     */
    private void loadTtsMultitoneData() {
        try {
            InputStream inputStream = MobileApplication.getInstance().getAppContext().getAssets().open("TtsMultitone.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;
            while ((receiveString = bufferedReader.readLine()) != null) {
                parseTokens(receiveString, ";");
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException ex) {
            Log.d(TAG, "prepareMultitoneData failed : " + ex.getMessage());
        }
    }

    /**
     * Unlike extendedTtsCallback, this does not pass the text through normalizeText, so only the
     * dictionary in routeSpeech changes it. Null input returns at once without touching ttsDone.
     */
    public void speakAndWait(String s) {
        if (s == null) {
            return;
        }
        synchronized (MobileApplication.getInstance().getTtsLock()) {
            ttsDone = false;
        }
        routeSpeech(s);
        synchronized (MobileApplication.getInstance().getTtsLock()) {
            try {
                while (!ttsDone) {
                    MobileApplication.getInstance().getTtsLock().wait();
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void routeSpeech(String message) {
        // The dictionary replaces each key present in the text. HashMap order is unspecified, so
        // keys that overlap can give order-dependent results.
        dictionary = MobileApplication.getInstance().getTtsDictionary();
        String text = message;
        String KEY;
        String VALUE;
        for (Map.Entry<String, String> entry : dictionary.entrySet()) {
            KEY = entry.getKey();
            VALUE = entry.getValue();
            if (text.contains(KEY)) {
                text = text.replace(KEY, VALUE);
            }
        }
        // The first match wins, in this order: Towards, BEEP, SPECAMRELEASE, SHORT_SILENCE, then
        // plain speech. For example, a prompt containing both BEEP and SHORT_SILENCE takes only
        // the beep path.
        if (text.contains("Towards")) {
            // The conversion works on the original, untranslated message
            postSpeech(MobileApplication.getInstance().getNaviManager().translateTowards(message));
        } else if (text.contains("BEEP")) {
            // When getBeepSpeechText gives "NOTHING", the beep alone ends the wait. Otherwise the
            // beep plays without notifying, and the end of the spoken text ends the wait.
            if ("NOTHING".equals(MobileApplication.getInstance().getBeepSpeechText(text))) {
                playCue(true, "BEEP");
            } else {
                playCue(false, "BEEP");
                postSpeech(MobileApplication.getInstance().getBeepSpeechText(text));
            }
        } else if (text.contains("SPECAMRELEASE")) {
            playCue(true, "SPECAMRELEASE");
        } else if (text.contains("SHORT_SILENCE")) {
            playSoundFile3("short_silence.ogg");
        } else {
            postSpeech(text);
        }
    }

    /**
     * Empty lines have no tokens and return early. StringTokenizer skips repeated delimiters, so
     * 'A=B;;C=D' yields only two tokens.
     */
    private void parseTokens(String data, String delimiter) {
        StringTokenizer st = new StringTokenizer(data, delimiter);
        if (!st.hasMoreTokens()) {
            return;
        }
        currentToken = null;
        while (st.hasMoreTokens()) {
            currentToken = st.nextToken();
            parsePair(currentToken, "=");
        }
    }

    /**
     * Splitting on '=' puts the key at index 0 and the value at index 1, so 'A=B=C' stores A→B and
     * ignores C.
     */
    private void parsePair(String data, String delimiter) {
        currentKey = null;
        currentValue = null;
        splitParts = data.split(delimiter);
        currentKey = splitParts[0];
        currentValue = splitParts[1];
        addReplacement(currentKey, currentValue);
    }
}
