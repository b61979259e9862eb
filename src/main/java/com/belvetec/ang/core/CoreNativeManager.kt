/*
 * Facts about the proxy core library (here its stand-in, com.belvetec.ang.corestub.ProxyCore).
 */
package com.belvetec.ang.core

import com.belvetec.ang.corestub.ProxyCore

object CoreNativeManager {
    /** Version string of the proxy core, shown on the About screen. */
    fun getLibVersion(): String = ProxyCore.version()
}
