/*
 * Verifies activation codes offline. A code is the maker's Ed25519 signature of the device ID
 * (UTF-8 bytes), written as Base64 text. Only the maker's public key is embedded here, so the app
 * can check a code but can never make one.
 */
package com.belvetec.ang.util

import android.util.Base64
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec

object ActivationCrypto {

    /** Outcome of checking one activation code against one device ID. */
    enum class ActivationVerification {
        /** The code is the maker's signature of this device ID. */
        Valid,

        /** The text is not Base64, or does not decode to a signature of the right length. */
        MalformedCode,

        /** A well-formed signature that does not match this device ID and key. */
        InvalidSignature,

        /** The platform lacks Ed25519 (Android before 13 without a provider for it). */
        UnsupportedPlatform
    }

    private const val ALGORITHM = "Ed25519"

    /** An Ed25519 signature is always 64 bytes. */
    private const val SIGNATURE_LENGTH = 64

    /** The maker's Ed25519 public key, X.509 (SubjectPublicKeyInfo) encoded, as Base64. */
    private const val PUBLIC_KEY_X509 = "MCowBQYDK2VwAyEA79Tdy64ITW5BdRFzBEK+J9a48R9Kf75HNuZx57tn2mY="

    /**
     * Checks [code] (Base64 text; surrounding whitespace is ignored) as the signature of
     * [deviceId]. Never throws: every failure maps to an [ActivationVerification] value.
     */
    fun verifyActivationCode(code: String, deviceId: String): ActivationVerification {
        val signature = try {
            Base64.decode(code.trim(), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return ActivationVerification.MalformedCode
        }
        if (signature.size != SIGNATURE_LENGTH) {
            return ActivationVerification.MalformedCode
        }
        return try {
            val publicKey = KeyFactory.getInstance(ALGORITHM)
                .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_X509, Base64.DEFAULT)))
            val verifier = Signature.getInstance(ALGORITHM)
            verifier.initVerify(publicKey)
            verifier.update(deviceId.toByteArray(Charsets.UTF_8))
            if (verifier.verify(signature)) {
                ActivationVerification.Valid
            } else {
                ActivationVerification.InvalidSignature
            }
        } catch (e: SignatureException) {
            // Some providers throw, rather than return false, for bytes that are no valid point.
            ActivationVerification.InvalidSignature
        } catch (e: GeneralSecurityException) {
            LogUtil.w("com.manvpn.android", "ActivationCrypto: Ed25519 not available", e)
            ActivationVerification.UnsupportedPlatform
        }
    }
}
