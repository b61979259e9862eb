/*
 * Root access for the settings that need it: asks for root by running `su -c id` and keeps the
 * answer, so the switches can tell at once whether root was already granted.
 */
package com.belvetec.ang.root

import com.belvetec.ang.util.LogUtil
import java.util.concurrent.TimeUnit

object RootManager {
    private const val TAG = "com.manvpn.android"

    /** How long the su manager may take to answer (it may show the user a prompt). */
    private const val SU_TIMEOUT_SECONDS = 30L

    @Volatile
    private var rootGranted = false

    /** Whether the last root request was granted; runs nothing. */
    fun cachedRoot(): Boolean = rootGranted

    /**
     * Runs `su -c id` and reports whether it ran as uid 0; false when su is missing, refused or
     * does not answer in time. Blocks, so call it off the main thread. The answer is cached for
     * [cachedRoot].
     */
    fun requestRoot(): Boolean {
        val granted = try {
            val process = ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start()
            process.outputStream.close()
            if (!process.waitFor(SU_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroy()
                false
            } else {
                val output = process.inputStream.bufferedReader().use { it.readText() }
                process.exitValue() == 0 && output.contains("uid=0")
            }
        } catch (e: Exception) {
            // No su binary: IOException from start().
            LogUtil.i(TAG, "Root: su not available", e)
            false
        }
        rootGranted = granted
        return granted
    }
}
