/*
 * Wraps one Android TextToSpeech instance. The constructor starts the engine and routes its init
 * status and each utterance's events to a single TtsListener. speak() queues text behind any
 * speech already queued, with the current volume and a fresh utterance id. Utterance events come
 * from the speech service's thread, so a listener that touches views must post to the main thread.
 */
package com.dorritec.polnav.mobile.comm;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * Speaks text with Android's TextToSpeech at the volume last set, and reports initialisation and
 * each utterance's start, progress (0 and 100), end and errors to its listener.
 */
public class TtsEngine {

    public interface TtsListener {
        void onSpeechStart();

        void onSpeechFinish();

        void onSpeechProgress(int percent);

        void onSpeechError(String error);

        void onInitSuccess();

        void onInitFailure();
    }

    private final TextToSpeech tts;
    private final TtsListener listener;
    /**
     * Read at each speak(), so setVolume affects only later utterances; it is stored unclamped,
     * with 1.0 as full volume.
     */
    private float volume = 1.0f;
    /**
     * Pre-incremented, so the ids run tts1, tts2 and so on; the ids are not passed on for start or
     * done.
     */
    private int utteranceCount = 0;

    public TtsEngine(Context context, TtsListener listener) {
        this.listener = listener;
        tts = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS) {
                listener.onInitSuccess();
            } else {
                listener.onInitFailure();
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                listener.onSpeechStart();
                listener.onSpeechProgress(0);
            }

            @Override
            public void onDone(String utteranceId) {
                listener.onSpeechProgress(100);
                listener.onSpeechFinish();
            }

            // The older overload reports only the id; the newer one appends the engine's error
            // code, as in "tts3: " followed by the code.
            @Override
            public void onError(String utteranceId) {
                listener.onSpeechError(utteranceId);
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                listener.onSpeechError(utteranceId + ": " + errorCode);
            }
        });
    }

    public void speak(String text) {
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        // QUEUE_ADD appends to any pending speech; when queuing fails, the error reports the text
        // itself, since no utterance started.
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, params, "tts" + (++utteranceCount)) == TextToSpeech.ERROR) {
            listener.onSpeechError(text);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
