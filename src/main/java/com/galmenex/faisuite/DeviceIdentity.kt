/*
 * Keeps one EC P-256 signing key pair in the Android Keystore for each product storage namespace,
 * creating it the first time either the public key or a signature is asked for. Both public
 * functions look the key up by alias, generate it on a miss, and return Base64 text without line
 * breaks.
 */
package com.galmenex.faisuite

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec

object DeviceIdentity {
    /**
     * Recomputed on every access, so the key follows ProductProfile.storageNamespace and each
     * namespace gets its own key pair.
     */
    private val alias: String
        get() = "fai_remote_device_${ProductProfile.storageNamespace}"

    fun publicKey(): String {
        val certificate = keyStore().getCertificate(alias) ?: run {
            create()
            keyStore().getCertificate(alias)
        }
        return Base64.encodeToString(requireNotNull(certificate).publicKey.encoded, Base64.NO_WRAP)
    }

    fun sign(value: ByteArray): String {
        val entry = (keyStore().getEntry(alias, null) as? KeyStore.PrivateKeyEntry) ?: run {
            create()
            keyStore().getEntry(alias, null) as KeyStore.PrivateKeyEntry
        }
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(entry.privateKey)
        signature.update(value)
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    /**
     * A freshly loaded keystore on each call lets the lookup after create() see the entry just
     * generated.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }

    private fun create() {
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore",
        )
        generator.initialize(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .build(),
        )
        // Generating under the spec's alias stores the pair in the keystore, so the returned pair
        // itself is not kept.
        generator.generateKeyPair()
    }
}
