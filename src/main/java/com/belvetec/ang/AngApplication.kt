/*
 * The application: opens the settings store before anything reads it, then starts the
 * mobile-data auto-connect watcher when the user turned it on.
 */
package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.handler.AutoConnectManager
import com.tencent.mmkv.MMKV

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        AutoConnectManager.startIfEnabled(this)
    }
}
