/*
 * One private IPv4 address found on a tethering interface, with its kind and the score that
 * classifyTetherInterfaces uses to rank it (higher is a better proxy address).
 */
package com.belvetec.ang.handler

data class TetherInterface(
    val kind: TetherKind,
    /** Interface name in its original spelling, e.g. "rndis0". */
    val name: String,
    val address: String,
    val score: Int
)
