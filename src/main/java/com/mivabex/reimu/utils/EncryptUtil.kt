package com.mivabex.reimu.utils

import android.util.Base64
import com.mivabex.reimu.BuildConfig
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object EncryptUtil {
    // AES in ECB mode is deterministic, so a stored password is checked by encrypting the input.
    private const val TRANSFORMATION = "AES/ECB/PKCS5Padding"
    private val key by lazy {
        // The MD5 digest is 16 bytes, which makes an AES-128 key.
        SecretKeySpec(MessageDigest.getInstance("MD5").digest(BuildConfig.APPLICATION_ID.toByteArray()), "AES")
    }

    /**
     * Lowercase hex md5 of the text, e.g. the gravatar hash of an email.
     */
    fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    fun encrypt(s: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key) }
        // NO_WRAP keeps the output on one line, matching the flag decrypt uses.
        return Base64.encodeToString(cipher.doFinal(s.toByteArray()), Base64.NO_WRAP)
    }

    fun decrypt(s: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, key) }
        // Throws when the input isn't Base64 of a cipher text made with this key. Both directions
        // use UTF-8, Android's default charset.
        return String(cipher.doFinal(Base64.decode(s, Base64.NO_WRAP)))
    }
}
