package ro.alrezo.wificamlocal

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * App lock settings in the private "security" preferences. The PIN itself is never stored: only
 * a random salt and the PBKDF2 hash of the PIN with that salt.
 */
class SecurityStore(context: Context) {
    private val prefs = context.getSharedPreferences("security", Context.MODE_PRIVATE)

    /** The lock counts as on only while a PIN is stored. */
    val enabled: Boolean get() = prefs.getBoolean("enabled", false) && hasPin
    val biometric: Boolean get() = prefs.getBoolean("biometric", false)
    val hasPin: Boolean get() = !prefs.getString("pinHash", null).isNullOrBlank()

    /**
     * A null or blank pin keeps the stored one; a new pin gets a new salt.
     */
    fun save(enabled: Boolean, biometric: Boolean, pin: String?) {
        val e = prefs.edit().putBoolean("enabled", enabled).putBoolean("biometric", biometric)
        if (!pin.isNullOrBlank()) {
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            e.putString("pinSalt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("pinHash", Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP))
        }
        e.apply()
    }

    fun check(pin: String): Boolean {
        val salt = Base64.decode(prefs.getString("pinSalt", "") ?: "", Base64.NO_WRAP)
        val stored = Base64.decode(prefs.getString("pinHash", "") ?: "", Base64.NO_WRAP)
        if (stored.isEmpty() || pin.isEmpty()) return false
        // Constant-time comparison of the two hashes.
        return MessageDigest.isEqual(stored, hash(pin, salt))
    }

    private fun hash(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 10000, 256)).encoded
}
