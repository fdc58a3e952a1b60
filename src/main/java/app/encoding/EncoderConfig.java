package app.encoding;

import androidx.annotation.NonNull;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;

/** Config that allows to attach encoders for given classes. */
public interface EncoderConfig<T extends EncoderConfig<T>> {
  /**
   * Registers a new encoder for the given class.
   *
   * @return this
   */
  @NonNull
  <U> T registerObjectEncoder(@NonNull Class<U> clazz, @NonNull ObjectEncoder<? super U> encoder);

  /**
   * Registers a new encoder for the given class.
   *
   * @return this
   */
  @NonNull
  <U> T registerValueEncoder(@NonNull Class<U> clazz, @NonNull ValueEncoder<? super U> encoder);
}
