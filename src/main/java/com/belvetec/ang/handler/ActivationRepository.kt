/*
 * Contract for device identification and activation, which ActivationManager implements over MMKV
 * settings.
 */
package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.util.ActivationCrypto

interface ActivationRepository {
    fun getDeviceId(context: Context): String
    fun isActivated(): Boolean
    fun activate(context: Context, code: String): ActivationCrypto.ActivationVerification
}
