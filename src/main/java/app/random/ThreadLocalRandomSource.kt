// AbstractPlatformRandom is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.random

import java.util.concurrent.ThreadLocalRandom
import kotlin.random.AbstractPlatformRandom

/**
 * Adapts Kotlin's Random to the calling thread's ThreadLocalRandom, so one shared instance serves
 * many threads.
 */
class ThreadLocalRandomSource : AbstractPlatformRandom() {
    /**
     * Uses a getter so that current() runs on whichever thread calls it.
     */
    override val impl: java.util.Random
        get() = java.util.concurrent.ThreadLocalRandom.current()

    /**
     * ThreadLocalRandom throws IllegalArgumentException when until is not positive, or when from
     * is not below until.
     */
    override fun nextDouble(until: Double): Double {
        return ThreadLocalRandom.current().nextDouble(until)
    }

    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    override fun nextLong(until: Long): Long {
        return ThreadLocalRandom.current().nextLong(until)
    }

    override fun nextLong(from: Long, until: Long): Long {
        return ThreadLocalRandom.current().nextLong(from, until)
    }
}
