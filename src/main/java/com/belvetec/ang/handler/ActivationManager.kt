/*
 * Works out a device identifier and records whether activation succeeded, keeping both in MMKV
 * settings. getDeviceId tries ANDROID_ID first, then a stored ID, and finally creates and stores a
 * random UUID, so later calls return that same fallback. activate checks the code against this ID
 * and sets the activated flag only on a Valid result, while isActivated just reads the flag.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.provider.Settings
import com.belvetec.ang.util.ActivationCrypto
import com.belvetec.ang.util.LogUtil
import java.util.UUID

object ActivationManager : ActivationRepository {
    private const val PREF_DEVICE_ID = "pref_manvpn_device_id"
    private const val PREF_ACTIVATED = "pref_manvpn_activated"

    private const val BUGGY_ANDROID_ID = "9774d56d682e549c"

    override fun getDeviceId(context: Context): String {
        val fromSettings = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            LogUtil.w("com.manvpn.android", "ActivationManager: cannot read ANDROID_ID", e)
            null
        }

        // A blank ANDROID_ID, or the one value held in BUGGY_ANDROID_ID, falls through to the
        // stored fallback.
        if (!fromSettings.isNullOrBlank() && fromSettings != BUGGY_ANDROID_ID) {
            return fromSettings
        }

        val stored = MmkvManager.decodeSettingsString(PREF_DEVICE_ID)
        if (!stored.isNullOrBlank()) {
            return stored
        }

        val generated = UUID.randomUUID().toString()
        MmkvManager.encodeSettings(PREF_DEVICE_ID, generated)
        LogUtil.i("com.manvpn.android", "ActivationManager: generated fallback device ID")
        return generated
    }

    override fun isActivated(): Boolean {
        return MmkvManager.decodeSettingsBool(PREF_ACTIVATED, false)
    }

    override fun activate(context: Context, code: String): ActivationCrypto.ActivationVerification {
        val deviceId = getDeviceId(context)
        val result = ActivationCrypto.verifyActivationCode(code, deviceId)
        // A failed check leaves any earlier activated flag as it was, and the result is returned
        // either way.
        if (result == ActivationCrypto.ActivationVerification.Valid) {
            MmkvManager.encodeSettings(PREF_ACTIVATED, true)
            LogUtil.i("com.manvpn.android", "ActivationManager: device activated")
        }
        return result
    }
}
