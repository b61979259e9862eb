/*
 * Formats byte rates for the notification's speed line.
 */
package com.belvetec.ang.extension

import java.util.Locale

private val SPEED_UNITS = arrayOf("KB/s", "MB/s", "GB/s", "TB/s")

/**
 * This many bytes per second as text: whole bytes below 1 KB ("512 B/s"), else one decimal in
 * the largest fitting 1024-based unit ("1.5 KB/s", "14.2 MB/s").
 */
fun Long.toSpeedString(): String {
    if (this < 1024) return "$this B/s"
    var value = this / 1024.0
    var unit = 0
    while (value >= 1024 && unit < SPEED_UNITS.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %s", value, SPEED_UNITS[unit])
}
