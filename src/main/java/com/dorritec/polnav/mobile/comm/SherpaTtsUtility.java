/*
 * Wraps a sherpa-onnx offline VITS text-to-speech engine and an Android AudioTrack so that text
 * can be spoken as 16 kHz mono audio. The constructor builds the engine from model files under
 * dataDir, opens and starts a streaming AudioTrack, then loads a serialized map of ready-made
 * sample arrays from the TtsBin.bin asset. speak looks the text up first in that map, then in an
 * in-memory map of earlier synthesis results, and synthesizes only on a miss, handing generated
 * chunks to a callback that writes them on a new thread. Float samples reach the track through
 * writeSamples, which applies the volume factor, and playback paths report completion through
 * PlaybackListener, so setListener must be called before speak or playFile. Other methods build or
 * rewrite serialized sample maps under the app data path.
 */
package com.dorritec.polnav.mobile.comm;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsCallback;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;
import com.dorritec.polnav.mobile.app.MobileApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 說明: 外接語音引擎
 */
public class SherpaTtsUtility {
    /**
     * Built once by initEngine; speak, addCache and convertPrefabricated all synthesize through
     * it.
     */
    private OfflineTts tts;
    /**
     * Replaced by initAudioTrack each time setStreamType is called.
     */
    private AudioTrack audioTrack;
    private MobileApplication app;
    private String logTag = "SherpaOnnxTtsUtility";
    private String dataDir;
    private PlaybackListener listener;
    /**
     * Set by stop and cleared at the start of each speak call.
     */
    private boolean stopRequested;
    /**
     * Keyed by the caller's text without the full stop that is appended before synthesis; filled
     * by speak and addCache, emptied by clearCache.
     */
    private HashMap<String, float[]> cache = new HashMap<String, float[]> ();  //Read from tts output
    /**
     * Stays null until loadTtsBin reads the asset; speak and isCached consult it before cache.
     */
    private HashMap<String, float[]> binCache;                                 //Read from pre tts bin file
    /**
     * Static, so one loaded copy is shared by every instance.
     */
    private static byte[] silenceCache;
    /**
     * With float encoding samples go to the track unchanged; the 16-bit branches convert them to
     * little-endian PCM bytes first.
     */
    private int encoding =  AudioFormat.ENCODING_PCM_FLOAT;
    /**
     * Only values below 1.0 change the samples; see writeSamples.
     */
    private float volume = 1.0f;
    private int streamType =  AudioManager.STREAM_MUSIC;

    public interface PlaybackListener {
        void onFinished();
    }

    /**
     * The steps run in order so the engine and the track exist before any caller can speak; all
     * three run synchronously on the calling thread, including model and asset loading.
     */
    public SherpaTtsUtility(MobileApplication app, String dataDir) {
        Log.d (logTag, "new SherpaOnnxTtsUtility");
        this.dataDir = dataDir;
        this.app = app;
        initEngine ();
        initAudioTrack ();
        loadTtsBin ();
    }

    private void initEngine () {
        Log.d (logTag, "SherpaOnnxTtsUtility initEngine");

        String model;
        // dataDir is joined by plain concatenation, so it must end with a path separator; the int8
        // model is chosen whenever that file exists, otherwise the fp32 file is used without
        // checking that it exists.
        String uiModelFile = dataDir + "vits-tw-dorritec_int8.onnx";  //Support int8 onnx file
        if ((new File(uiModelFile)).exists ()) {
            model = uiModelFile;
            Log.d (logTag, "SherpaOnnxTtsUtility model is int8 onnx");
        } else {
            model = dataDir + "vits-tw-dorritec.onnx";
            Log.d (logTag, "SherpaOnnxTtsUtility model is fp32 onnx");
        }

        String tokens = dataDir + "tokens.txt";
        String lexicon = dataDir + "lexicon.txt";
        String dictDir = dataDir + "dict";
        String phoneFst = dataDir + "phone.fst";
        String dateFst = dataDir + "date.fst";
        String numberFst = dataDir + "number.fst";
        // Builds one comma-separated string listing the phone, date and number rule FSTs in that
        // order.
        String ruleFsts = String.format("%s,%s,%s", phoneFst, dateFst, numberFst);
        OfflineTtsVitsModelConfig vits = OfflineTtsVitsModelConfig.builder().setModel(model).setTokens(tokens).setLexicon(lexicon).setDictDir(dictDir).build();
        OfflineTtsModelConfig model_config = OfflineTtsModelConfig.builder().setVits(vits).setNumThreads(3).setDebug(true).build();

        OfflineTtsConfig config = OfflineTtsConfig.builder().setModel(model_config).setRuleFsts(ruleFsts).setMaxNumSentences(-1).build();
        tts = new OfflineTts(config);

        // A failed check is only logged; tts stays assigned and isReady reports the failure.
        if (tts.checkAvailable ()) {
            Log.d (logTag, "SherpaOnnxTtsUtility initEngine done : success");
        } else {
            Log.d (logTag, "SherpaOnnxTtsUtility initEngine done : find error");
        }
    }

