/*
 * Names a network interface with its address strings; defaults assume up, non-loopback.
 */
package com.belvetec.ang.handler

data class NetworkInterfaceInfo(
    val name: String,
    val addresses: List<String>,
    val isUp: Boolean = true,
    val isLoopback: Boolean = false
)
