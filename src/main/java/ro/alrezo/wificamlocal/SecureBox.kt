package ro.alrezo.wificamlocal

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts stored secrets (camera credentials, cloud token) with AES-GCM. Each value gets a random
 * 12-byte IV and is kept as Base64 of IV + ciphertext. The 256-bit key is made on first use and kept
 * in the app's private "secure_box" preferences, so it lasts for the install. Blank stays blank.
 */
object SecureBox {
    private const val PREFS = "secure_box"
    private const val KEY = "k"
    private const val IV_LEN = 12

    fun encrypt(plain: String): String {
        if (plain.isEmpty()) return ""
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + c.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * Text that is not a value of this install (bad Base64, wrong key, altered bytes) gives "".
     */
    fun decrypt(enc: String): String {
        if (enc.isBlank()) return ""
        return runCatching {
            val all = Base64.decode(enc, Base64.NO_WRAP)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, all, 0, IV_LEN))
            String(c.doFinal(all, IV_LEN, all.size - IV_LEN), Charsets.UTF_8)
        }.getOrDefault("")
    }

    @Synchronized
    private fun key(): SecretKey {
        val prefs = WifiCamApp.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY, null)
        return if (saved != null) SecretKeySpec(Base64.decode(saved, Base64.NO_WRAP), "AES")
        else KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
            // commit() so the key is on disk before any value encrypted with it.
            prefs.edit().putString(KEY, Base64.encodeToString(it.encoded, Base64.NO_WRAP)).commit()
        }
    }
}