    private void initAudioTrack() {
        Log.d (logTag, "SherpaOnnxTtsUtility initAudioTrack");
        int minBytes;

        // Stops and releases the previous track so that a call from setStreamType does not leave
        // two tracks open.
        if (audioTrack != null) {
            audioTrack.stop ();
            audioTrack.release ();
        }

        // Sizes the buffer to the platform minimum for 16 kHz mono in the current encoding; the
        // track uses the same rate, channel layout and encoding.
        minBytes = AudioTrack.getMinBufferSize (16000, AudioFormat.CHANNEL_OUT_MONO, encoding);
        audioTrack = new AudioTrack (streamType, 16000, AudioFormat.CHANNEL_OUT_MONO, encoding, minBytes, AudioTrack.MODE_STREAM);

        // On failure the new track stays assigned but is never started, and isReady then returns
        // false.
        if (audioTrack.getState () != AudioTrack.STATE_INITIALIZED) {
            Log.d (logTag, "SherpaOnnxTtsUtility initAudioTrack failed");
            return;
        } else {};

        // Play is started once here; in MODE_STREAM every later write is heard as soon as it is
        // queued, with no per-utterance start or stop.
        audioTrack.play ();
        Log.d (logTag, "SherpaOnnxTtsUtility initAudioTrack done");
    }

