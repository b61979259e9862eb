/*
 * Tests of ActivationCrypto's branches. No valid code exists (the private key was discarded), so
 * Valid is never reached here by design.
 */
package com.belvetec.ang.util

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.util.ActivationCrypto.ActivationVerification
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ActivationCryptoTest {
    private val deviceId = "a1b2c3d4e5f60718"
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** java.util.Random: kotlin.random.Random would touch android.os.Build outside the sandbox. */
    private fun randomB64(seed: Long, size: Int) = b64(ByteArray(size).also { java.util.Random(seed).nextBytes(it) })

    @Test
    fun textThatIsNotASignatureIsMalformed() {
        listOf("", "   ", "not base64 !!", randomB64(1, 32), randomB64(2, 65))
            .forEach { assertEquals(it, ActivationVerification.MalformedCode, ActivationCrypto.verifyActivationCode(it, deviceId)) }
    }

    @Test
    fun wellFormedWrongSignaturesAreInvalid() {
        val random = randomB64(3, 64)
        assertEquals(ActivationVerification.InvalidSignature, ActivationCrypto.verifyActivationCode(random, deviceId))
        // Surrounding whitespace is ignored: still a 64-byte signature, not malformed.
        assertEquals(ActivationVerification.InvalidSignature, ActivationCrypto.verifyActivationCode(" \n$random\t ", deviceId))
        // A real Ed25519 signature of this ID by another key is rejected too.
        val signer = Signature.getInstance("Ed25519")
        signer.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private)
        signer.update(deviceId.toByteArray())
        assertEquals(ActivationVerification.InvalidSignature, ActivationCrypto.verifyActivationCode(b64(signer.sign()), deviceId))
    }
}
