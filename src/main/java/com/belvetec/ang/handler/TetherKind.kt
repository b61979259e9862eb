/*
 * The kind of tethering a local network interface carries: USB tethering or a Wi-Fi hotspot.
 */
package com.belvetec.ang.handler

enum class TetherKind { USB, WIFI }
