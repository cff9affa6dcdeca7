/*
 * Stores the cloud login in private SharedPreferences and rebuilds it as a CloudState. The token
 * is written only through SecureBox.encrypt and read back through SecureBox.decrypt. The first
 * call to state creates a random device ID and saves it. Neither save nor logout touches that ID.
 */
package ro.alrezo.wificamlocal

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

class CloudSession(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("cloud_v2_v19", Context.MODE_PRIVATE)

    fun state(): CloudState {
        val device = prefs.getString("deviceId", "") ?: ""
        // When no ID is stored, a new UUID is made and written with apply, so later calls reuse
        // it.
        val finalDevice = device.ifBlank {
            UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }
        }
        return CloudState(
            baseUrl = prefs.getString("baseUrl", "")?.trim() ?: "",
            email = prefs.getString("email", "") ?: "",
            token = SecureBox.decrypt(prefs.getString("tokenEnc", "") ?: ""),
            role = runCatching { CloudRole.valueOf(prefs.getString("role", "NONE") ?: "NONE") }.getOrDefault(CloudRole.NONE),
            deviceId = finalDevice
        )
    }

    fun save(baseUrl: String, email: String, token: String, role: CloudRole) {
        prefs.edit()
            .putString("baseUrl", baseUrl.trim())
            .putString("email", email)
            .putString("tokenEnc", SecureBox.encrypt(token))
            .putString("role", role.name)
            .apply()
    }

    fun logout() {
        // Keeps baseUrl and deviceId, so signing in again can reuse the same server address and
        // device identity.
        prefs.edit().remove("email").remove("tokenEnc").putString("role", "NONE").apply()
    }
}
