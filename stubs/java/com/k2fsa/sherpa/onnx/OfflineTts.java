/*
 * Stand-in for sherpa-onnx's offline speech engine (native library, not served by any registry), written from this
 * project's callers. It synthesises nothing: every text gives plain silence, 16 kHz mono, one fifth of a second per
 * character, so the app's own text handling and playback run. checkAvailable() (called by the app, not in the
 * sherpa API) tells whether the model file named in the config exists.
 */
package com.k2fsa.sherpa.onnx;

import java.io.File;

public class OfflineTts {
    private static final int SAMPLES_PER_CHAR = 16000 / 5;

    private final OfflineTtsConfig config;

    public OfflineTts(OfflineTtsConfig config) {
        this.config = config;
    }

    public boolean checkAvailable() {
        return new File(config.getModel().getVits().getModel()).isFile();
    }

    public GeneratedAudio generate(String text, int sid, float speed) {
        return new GeneratedAudio(new float[text.length() * SAMPLES_PER_CHAR], 16000);
    }

    public GeneratedAudio generateWithCallback(String text, int sid, float speed, OfflineTtsCallback callback) {
        GeneratedAudio audio = generate(text, sid, speed);
        callback.invoke(audio.getSamples());
        return audio;
    }
}
