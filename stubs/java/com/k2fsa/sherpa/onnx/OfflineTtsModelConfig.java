/*
 * Stand-in for sherpa-onnx's model settings (see OfflineTts): the VITS model, thread count and debug flag.
 */
package com.k2fsa.sherpa.onnx;

/**
 * Only VITS settings are read back; sherpa-onnx's thread count and debug flag go unused here.
 */
public class OfflineTtsModelConfig {
    private OfflineTtsVitsModelConfig vits;
    private int numThreads = 1;
    private boolean debug;

    public static Builder builder() {
        return new Builder();
    }

    public OfflineTtsVitsModelConfig getVits() {
        return vits;
    }

    public static class Builder {
        private final OfflineTtsModelConfig config = new OfflineTtsModelConfig();

        public Builder setVits(OfflineTtsVitsModelConfig vits) {
            config.vits = vits;
            return this;
        }

        public Builder setNumThreads(int numThreads) {
            config.numThreads = numThreads;
            return this;
        }

        public Builder setDebug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public OfflineTtsModelConfig build() {
            return config;
        }
    }
}
