/*
 * Stand-in for sherpa-onnx's engine settings (see OfflineTts): the model, the rule FSTs and the sentence limit.
 */
package com.k2fsa.sherpa.onnx;

/**
 * Only the model is read back; sherpa-onnx's rule FSTs and sentence limit go unused here.
 */
public class OfflineTtsConfig {
    private OfflineTtsModelConfig model;
    private String ruleFsts = "";
    private int maxNumSentences = 1;

    public static Builder builder() {
        return new Builder();
    }

    public OfflineTtsModelConfig getModel() {
        return model;
    }

    public static class Builder {
        private final OfflineTtsConfig config = new OfflineTtsConfig();

        public Builder setModel(OfflineTtsModelConfig model) {
            config.model = model;
            return this;
        }

        public Builder setRuleFsts(String ruleFsts) {
            config.ruleFsts = ruleFsts;
            return this;
        }

        public Builder setMaxNumSentences(int maxNumSentences) {
            config.maxNumSentences = maxNumSentences;
            return this;
        }

        public OfflineTtsConfig build() {
            return config;
        }
    }
}
