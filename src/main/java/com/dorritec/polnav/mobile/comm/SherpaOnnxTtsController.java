/*
 * Speaks navigation prompts in Chinese, using an on-device synthesis engine plus recorded sound
 * files. Prompt text comes from the native navigation engine through ttsCallback.
 * applyReplacements cleans and rewrites it: it removes markers, turns digits into Chinese numerals
 * and applies pronunciation overrides from an asset file. routeSpeech then picks a beep, a
 * recorded clip or synthesis for each segment. A MediaPlayer completion, or onFinished, notifies
 * the application-wide speech lock, and the callback thread waits on that lock after each
 * non-blank segment, so segments play one after another. onFinished2 also queues the names of the
 * next turns and itinerary stops when they change.
 */
package com.dorritec.polnav.mobile.comm;

import android.app.Activity;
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
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import listeners.TtsCallback;

/**
 * One instance serves as guidance listener, navigation callback and playback listener at once. A
 * thread waiting in ttsCallback or speakBlocking resumes only when something notifies the speech
 * lock.
 */
public class SherpaOnnxTtsController implements TtsCallback, FinishListener, SherpaTtsUtility.PlaybackListener {
    /**
     * Built by getInstance on first use, then returned on every later call.
     */
    private static SherpaOnnxTtsController instance;
    private String logTag = "SherpaOnnxTTSController";
    private Activity activity = null;
    private SherpaTtsUtility ttsEngine = null;
    
    private boolean chineseMode = true;
    private boolean enabled = false;
    /**
     * Pronunciation overrides loaded from TtsMultitone.txt. Each key found in a prompt is replaced
     * by its value in HashMap order, so overlapping keys have no fixed precedence. A later entry
     * with the same key overwrites the earlier one.
     */
    private HashMap<java.lang.String, java.lang.String> replacements = new HashMap<>();
    /**
     * Scratch state of the multitone parser, overwritten for each entry and read only inside
     * parseMultitoneLine and parseEntry.
     */
    private String lastToken = null;
    private String lastKey = null;
    private String lastValue = null;
    private String[] lastParts = null;
    /**
     * Stream type given to every new MediaPlayer; onStreamTypeChanged replaces it and forwards it
     * to the engine.
     */
    private int streamType = 3;
    /**
     * Playback gain between 0.01 and 1.0 as clamped by setVolume, used by both sound players and
     * pushed to the engine.
     */
    private float volume = 1;
    /**
     * Static, so the last announced turn name outlives any single instance; onFinished2 speaks a
     * turn list only when the first name differs from this.
     */
    private static String lastTurnText = "";
    private static String lastNextTurnText = "";
    /**
     * Called by the native engine with a prompt and a code. Code 0 stops current synthesis, code 1
     * is a prompt to speak, and any other code is ignored. The calling thread stays blocked while
     * the prompt plays.
     */
    private final Polnav6.ExtendedTtsFUNC ttsCallback = new Polnav6.ExtendedTtsFUNC() {
        @Override
        public void call(WCharPointer w, int which) {
            if (which == 0) {
                if (ttsEngine != null) {
                    ttsEngine.stop();
                }
            }
            if (which != 1) {
                return;
            }
            if (w == null) {
                return;
            }
            String token = w.getString();
            if (token == null) {
                return;
            }
            if (token.contains("BEEP") && !MobileApplication.getInstance().isBeepEnabled()) {
                return;
            }
            if (token.contains("SPECAMRELEASE") && !MobileApplication.getInstance().isSpeedCamReleaseEnabled()) {
                return;
            }
            // In Chinese mode the cleaned text is split on ASCII commas so each clause is played
            // and awaited separately. For example, "左轉,直行" becomes two segments, and routeSpeech
            // plays the second from a recorded clip.
            String processed = applyReplacements(token);
            String[] arr = new String[]{processed};
            if (chineseMode) {
                arr = processed.split(",");
            }
            List<String> list = new ArrayList<>(Arrays.asList(arr));
            for (int i = 0; i < list.size(); i++) {
                // Blank pieces, such as the empty string between two adjacent commas, are skipped,
                // so no wait happens for them.
                if (list.get(i).length() >= 1 && list.get(i).trim().length() >= 1) {
                    routeSpeech(list.get(i));
	                    Object obj;
	                    obj = MobileApplication.getInstance().getSpeechLock();
                    // The wait ends when completionListener or onFinished calls notify on this
                    // same lock object. An interrupt only prints the trace and moves on to the
                    // next segment.
                    synchronized (obj) {
                        try {
                            MobileApplication.getInstance().getSpeechLock().wait();
                        } catch (InterruptedException unused) {
                            unused.printStackTrace();
                        }
                    }
                }
            }
        }
    };
    /**
     * The one player in use for clips and sounds; each play call releases it and builds a new one.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * When false, a finished MediaPlayer does not notify the speech lock. playSound sets it per
     * sound, and playSoundFile2 always sets it true.
     */
    private boolean waitForCompletion = true;
    /**
     * Shared by both sound players. It is also called by hand when loading a file fails, so a
     * waiting thread is released.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (waitForCompletion) {
                synchronized (MobileApplication.getInstance().getSpeechLock()) {
                    MobileApplication.getInstance().getSpeechLock().notify();
                }
            }
        }
    };
    /**
     * Indexed by digit value 0 to 9.
     */
    private final String[] chineseDigits = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    /**
     * Indexed by digit position from the right. Position 0 has no unit, positions 1 to 3 repeat a
     * small-unit cycle, and positions 4 and 8 bring the larger 萬 and 億 units, up to twelve
     * positions.
     */
    private final String[] chineseUnits = {"", "十", "佰", "仟", "萬", "十", "佰", "仟", "億", "十", "佰", "仟"};

