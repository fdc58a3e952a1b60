package app.encoding;

import androidx.annotation.NonNull;

/** Configures an {@link EncoderConfig} to map Java objects to encoded payloads. */
public interface EncoderConfigurator {

  /**
   * Configures encoders by registering them on the given {@link EncoderConfig}.
   */
  void configure(@NonNull EncoderConfig<?> encoderConfig);
}
