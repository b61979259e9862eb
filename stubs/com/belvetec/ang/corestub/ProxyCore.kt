/*
 * Stand-in for the native proxy core library of the full product, which is not available here.
 * It carries no traffic: start and stop only change its running state, and its per-outbound
 * byte counters stay 0 unless something records bytes through record().
 */
package com.belvetec.ang.corestub

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object ProxyCore {
    private const val VERSION = "stand-in 1.0.0"

    @Volatile
    private var running = false

    /** Byte counters keyed by outbound tag and direction ("uplink" or "downlink"). */
    private val counters = ConcurrentHashMap<Pair<String, String>, AtomicLong>()

    /** One outbound's counter as read by [queryStats]. */
    data class Counter(val tag: String, val direction: String, val value: Long)

    fun version(): String = VERSION

    fun isRunning(): Boolean = running

    /** Starts the core; a core that already runs cannot be started twice. */
    @Synchronized
    fun start() {
        check(!running) { "core already running" }
        running = true
    }

    /** Stops the core and drops its counters. */
    @Synchronized
    fun stop() {
        running = false
        counters.clear()
    }

    /** Adds [bytes] to the counter of outbound [tag] in [direction]. */
    fun record(tag: String, direction: String, bytes: Long) {
        counters.getOrPut(tag to direction) { AtomicLong() }.addAndGet(bytes)
    }

    /** Reads every counter and resets it, so each query returns the bytes since the last one. */
    fun queryStats(): List<Counter> =
        counters.map { (key, counter) -> Counter(key.first, key.second, counter.getAndSet(0)) }
}