    /**
     * Called by generateWithCallback for each generated chunk; each call starts a new thread that
     * writes that chunk and then notifies the listener, so the listener fires once per chunk and
     * the method returns 0 without waiting for playback.
     */
    private OfflineTtsCallback ttsCallback = new OfflineTtsCallback() {
        @Override
        public Integer invoke (float[] samples) {
            playThread = new Thread (new Runnable() {
                @Override
                public void run () {
                    if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                        int bytesWritten = writeSamples (samples, 0, samples.length, AudioTrack.WRITE_BLOCKING);
                    } else if (encoding == AudioFormat.ENCODING_PCM_16BIT) {
                        byte[] shortBuffer = floatsToBytes (samples);
                        audioTrack.write (shortBuffer, 0, shortBuffer.length, AudioTrack.WRITE_BLOCKING);
                    }

                    listener.onFinished ();
                }
            });

            playThread.start ();
            return 0;
        }
    };

    /**
     * Holds only the most recently started chunk thread; each callback overwrites it.
     */
    private Thread playThread;

    /**
     * A null engine or track counts as ready; only an engine that fails checkAvailable or a track
     * that is not initialized returns false.
     */
    public boolean isReady () {
        if ((tts != null) && !tts.checkAvailable ()) {
            return false;
        }

        if ((audioTrack != null) && (audioTrack.getState () != AudioTrack.STATE_INITIALIZED)) {
            return false;
        } else {};

        return true;
    }

    /**
     * True when either map has the exact text as a key, even if the stored array is empty.
     */
    public boolean isCached (String inputText) {
        if (binCache != null && binCache.get (inputText) != null) {
            return true;
        } else {};

        if (cache.get (inputText) != null) {
            return true;
        } else {};

        return false;
    }

    public void convertMultitoneAsync () {
        Log.d ("ConvertBin", "ConvertMultitoneBinary");
        // Runs the conversion on a new thread so the caller does not block on asset reading.
        new Thread (() -> convertMultitone ()).start ();
    }

    // Read TtsMultitone.txt from assets and save prefabCache to TTS/TtsMultitone.bin
    private void convertMultitone () {
        AssetManager am = MobileApplication.getAppContext ().getAssets ();
        try {
            InputStream is = am.open ("TtsMultitone.txt");
            InputStreamReader isr = new InputStreamReader (is);
            BufferedReader reader =  new BufferedReader (isr);
            String line;
            while ((line = reader.readLine ()) != null) {
                // Skips any line that contains '#' anywhere, not only lines that start with it.
                if (line.contains ("#")) {
                     continue;
                } else {};

                Log.d ("ConvertBin", "ConvertBin : " + line);
            }
            reader.close ();
            isr.close ();
            is.close ();
        } catch (IOException e) {
            Log.d (logTag, "ConvertBin failed : " + e.getMessage ());
        }

        if (prefabCache.size () > 0) {
            Log.d ("ConvertBin", "Complete : " + prefabCache.size ());
            // MobileApplication.dataPath is joined by concatenation, so the TTS folder must
            // already exist under it or the stream fails and only a log line is written.
            String filePath = MobileApplication.dataPath + "TTS/TtsMultitone.bin";
            try (FileOutputStream fos = new FileOutputStream (filePath);
                        ObjectOutputStream oos = new ObjectOutputStream (fos)) {
                oos.writeObject (prefabCache);
                Log.d ("ConvertBin", "Save ConvertBin.bin complete");
            } catch (IOException e) {
                Log.d ("ConvertBin", "Save ConvertBin.bin failed : " + e.getMessage ());
            }
        }
    }

    public void convertPrefabricatedAsync () {
        Log.d ("ConvertBin", "ConvertPrefabricatedBinary");
        new Thread (() -> convertPrefabricated ()).start ();
    }

    // Read ChineseDict.txt from assets, synthesize each line and save the results to TTS/TtsBin.bin
    private void convertPrefabricated () {
        AssetManager am = MobileApplication.getAppContext ().getAssets ();
        try {
            InputStream is = am.open ("ChineseDict.txt");
            InputStreamReader isr = new InputStreamReader (is);
            BufferedReader reader =  new BufferedReader (isr);
            String line;
            while ((line = reader.readLine ()) != null) {
                if (line.contains ("#")) {
                     continue;
                } else {};

                Log.d ("ConvertBin", "ConvertBin : " + line);

                // Each line is synthesized without the appended full stop, so its key matches the
                // raw text a later speak call looks up.
                GeneratedAudio audio = tts.generate (line, 100, 1.0f);
                if (audio.getSamples ().length > 0) {
                    // Each result is also played aloud through the track while the conversion
                    // runs.
                    int bytesWritten = writeSamples (audio.getSamples (), 0, audio.getSamples ().length, AudioTrack.WRITE_BLOCKING);
                    prefabCache.put (line, audio.getSamples ());
                    Log.d ("ConvertBin", "    GeneratedAudio Done");
                } else {
                    Log.d ("ConvertBin", "    GeneratedAudio Failed");
                }
            }
            reader.close ();
            isr.close ();
            is.close ();
        } catch (IOException e) { 
            Log.d (logTag, "ConvertBin failed : " + e.getMessage ());
        }

        // The whole map is written with Java serialization; loadTtsBin reads the TtsBin.bin asset,
        // not this file, so the output takes effect only once it is bundled as an asset.
        if (prefabCache.size () > 0) {
            Log.d ("ConvertBin", "Complete : " + prefabCache.size ());
            String filePath = MobileApplication.dataPath + "TTS/TtsBin.bin";
            try (FileOutputStream fos = new FileOutputStream (filePath);
                      ObjectOutputStream oos = new ObjectOutputStream (fos)) {
                oos.writeObject (prefabCache);
                Log.d ("ConvertBin", "Save ConvertBin.bin complete");
            } catch (IOException e) {
                Log.d ("ConvertBin", "Save ConvertBin.bin failed : " + e.getMessage ());
            }
        }
    }

    private HashMap<String, float[]> prefabCache = new HashMap<String, float[]> ();
    private HashMap<String, String> textMap = new HashMap<String, String> ();

    /**
     * Runs the dump on a new thread so file reading does not block the caller.
     */
    public void printBinContentsAsync () {
        new Thread (() -> printBinContents ()).start ();
    }

    // Load TTS/TtsBin.bin and log each entry's sample count
    private static void printBinContents () {
        String filePath = MobileApplication.dataPath + "TTS/TtsBin.bin";
        File file = new File (filePath);

        HashMap<String, float[]> hashMap;
        try (FileInputStream fis = new FileInputStream (file);
                  ObjectInputStream ois = new ObjectInputStream (fis)) {
            hashMap = (HashMap<String, float[]> )ois.readObject ();
        } catch (FileNotFoundException e) {
            Log.d ("ConvertBin", "TestConvertBin FileNotFoundException : " + e.getMessage ());
            return;
        } catch (IOException e) {
            Log.d ("ConvertBin", "TestConvertBin IOException : " + e.getMessage ());
            return;
        } catch (ClassNotFoundException e) {
            Log.d ("ConvertBin", "TestConvertBin ClassNotFoundException : " + e.getMessage ());
            return;
        }

        if (hashMap.size () > 0) {
            Log.d ("ConvertBin", "Load hashMap size = " + hashMap.size ());
        } else {
            return;
        }

        for (String ls : hashMap.keySet ()) {
            Log.d ("ConvertBin", "      " + ls + " = " + hashMap.get (ls).length);
        }
    }

    /**
     * Builds a copy of binCache in which the samples for key come from a 16-bit little-endian WAV
     * file, and writes the copy to a new timestamped file; binCache itself is left unchanged, and
     * if key is absent the copy matches binCache.
     */
    public void replaceBin (String key, String absolutePath) {
        if (binCache == null) {
            return;
        } else {};

        if (binCache.size () > 0) {
            Log.d (logTag, "SherpaOnnxTtsUtility loadBinToHashMap size = " + binCache.size ());
        } else {
            return;
        }

        HashMap<String, float[]> newCache = new HashMap<String, float[]> ();
        for (Map.Entry<String, float[]> entry : binCache.entrySet ()) {
            String ls = entry.getKey ().toString ();
            float[] fs = binCache.get (ls);
            if (ls.equals (key)) {
                File file = new File (absolutePath);
                // A 32044-byte WAV gives a 32000-byte buffer, which bytesToFloats turns into 16000
                // samples, one second at 16 kHz; Math.max keeps the size at zero for files shorter
                // than the 44-byte header.
                byte[] buffer = new byte[(int)Math.max (0, file.length () - 44)];
                try {
                    FileInputStream is = new FileInputStream (file);
                    // Skip the WAV header
                    is.skip (44);
                    BufferedInputStream bis = new BufferedInputStream (is);
                    bis.read (buffer, 0, buffer.length);
                    bis.close ();
                } catch (FileNotFoundException e) {
                    e.printStackTrace ();
                    return;
                } catch (IOException e) {
                    e.printStackTrace ();
                    return;
                }
                // An odd number of data bytes makes bytesToFloats throw IllegalArgumentException,
                // which is not caught here.
                float[] samples = bytesToFloats (buffer);
                newCache.put (ls, samples);
            } else {
                newCache.put (ls, fs);
            }
        }

        if (newCache.size () > 0) {
            Log.d (logTag, "ReplaceBin Complete : " + newCache.size ());
            // The millisecond timestamp gives each call a new file name, so TtsBin.bin is never
            // overwritten.
            String filePath = MobileApplication.dataPath + "TTS/TtsBin_" + System.currentTimeMillis () + ".bin";
            try (FileOutputStream fos = new FileOutputStream (filePath);
                        ObjectOutputStream oos = new ObjectOutputStream (fos)) {
                oos.writeObject (newCache);
                Log.d (logTag, "ReplaceBin Save " + filePath + " complete");
            } catch (IOException e) {
                Log.d (logTag, "ReplaceBin Save " + filePath + " failed : " + e.getMessage ());
            }
        }
    }

    /**
     * Loads the TtsBin.bin asset into binCache; on any exception the error is only logged and
     * binCache keeps whatever it held before, null on the first call.
     */
    private void loadTtsBin () {
        try {
            AssetManager am = MobileApplication.getAppContext ().getAssets ();
            InputStream is = am.open ("TtsBin.bin");
            ObjectInputStream ois = new ObjectInputStream (is);

            if (binCache != null) {
                // If readObject then fails, binCache is left as this emptied map rather than null.
                binCache.clear ();
            } else {};
            binCache = (HashMap<String, float[]>) ois.readObject ();

            ois.close ();
            is.close ();

            if (binCache.size () > 0) {
                Log.d (logTag, "SherpaOnnxTtsUtility loadBinToHashMap size = " + binCache.size ());
            } else {
                return;
            }

            for (Map.Entry<String, float[]> entry : binCache.entrySet ()) {
            } 
        } catch (FileNotFoundException e) {
            Log.d (logTag, "SherpaOnnxTtsUtility loadBinToHashMap FileNotFoundException : " + e.getMessage ());
        } catch (IOException e) {
            Log.d (logTag, "SherpaOnnxTtsUtility loadBinToHashMap IOException : " + e.getMessage ());
        } catch (ClassNotFoundException e) {
            Log.d (logTag, "SherpaOnnxTtsUtility loadBinToHashMap ClassNotFoundException : " + e.getMessage ());
        }
    }

    public void setListener (PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Only sets the flag; it does not stop the AudioTrack or any synthesis or chunk thread already
     * running.
     */
    public void stop () {
        stopRequested = true;
    }

    /**
     * No clamping: values of 1.0 or more play samples unchanged, lower values scale them down.
     */
    public void setVolume (float fVolumeFactor) {
        volume = fVolumeFactor;
        Log.d (logTag, "SherpaOnnxTtsUtility::SetVolume fVolumeFactor = " + volume);
    }

    public void setStreamType (int streamType) {
        Log.d (logTag, "updateStreamType streamType=" + streamType);
        this.streamType = streamType;
        // Recreates the track, since the stream type is fixed when an AudioTrack is constructed.
        initAudioTrack ();
    }

    /**
     * On a cache hit the samples are written with blocking writes on the caller's thread and the
     * listener fires once; on a miss synthesis runs on this thread, chunks play through
     * ttsCallback, and the full result is cached under the original text.
     */
    public void speak (String inputText) {
        float[] samples;
        byte[] shortBuffer;
        GeneratedAudio audio;
        int iSpeed = 100;
        float fSpeed = 1.0f;
        int bytesWritten;

        if (stopRequested) {
            stopRequested = false;
        } else {};

        if (binCache != null) {
            samples = binCache.get (inputText);
        } else {
            samples = null;
        }

        if (samples == null) {
            samples = cache.get (inputText);
        } else {};

        // An empty stored array counts as a miss, so that text is synthesized again.
        if ((samples != null) && (samples.length > 0)) {
            Log.d (logTag, "SherpaOnnxTtsUtility onSpeech (in cache) = " + inputText);
            if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                bytesWritten = writeSamples (samples, 0, samples.length, AudioTrack.WRITE_BLOCKING);
            } else if (encoding == AudioFormat.ENCODING_PCM_16BIT) {
                shortBuffer = floatsToBytes (samples);
                bytesWritten = audioTrack.write (shortBuffer, 0, shortBuffer.length, AudioTrack.WRITE_BLOCKING);
            }

            listener.onFinished ();
        } else {
            Log.d (logTag, "SherpaOnnxTtsUtility inputText = " + inputText);

            String finalInputText = inputText;

            Log.d (logTag, "SherpaOnnxTtsUtility finalInputText = " + finalInputText);

            // The full stop is appended only for synthesis; the cache key stays the unmodified
            // inputText.
            audio = tts.generateWithCallback (finalInputText + "。", iSpeed, fSpeed, ttsCallback);

            if (audio.getSamples ().length > 0) {
                cache.put (inputText, audio.getSamples ());
            }
        }
    }

    /**
     * Synthesizes and caches without playing anything, so a later speak of the same text takes the
     * cache-hit path.
     */
    public void addCache (String inputText) {
        GeneratedAudio audio;
        int iSpeed = 100;
        float fSpeed = 1;

        if (isCached (inputText)) {
            Log.d (logTag, "SherpaOnnxTtsUtility AddCache = " + inputText + " is exist");
            return;
        } else {};

        Log.d (logTag, "SherpaOnnxTtsUtility AddCache = " + inputText);

        String finalInputText = inputText;

        Log.d (logTag, "SherpaOnnxTtsUtility AddCache finalInputText = " + finalInputText);

        audio = tts.generate (finalInputText + "。", iSpeed, fSpeed);

        if (audio.getSamples ().length > 0) {
            cache.put (inputText, audio.getSamples ());
        }
    }

    /**
     * Treats the whole file, header included, as 16-bit little-endian PCM; an odd byte length
     * makes bytesToFloats throw, and read errors still notify the listener so callers are not left
     * waiting.
     */
    public void playFile (String fileName) {
        byte[] buffer;                        //Speech buffer, allocated by file size
        File file = new File (fileName);
        buffer = new byte[(int)file.length ()];

        try {
            BufferedInputStream bis = new BufferedInputStream (new FileInputStream (file));
            bis.read (buffer, 0, buffer.length);
            bis.close ();
        } catch (FileNotFoundException e) {
            e.printStackTrace ();
            listener.onFinished ();
            return;
        } catch (IOException e) {
            e.printStackTrace ();
            listener.onFinished ();
            return;
        }

        float[] samples = bytesToFloats (buffer);
        int bytesWritten = writeSamples (samples, 0, samples.length, AudioTrack.WRITE_BLOCKING);
        Log.d (logTag, "SherpaOnnxTtsUtility PlayFile bytesWritten = " + bytesWritten);
        listener.onFinished ();
    }

    /**
     * Empties only the synthesis cache; binCache is kept.
     */
    public void clearCache () {
        if (cache.size () > 0) {
            cache.clear ();
        } else {};
    }

    /**
     * Scaling is done on a copy so the arrays stored in cache and binCache are never changed, e.g.
     * volume 0.5 turns a stored 0.8 into 0.4 only in fSpeech; returns the write result, or 0 when
     * there is no track.
     */
    private int writeSamples (float[] samples, int offsetInFloats, int sizeInFloats, int writeMode) {
        int iByte;
        float[] fSpeech;

        iByte = 0;
        if (audioTrack != null) {
            if (volume < 1.0f) {
                // The copy has sizeInFloats elements, and the write then uses its full length from
                // offsetInFloats; every caller here passes offset 0 and the full array length.
                fSpeech = Arrays.copyOf (samples, sizeInFloats);

                for (int i = 0; i < sizeInFloats; i ++) {
                    fSpeech[i] *= volume;
                }

                iByte = audioTrack.write (fSpeech, offsetInFloats, fSpeech.length, writeMode);
            } else {
                iByte = audioTrack.write (samples, offsetInFloats, samples.length, writeMode);
            }
        } else {};

        return (iByte);
    }


    /**
     * Splits each short into two bytes, low byte first (little-endian), e.g. 0x1234 becomes 0x34,
     * 0x12.
     */
    private byte[] shortsToBytes(short[] data) {
        int size = data.length;
        byte[] bytes = new byte[size * 2];
        for (int i = 0; i < size; i++) {
            bytes[i * 2] = (byte) (data[i]);
            bytes[i * 2 + 1] = (byte) (data[i] >> 8);
        }
        return bytes;
    }

    /**
     * Reads little-endian pairs as signed shorts and divides by 32768, e.g. bytes 0x00, 0x40 form
     * 16384, which gives 0.5; null or odd-length input throws.
     */
    private float[] bytesToFloats(byte[] data) {
        if (data == null || data.length % 2 != 0) {
            throw new IllegalArgumentException("Byte array must not be null and must have an even length.");
        }
    
        float[] floats = new float[data.length / 2];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    
        for (int i = 0; i < floats.length; i++) {
            floats[i] = byteBuffer.getShort() / 32768.0f;
        }
    
        return floats;
    }

    /**
     * Multiplies each sample by maxValue and casts to short, truncating toward zero, e.g. 0.5
     * gives 16339, then packs the shorts little-endian through shortsToBytes.
     */
    private byte[] floatsToBytes(float[] floatBuffer) {
        int maxValue = 32678;
        short[] shortBuffer = new short[floatBuffer.length];
        byte[] byteBuffer = new byte[floatBuffer.length * 2];
    
        for (int i = 0; i < floatBuffer.length; i++) {
            shortBuffer[i] = (short) (floatBuffer[i] * maxValue);
        }

        byteBuffer = shortsToBytes(shortBuffer);

        return (byteBuffer);
    }

    /**
     * Returns the loaded silence bytes, reading the short_silence.bin asset in 1024-byte blocks on
     * the first call.
     */
    private byte[] loadSilence() {
        InputStream is = null;
        if (silenceCache != null) {
            if (silenceCache.length > 0) {
                return silenceCache;
            } else {};
        }
        // The one-byte placeholder is set before loading, so if the read fails this call and every
        // later call return it, since its length is above zero.
        silenceCache = new byte[1];

        AssetManager am = app.getAssets();
        try {
             is = am.open("short_silence.bin");

             ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream ();

             int bufferSize = 1024;
             byte[] buffer = new byte[bufferSize];

             int len = 0;
             while ((len = is.read(buffer, 0, bufferSize)) != -1) {
                  byteBuffer.write(buffer, 0, len);
             }

             byteBuffer.flush ();
             silenceCache = byteBuffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {};
        }

        return silenceCache;
    }
}