    /**
     * Cleans a prompt before speech. The [n1] and [n2] markers and parentheses become spaces. In
     * Chinese mode, "Towards" becomes a localized string, digits become numerals and all
     * whitespace is removed. The overrides come last, so in Chinese mode their keys must match the
     * converted text; a key holding an ASCII digit never matches there.
     */
    private String applyReplacements(String str) {
        String processed = str.replace("[n2]", " ").replace("[n1]", " ").replace("(", " ").replace(")", " ");
        if (chineseMode) {
            processed = convertNumbers(processed.replaceAll("Towards", ResourceHelper.getInstance().getString(R.string.towards_chinese))).replaceAll("\\s+", "");
        }
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (processed.contains(key)) {
                processed = processed.replace(key, value);
            }
        }
        return processed;
    }

    private void addReplacement(String key, String value) {
        replacements.put(key, value);
    }
    private final String negativeSign = "負";
    private final String decimalPoint = "點";
    /**
     * Native buffer of 128 wide characters that GetTurnNameForTtsPrompt writes turn names into; it
     * is cleared with an empty string before each use.
     */
    private WCharPointer turnNameBuffer;

    /**
     * Without the VitsTwDorritec model folder the constructor stops early, leaving ttsEngine null
     * and the override table empty. Several methods check ttsEngine for null and then skip the
     * engine call.
     */
    private SherpaOnnxTtsController() {
        turnNameBuffer = new WCharPointer(128);
        if (!isResourceReady()) {
            return;
        }
        loadMultitoneData();
        ttsEngine = new SherpaTtsUtility(MobileApplication.getInstance(), MobileApplication.dataPath + "TTS/VitsTwDorritec/");
        ttsEngine.setListener(this);
    }
    
    /**
     * Speaks one text on the caller's thread and returns once the speech lock is notified; null
     * returns at once. For synthesized text the speaking is posted to the main looper, so calling
     * this on the main thread keeps that post from running while it waits.
     */
    public void speakBlocking(String text) {
        if (text == null) return;
        
        // 直接調用 routeSpeech 播放
        String processed = applyReplacements(text);
        routeSpeech(processed);
        
        // 等待播放完成
        synchronized (MobileApplication.getInstance().getSpeechLock()) {
            try {
                MobileApplication.getInstance().getSpeechLock().wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the TtsMultitone.txt asset line by line into the override table. An I/O error is only
     * logged, and entries read before it are kept.
     */
    private void loadMultitoneData() {
        try {
            InputStream stream = MobileApplication.getAppContext().getAssets().open("TtsMultitone.txt");
            InputStreamReader reader = new InputStreamReader(stream);
            BufferedReader buffered = new BufferedReader(reader);
            while (true) {
                String line = buffered.readLine();
                if (line == null) {
                    break;
                }
                // Entries on one line are separated by semicolons, so "A=B;C=D" yields two
                // overrides.
                parseMultitoneLine(line, ";");
            }
            buffered.close();
            reader.close();
            stream.close();
        } catch (IOException e) {
            Log.d(this.logTag, "prepareMultitoneData failed : " + e.getMessage());
        }
    }

    /**
     * Builds Chinese numerals by prefixing digit plus positional unit from the lowest digit up,
     * then collapsing zeros. For 105 the loop builds 五, then 零十五, then 一佰零十五, and the first regex
     * turns 零十 into 零, giving 一佰零五.
     */
    private String intToChinese(int value) {
        // Exactly ten returns the bare ten unit. The general path would give 一十, because 零 is
        // appended for the last digit and then dropped as trailing.
        if (value == 10) {
            return this.chineseUnits[1];
        }
        StringBuffer sb = new StringBuffer();
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value *= -1;
        }
        int unitIndex = 0;
        while (value > 0) {
            sb.insert(0, this.chineseDigits[value % 10] + this.chineseUnits[unitIndex]);
            value /= 10;
            unitIndex++;
        }
        if (negative) {
            sb.insert(0, this.negativeSign);
        }
        // These rules drop zeros before 萬 and 億, keep one 零 after 億 when the 萬 group is empty,
        // squeeze repeated 零 to one, and drop a trailing 零.
        return sb.toString().replaceAll("零[仟佰十]", "零").replaceAll("零+萬", "萬").replaceAll("零+億", "億").replaceAll("億萬", "億零").replaceAll("零+", "零").replaceAll("零$", "");
    }

    /**
     * Spells a decimal: the integer part goes through intToChinese, then the point word and each
     * fractional digit read singly, then the negative sign. For 12.05 this gives 一十二點零五, and null
     * gives the zero digit.
     */
    private String numberToChinese(BigDecimal number) {
        if (number == null) {
            return this.chineseDigits[0];
        }
        StringBuffer sb = new StringBuffer();
        // Trailing zeros are stripped first, so 2.50 reads as 二點五. The integer part must fit in an
        // int, or parseInt throws.
        String[] strs = number.abs().stripTrailingZeros().toPlainString().split("\\.");
        sb.append(intToChinese(Integer.parseInt(strs[0])));
        if (strs.length == 2) {
            sb.append("點");
            char[] decimals = strs[1].toCharArray();
            for (int i = 0; i < decimals.length; i++) {
                int digit = Integer.parseInt(String.valueOf(decimals[i]));
                sb.append(this.chineseDigits[digit]);
            }
        }
        // The sign is taken from the original number because the string was built from its
        // absolute value.
        if (number.signum() == -1) {
            sb.insert(0, this.negativeSign);
        }
        return sb.toString();
    }

    /**
     * Replaces each number in the text with its spoken form. The pattern takes digits, an optional
     * point and at most two more digits. So "3.456" matches "3.45" and leaves "6" as a separate
     * match, giving 三點四五六. "3." matches with its point, and the point is replaced along with the
     * digit.
     */
    private String convertNumbers(String text) {
        Matcher matcher = Pattern.compile("[0-9]+\\.{0,1}[0-9]{0,2}").matcher(text);
        HashMap<String, String> numbers = new HashMap<>();
        while (matcher.find()) {
            String number = text.substring(matcher.start(), matcher.end());
            String[] parts = number.split("\\.");
            // The scale equals the parsed fraction length, so the FLOOR rounding never changes the
            // value.
            int scale = parts.length == 2 ? parts[1].length() : 0;
            numbers.put(number, numberToChinese(new BigDecimal(number).setScale(scale, RoundingMode.FLOOR)));
        }
        // longest first, so a number is replaced before any shorter number inside it ("15" before "5")
        TreeMap<String, String> sorted = new TreeMap<>(Comparator.comparing(String::length).reversed().thenComparing(Collections.reverseOrder()));
        sorted.putAll(numbers);
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            text = text.replace(entry.getKey(), entry.getValue());
        }
        return text;
    }

    /**
     * Chooses how one segment is played: marker tokens select sound files, text containing 直行
     * plays a recorded clip, and anything else is synthesized. Synthesis is posted to the main
     * looper with zero delay and then runs on a new thread, so this method returns before audio
     * starts.
     */
    private void routeSpeech(String text) {
        if (text.contains("BEEP")) {
            // A result of "NOTHING" means a plain beep that the caller waits on. Otherwise the
            // beep plays with waitForCompletion off and the returned text is synthesized, so the
            // beep's end does not release the waiting thread.
            if ("NOTHING".equals(MobileApplication.getInstance().getBeepSpeechText(text))) {
                playSound(true, "BEEP");
                return;
            } else {
                playSound(false, "BEEP");
                final String delayed = MobileApplication.getInstance().getBeepSpeechText(text);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        speakAsync(delayed);
                    }
                }, 0);
                return;
            }
        }
        if (text.contains("SPECAMRELEASE")) {
        	playSound(true, "SPECAMRELEASE");
        	return;
	    } else if (text.contains("SHORT_SILENCE")) {
            playSoundFile2("short_silence.ogg");
            return;
        } else {
            // Checked only after the marker tokens, so a segment holding both a marker and 直行
            // follows the marker.
            if (text.contains("直行")) {
                playSoundFile2("gostrat.ogg");
                return;
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    speakAsync(text);
                }
            }, 0);
        }
    }

    /**
     * Plays a recorded clip from the folder named by the current voice_language setting, under
     * dataPath/Sound. Playback starts in onPrepared, and its completion always notifies the speech
     * lock.
     */
    private void playSoundFile2(String fileName) {
        waitForCompletion = true;
        String filePath = MobileApplication.dataPath + "Sound" + "/" + MobileApplication.getInstance().getNaviManager().getConfigValueByMode(MobileApplication.getInstance().getNaviManager().findConfig("voice_language")) + "/" + fileName;
        File soundFile = new File(filePath);
        try {
            // Releasing the previous player stops any clip or sound it is still playing.
            if (mediaPlayer != null) {
            	mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(streamType);
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            Uri soundUri = Uri.fromFile(soundFile);
            if (Build.VERSION.SDK_INT >= 24) {
                // for api >= 24, use content URI, avoid FileUriExposedException
            	soundUri = FileProvider.getUriForFile(MobileApplication.getAppContext(), "com.dorritec.polnav.mobile.fileprovider", 
            		new File(filePath));
            }
            mediaPlayer.setDataSource(MobileApplication.getAppContext(), soundUri);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.d(this.logTag, "SherpaOnnxTTSController onSpeech playSoundFile(" + fileName + ") fail : " + e.getMessage());
            // Calling the listener by hand releases a thread waiting in ttsCallback or
            // speakBlocking, which would otherwise never be notified for this clip.
            completionListener.onCompletion(mediaPlayer);
        }
    }

    /**
     * A line with no tokens, such as an empty line or one holding only semicolons, adds nothing.
     */
    private void parseMultitoneLine(String line, String delimiter) {
        StringTokenizer tokenizer = new StringTokenizer(line, delimiter);
        if (!tokenizer.hasMoreTokens()) {
            return;
        }
        lastToken = null;
        while (tokenizer.hasMoreTokens()) {
            lastToken = tokenizer.nextToken();
            parseEntry(lastToken, "=");
        }
    }

    /**
     * The token must contain the delimiter, since lastParts[1] is read without a check. Any
     * further parts are ignored, so "A=B=C" maps A to B.
     */
    private void parseEntry(String token, String delimiter) {
        lastKey = null;
        lastValue = null;
        lastParts = token.split(delimiter);
        lastKey = lastParts[0];
        lastValue = lastParts[1];
        addReplacement(lastKey, lastValue);
    }

    /**
     * The first call builds the instance, which loads the override asset and the engine; later
     * calls return that same object.
     */
    public static SherpaOnnxTtsController getInstance() {
        if (instance == null) {
            instance = new SherpaOnnxTtsController();
        }
        return instance;
    }

    private HashMap<java.lang.String, java.lang.String> getReplacements() {
        return replacements;
    }
    
    /**
     * True only when the engine was created and reports itself ready.
     */
    public boolean isReady() {
        if (ttsEngine != null) {
            return ttsEngine.isReady();
        }
        return false;
    }

    /**
     * Checks only that the model folder exists as a directory, not its contents; the constructor
     * uses the result to decide whether to build the engine.
     */
    public boolean isResourceReady() {
        String modelPath = MobileApplication.dataPath + "TTS" + "/" + "VitsTwDorritec";
        File modelDir = new File(modelPath);
        if (!modelDir.exists() || !modelDir.isDirectory()) {
            Log.d(this.logTag, "resource : " + modelPath + " not exist");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Whether the voice chosen in the voice_language setting is this synthesized Chinese voice.
     */
    public boolean isSelected() {
        return AppConstants.chineseTtsVoiceName.equals(MobileApplication.getInstance().getNaviManager().getConfigValueByMode(MobileApplication.getInstance().getNaviManager().findConfig(AppConstants.voiceLanguageKey)));
    }

    /**
     * Wakes one thread waiting on the speech lock, the same lock that completionListener notifies.
     */
    @Override
    public void onFinished() {
        synchronized (MobileApplication.getInstance().getSpeechLock()) {
            MobileApplication.getInstance().getSpeechLock().notify();
        }
    }

    /**
     * On route progress, speaks the upcoming turn names when they change, then the current and
     * next itinerary stop.
     */
    @Override
    public void onFinished2() {
        if (ttsEngine == null) {
            return;
        }
        Polnav6.sdkTurnInfoId turnInfo = null;
        String itemThumbnaiilText ="";
        
        if(MobileApplication.getInstance().getNaviManager().getRoutePlanner().HasRoute() == true){
            turnInfo = MobileApplication.getInstance().getNaviManager().getRoutePlanner().GetNextTurn(0);        
            if(turnInfo != null){
                turnNameBuffer.putString("");
                MobileApplication.getInstance().getNaviManager().getRoutePlanner().GetTurnNameForTtsPrompt(turnInfo, turnNameBuffer);
                
                // An empty first turn name returns before the itinerary step, so stop names are
                // spoken only while a named turn lies ahead.
                if(turnNameBuffer.getString().length() == 0){
                    return;
                }
                String currentText = turnNameBuffer.getString();
                
                // Up to three names are queued together: the next turn and the turns at indices 1
                // and 2 when they have names. The list is built here and spoken on a new thread.
                if (!lastTurnText.equals(currentText)) {
                    List<String> list = new ArrayList<>();
                    String processed = applyReplacements(currentText);
                    lastTurnText = currentText;
                    list.add(processed);
                    for(int i=1;i<3;i++){
                        Polnav6.sdkTurnInfoId nextTurnInfo = null;
                        nextTurnInfo = MobileApplication.getInstance().getNaviManager().getRoutePlanner().GetNextTurn(i);
                        if(nextTurnInfo!=null){
                            turnNameBuffer.putString("");
                            MobileApplication.getInstance().getNaviManager().getRoutePlanner().GetTurnNameForTtsPrompt(nextTurnInfo, turnNameBuffer);
                            if(turnNameBuffer.getString().length()!=0){
                                list.add(applyReplacements(turnNameBuffer.getString()));
                            }
                        }
                    }
                    new Thread(() -> speakAll(list)).start();
                }
            }

		    // The itinerary index is the itinerary count minus the remaining trip count; 5 and 3
		    // give index 2. The working itinerary must hold that index, or get throws.
		    int currentItineraryIndex =  MobileApplication.getInstance().getNaviManager().getRoutePlanner().GetItineraryCount() - MobileApplication.getInstance().getNaviManager().getRoutePlanner().GetRemainingTripCount();
		    List<RouteItem> nextItems= ItineraryManager.getInstance().getWorkingItinerary().getItems();
		    RouteItem item = nextItems.get(currentItineraryIndex);
		    if(item.getThumbnail()!=null)
		        itemThumbnaiilText+=item.getThumbnail();
		    // The next item's image name is appended after the connecting phrase only when a next
		    // item exists.
		    if(currentItineraryIndex+1<nextItems.size()){
		        RouteItem item1 = nextItems.get(currentItineraryIndex+1);
                if( item1.getImageName()!=null){
                    itemThumbnaiilText+="，接下來，"+item1.getImageName();
                }
            }
            if(itemThumbnaiilText.length()>0){
                String ttsText= applyReplacements(itemThumbnaiilText);
                // Compared after replacements, so the same stop text is not queued again on every
                // call.
                if(!lastNextTurnText.equals(ttsText)) {
                    lastNextTurnText = ttsText;
                    new Thread(() -> speakQueued(ttsText)).start();
                }
            }
        }
    }

	/**
	 * Hands each text to the engine's addCache in list order on the thread that called it.
	 */
	private void speakAll(List<String> processedList) {
	    for (String text : processedList) {
	        ttsEngine.addCache(text);
	    }
	}
	
	private void speakQueued(String text) {
	    ttsEngine.addCache(text);
	}
    
    /**
     * Uses the engine's speak directly, whereas speak, speakAll and speakQueued use addCache.
     */
    private void synthesize(String text) {
       ttsEngine.speak(text);
    }
    
    private void speakAsync(String text) {
        speakInBackground(text, "");
    }
    
    /**
     * Plays the beep or speed-camera release file whose path the application supplies.
     * waitForComplete decides whether the sound's end notifies the speech lock.
     */
    public void playSound(boolean waitForComplete, String soundName) {
        waitForCompletion = waitForComplete;
        File beepFile = new File(MobileApplication.getInstance().getBeepFilePath());
        File releaseFile = new File(MobileApplication.getInstance().getSpeedCamReleaseFilePath());
        try {
            if (mediaPlayer != null) {
            	mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(streamType);
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            Uri beepUri = Uri.fromFile(beepFile);
            if (Build.VERSION.SDK_INT >= 24) {
                // for api >= 24, use content URI, avoid FileUriExposedException
            	beepUri = FileProvider.getUriForFile(MobileApplication.getAppContext(), "com.dorritec.polnav.mobile.fileprovider", 
            		new File(MobileApplication.getInstance().getBeepFilePath()));
            }
            Uri releaseUri = Uri.fromFile(releaseFile);
            if (Build.VERSION.SDK_INT >= 24) {
                // for api >= 24, use content URI, avoid FileUriExposedException
            	releaseUri = FileProvider.getUriForFile(MobileApplication.getAppContext(), "com.dorritec.polnav.mobile.fileprovider", 
            		new File(MobileApplication.getInstance().getSpeedCamReleaseFilePath()));
            }
            // Sound names are compared ignoring case.
            if (soundName.equalsIgnoreCase("BEEP")) {
                mediaPlayer.setDataSource(MobileApplication.getAppContext(), beepUri);
            } else if (soundName.equalsIgnoreCase("SPECAMRELEASE")) {
            	mediaPlayer.setDataSource(MobileApplication.getAppContext(), releaseUri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            completionListener.onCompletion(mediaPlayer);
        }
    }

    /**
     * Stores the percent through setVolume and pushes the clamped gain to the engine when it
     * exists. Later MediaPlayers pick up the gain when they are created.
     */
    public void setSpeechVolume(int volumePercent) {
        Log.d(this.logTag, "SherpaOnnxTTSController::setSpeechVolume = " + volumePercent);
        setVolume(volumePercent);
        if (ttsEngine != null) {
            ttsEngine.setVolume(this.volume);
        }
    }

    /**
     * setupTts runs before the activity is stored, so on the first call it sees no activity and
     * does not set the volume control stream.
     */
    public void init(Activity activity) {
        if (this.ttsEngine != null) {
            setupTts();
        }
        this.activity = activity;
    }

    @Override
    public void onVolumeChanged(int percent) {
        Log.d(this.logTag, "updatePolnavVol");
        setSpeechVolume(percent);
    }

    /**
     * The new type applies to the next MediaPlayer built and to the engine; a player already
     * playing keeps its old type.
     */
    @Override
    public void onStreamTypeChanged(int type) {
        Log.d(this.logTag, "updateStreamType streamType=" + type);
        this.streamType = type;
        Activity activity = this.activity;
        if (activity != null) {
            activity.setVolumeControlStream(type);
        }
        if (this.ttsEngine != null) {
            this.ttsEngine.setStreamType(this.streamType);
        }
    }
    /**
     * Queues text as given, without applyReplacements, routeSpeech or any wait on the speech lock.
     */
    public void speak(String text) {
        if (ttsEngine != null) {
            ttsEngine.addCache(text);
        }
    }

    /**
     * Stops only the engine; a MediaPlayer clip keeps playing.
     */
    public void stopSpeech() {
        if (ttsEngine != null) {
            ttsEngine.stop();
        }
    }

    /**
     * Starts a new thread for each text when an engine exists; without one, the text is dropped.
     */
    private void speakInBackground(String text, String id) {
        if (ttsEngine != null) {
        	new Thread(() -> synthesize(text)).start();
        }
    }


    
    public void addPronunciation(String word, String pronunciation) {
        if (ttsEngine != null) {
            ttsEngine.replaceBin(word, pronunciation);
        }
    }

    /**
     * Turns a percent into a gain: 55 gives 0.55, 0 gives 0.01 so output is never fully silent,
     * and 150 is capped at 1.0.
     */
    public void setVolume(int percent) {
        volume = percent / 100f;
        if (volume == 0) {
        	volume = 0.01f;
        } else if (volume > 1.0f) {
        	volume = 1.0f;
        }
        Log.d(logTag, "SherpaOnnxTTSController::SetVolume fVolumeFactor = " + volume);
    }
    
    /**
     * Does nothing without one of the checked purchases. It also does nothing once the application
     * flag set below is true, so registration happens at most once per process.
     */
    private void setupTts() {
        if (!PurchaseInfoManager.getInstance().hasNuancePurchase() && !PurchaseInfoManager.getInstance().isFeature17Or18Purchased()) {
            return;
        }

        if (!MobileApplication.getInstance().isTtsSetUp()) {
            Log.d(logTag, "SherpaOnnxTTSController::setupTTS");
            if (activity != null) {
                activity.setVolumeControlStream(3);
            }
            WCharPointer w;
            if (chineseMode) {
                w = new WCharPointer("Chinese");
            } else {
                w = new WCharPointer("English");
            }
            // The language name passed with the callback follows chineseMode. From here on, the
            // native engine delivers prompts to ttsCallback.
            MobileApplication.getInstance().getNaviManager().getNaviEngine().SetExtendedTtsFUNC(ttsCallback, w);
            MobileApplication.getInstance().setTtsSetUp(true);
            updateChineseTtsResources();
            ListenerManager listenerManager = ListenerManager.getInstance();
            MobileApplication.getInstance().getNaviManager().set_listener_manager(null, listenerManager);
            listenerManager.putGuidaleListener(this);
            // Reads the saved volume and defaults to 100, so setup starts at full gain when
            // nothing is stored.
            setVolume(MobileApplication.getInstance().getNaviManager().getConfigInt(MobileApplication.getInstance().getNaviManager().findConfig("volume"), 100));
            ttsEngine.setVolume(this.volume);
            MobileApplication.getInstance().getNaviManager().addCallback(this);
            Log.d(logTag, "SherpaOnnxTTSController::setupTTS done");
        }
    }

    /**
     * Same zero-delay main-looper hop that routeSpeech uses before synthesis.
     */
    private void speakDelayed(String text) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
		                      @Override
		                      public void run() {
		                          speakAsync(text);
		                      }
		                  }, 0);
	}

	/**
	 * Applies bundled replacement voice files once. It runs only when Sound/ChineseTTS exists and
	 * its internalUpdate.txt marker is absent, and extracts the zip into the Sound folder.
	 */
	private void updateChineseTtsResources() {
        File resourceDir = new File(MobileApplication.dataPath + "Sound" + "/" + "ChineseTTS");
        if (!resourceDir.exists() || !resourceDir.isDirectory()) {
            Log.d(this.logTag, "updateClearTTS ChineseTTS not exist");
            return;
        }
        File updateFlag = new File(MobileApplication.dataPath + "Sound" + "/" + "ChineseTTS" + "/" + "internalUpdate.txt");
        if (updateFlag.exists()) {
            Log.d(this.logTag, "updateClearTTS internalUpdateFile exist");
            return;
        }
        try {
            InputStream zip = MobileApplication.getAppContext().getAssets().open("ChineseTTSforReplace.zip");
            ZipExtractor extractor = new ZipExtractor(zip, MobileApplication.dataPath + "Sound" + "/");
            boolean extracted = false;
            try {
                extractor.extract(new ZipExtractor.ProgressListener2() {
                    @Override
                    public void onProgress(long written, long progress) {
                        Log.d(SherpaOnnxTtsController.this.logTag, "updateClearTTS OnUnzip");
                    }
                });
                extracted = true;
            } catch (Exception e) {
                Log.d(SherpaOnnxTtsController.this.logTag, "updateClearTTS OnUnzip fail");
            }
            zip.close();
            // The marker is written only after a successful extraction, so a failed unzip is tried
            // again on a later setup. I/O errors opening the asset are ignored.
            if (extracted) {
                // an empty marker file records that the update was applied
                new FileOutputStream(updateFlag).close();
            }
        } catch (IOException unused) {
        }
    }

}
