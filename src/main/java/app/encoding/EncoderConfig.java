package app.encoding;

import androidx.annotation.NonNull;

import com.google.firebase.encoders.e_2;
import com.google.firebase.encoders.g_2;

/** Config that allows to attach encoders for given classes. */
public interface EncoderConfig<T extends EncoderConfig<T>> {
  /**
   * Registers a new encoder for the given class.
   *
   * @return this
   */
  @NonNull
  <U> T registerObjectEncoder(@NonNull Class<U> clazz, @NonNull g_2<? super U> encoder);

  /**
   * Registers a new encoder for the given class.
   *
   * @return this
   */
  @NonNull
  <U> T registerValueEncoder(@NonNull Class<U> clazz, @NonNull e_2<? super U> encoder);
}
