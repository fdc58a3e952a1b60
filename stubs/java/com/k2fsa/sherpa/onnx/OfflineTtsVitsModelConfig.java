/*
 * Stand-in for sherpa-onnx's VITS model settings (see OfflineTts): model, tokens, lexicon and dictionary paths.
 */
package com.k2fsa.sherpa.onnx;

/**
 * Only the model path is read, for a file check; sherpa-onnx's tokens, lexicon and dictionary go
 * unused.
 */
public class OfflineTtsVitsModelConfig {
    private String model = "";
    private String tokens = "";
    private String lexicon = "";
    private String dictDir = "";

    public static Builder builder() {
        return new Builder();
    }

    public String getModel() {
        return model;
    }

    public static class Builder {
        private final OfflineTtsVitsModelConfig config = new OfflineTtsVitsModelConfig();

        public Builder setModel(String model) {
            config.model = model;
            return this;
        }

        public Builder setTokens(String tokens) {
            config.tokens = tokens;
            return this;
        }

        public Builder setLexicon(String lexicon) {
            config.lexicon = lexicon;
            return this;
        }

        public Builder setDictDir(String dictDir) {
            config.dictDir = dictDir;
            return this;
        }

        public OfflineTtsVitsModelConfig build() {
            return config;
        }
    }
}
