/*
 * Stand-in for sherpa-onnx's callback (see OfflineTts): called with each chunk of samples as it is synthesised.
 */
package com.k2fsa.sherpa.onnx;

public interface OfflineTtsCallback {
    Integer invoke(float[] samples);
}
