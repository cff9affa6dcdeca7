package ro.alrezo.wificamlocal

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Relay server settings live in the private "relay_v19" preferences, the token encrypted by
 * SecureBox; every call carries it as "Authorization: Bearer" under the relay's /api/v1 prefix.
 */
object RelayClient {
    private fun prefs(context: Context) = context.getSharedPreferences("relay_v19", Context.MODE_PRIVATE)

    fun settings(context: Context = WifiCamApp.appContext): RelaySettings {
        val p = prefs(context)
        return RelaySettings(p.getBoolean("enabled", false), p.getString("baseUrl", "") ?: "", SecureBox.decrypt(p.getString("tokenEnc", "") ?: ""))
    }

    /**
     * Trailing slashes are dropped from the URL, since callers append "/api/v1/..." to it.
     */
    fun save(context: Context, enabled: Boolean, baseUrl: String, token: String) {
        prefs(context).edit()
            .putBoolean("enabled", enabled)
            .putString("baseUrl", baseUrl.trim().trimEnd('/'))
            .putString("tokenEnc", SecureBox.encrypt(token.trim()))
            .apply()
    }

    /**
     * A relay that is off or has no URL throws before any request; any non-2xx answer throws
     * "HTTP <code>" with the relay's error text when it gives one.
     */
    private fun call(s: RelaySettings, method: String, path: String, body: JSONObject? = null): JSONObject {
        if (!s.enabled) throw IllegalStateException("Relay dezactivat.")
        if (s.baseUrl.isBlank()) throw IllegalStateException("Relay URL lipsă.")
        val conn = (URL(s.baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 4000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
            if (s.token.isNotBlank()) setRequestProperty("Authorization", "Bearer ${s.token}")
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json") }
        }
        try {
            if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            if (code !in 200..299) throw IllegalStateException("HTTP $code" + runCatching { ": " + JSONObject(text).getString("error") }.getOrDefault(""))
            return JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Status and version from the relay's health answer, e.g. "ok • 1.0".
     */
    suspend fun health(context: Context): String = withContext(Dispatchers.IO) {
        val o = call(settings(context), "GET", "/api/v1/health")
        listOf(o.optString("status"), o.optString("version")).filter { it.isNotBlank() }.joinToString(" • ")
    }

    /**
     * Null when the relay is off, unset, unreachable or has no stream for the camera, so the
     * resolver can go on to its LOCAL/VPN fallback.
     */
    suspend fun resolve(camera: Camera): String? = withContext(Dispatchers.IO) {
        val s = settings()
        if (!s.enabled || s.baseUrl.isBlank()) return@withContext null
        runCatching { call(s, "GET", "/api/v1/cameras/${enc(camera.id)}/stream?type=${camera.streamType.name.lowercase()}").optString("url") }
            .getOrNull()?.takeIf { it.isNotBlank() }
    }

    suspend fun createShare(camera: Camera, ttlMinutes: Int, context: Context): ShareResult = withContext(Dispatchers.IO) {
        val o = call(settings(context), "POST", "/api/v1/shares", JSONObject().put("cameraId", camera.id).put("ttlMinutes", ttlMinutes))
        ShareResult(o.getString("url"), o.getLong("expiresAt"))
    }
}
