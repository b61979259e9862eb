/*
 * What the auto-connect watcher should do after an evaluation: start the VPN, stop it, or leave it.
 */
package com.belvetec.ang.handler

enum class AutoConnectAction {
    CONNECT,
    DISCONNECT,
    NONE
}
