package com.dorritec.polnav.mobile.comm;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating ticker on the main thread: once started, it calls its listener every interval
 * milliseconds until stopped.
 */
public class CountdownTimer {

	public interface TimeoutListener {
		void onTimeout(CountdownTimer timer);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final long interval;
	private TimeoutListener listener;
	private boolean running = false;
	private long timestamp = 0;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			handler.postDelayed(this, interval);
			if (listener != null) {
				listener.onTimeout(CountdownTimer.this);
			}
		}
	};

	public CountdownTimer(long interval) {
		this(interval, null);
	}

	public CountdownTimer(long interval, TimeoutListener listener) {
		this.interval = interval;
		this.listener = listener;
	}

	public void setListener(TimeoutListener listener) {
		this.listener = listener;
	}

	public void start() {
		stop();
		running = true;
		timestamp = System.currentTimeMillis();
		handler.postDelayed(tick, interval);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}

	public boolean isRunning() {
		return running;
	}

	/** The time of the last start, in milliseconds since the epoch. */
	public long getTimestamp() {
		return timestamp;
	}
}
