/*
 * Timeout that reports its length in nanoseconds and can clear its deadline.
 */
package net.jalvovia;

public interface Timeout {
	void clearDeadline();

	long getTimeoutNanos();
}
