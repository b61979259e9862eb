/*
 * Kinds of network transport: Wi-Fi, cellular, none, or any other.
 */
package com.belvetec.ang.handler

enum class ActiveTransport {
    WIFI,
    CELLULAR,
    NONE,
    OTHER
}
