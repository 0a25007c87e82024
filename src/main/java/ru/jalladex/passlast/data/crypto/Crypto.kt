package ru.jalladex.passlast.data.crypto

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Client-side cryptography. The master key never leaves the device: the server gets only the
 * one-way auth key and item blobs sealed with AES-256-GCM under a key derived from the master key
 * and the account's vault salt.
 */
object Crypto {
    const val ITERATIONS = 600000
    private const val NONCE_BYTES = 12
    private val random = SecureRandom()

    /** The one form of an email used for validation and key derivation. */
    fun normalizeEmail(raw: String): String = raw.trim().lowercase(Locale.ROOT)

    /** PBKDF2-SHA512, salted by the email in its [normalizeEmail] form; 32 bytes. */
    fun deriveMasterKey(password: String, email: String): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), email.toByteArray(), ITERATIONS, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /** The value sent as auth_key: one-way from the master key and apart from the item key. */
    fun deriveAuthKey(masterKey: ByteArray): String = b64(hmac(masterKey, "passlast-auth".toByteArray()))

    /** The 32-byte item key, from the master key and the server's vault salt. */
    fun deriveEncKey(masterKey: ByteArray, vaultSalt: ByteArray): ByteArray =
        hmac(masterKey, vaultSalt + "passlast-enc".toByteArray())

    /** AES-256-GCM with a fresh nonce, the item id bound in; Base64 of nonce + ciphertext. */
    fun encryptItem(encKey: ByteArray, itemId: String, json: String): String {
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val cipher = cipher(Cipher.ENCRYPT_MODE, encKey, itemId, nonce)
        val sealed = cipher.doFinal(json.toByteArray())
        return b64(ByteBuffer.allocate(nonce.size + sealed.size).put(nonce).put(sealed).array())
    }

    /** The item's JSON, or null when the key, the id or the blob doesn't fit. */
    fun decryptItem(encKey: ByteArray, itemId: String, blob: String): String? = try {
        val raw = unb64(blob)
        val cipher = cipher(Cipher.DECRYPT_MODE, encKey, itemId, raw.copyOfRange(0, NONCE_BYTES))
        String(cipher.doFinal(raw, NONCE_BYTES, raw.size - NONCE_BYTES))
    } catch (e: Exception) {
        null
    }

    fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

    fun newItemId(): String = UUID.randomUUID().toString()

    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    private fun cipher(mode: Int, key: ByteArray, itemId: String, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(itemId.toByteArray())
        }
}
