/*
 * The application: opens the settings store before anything reads it, restores the chosen app
 * language, then starts the mobile-data auto-connect watcher when the user turned it on.
 */
package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.AutoConnectManager
import com.tencent.mmkv.MMKV

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        AppLocaleManager.init(this)
        AutoConnectManager.startIfEnabled(this)
    }
}
