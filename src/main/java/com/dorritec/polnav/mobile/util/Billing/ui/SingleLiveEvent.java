package com.dorritec.polnav.mobile.util.Billing.ui;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.l0_2;
import androidx.annotation.q0_2;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.k0_2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Delivers each value set through r at most once, to only one wrapped observer.
 */
public class SingleLiveEvent<T> extends k0_2<T> {

  private static final String TAG = "SingleLiveEvent";

  /**
   * Set by every r call and cleared by the first delivery, so a value never reaches the same
   * observer twice.
   */
  private final AtomicBoolean pending = new AtomicBoolean(false);

  @l0_2
  @Override
  public void k(@NonNull LifecycleOwner owner, @NonNull final androidx.lifecycle.l0_2<? super T> observer) {

    if (h()) {
      Log.w(TAG, "Multiple observers registered but only one will be notified of changes.");
    }

    super.k(owner, new androidx.lifecycle.l0_2<T>() {
      @Override
      public void b(@q0_2 T t) {
        // compareAndSet lets exactly one wrapper consume the pending value; other observers skip
        // it.
        if (pending.compareAndSet(true, false)) {
          observer.b(t);
        }
      }
    });
  }

  @l0_2
  @Override
  public void r(@q0_2 T t) {
    pending.set(true);
    super.r(t);
  }

  /**
   * Emits a null value.
   */
  @l0_2
  public void call() {
    r(null);
  }
}
