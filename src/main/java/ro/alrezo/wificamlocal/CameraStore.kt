/*
 * Persists the camera list as one JSON array string in the private "cameras" SharedPreferences
 * file. save writes every Camera field under the items_v18 key, with username and password passed
 * through SecureBox.encrypt. load reads the newest key present, passes the credentials through
 * SecureBox.decrypt and fills missing fields with defaults. It also moves a legacy rtspUrl field
 * into localHost and localRtspOverride.
 */
package ro.alrezo.wificamlocal

import android.content.Context

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class CameraStore(context: Context) {
    private val prefs = context.getSharedPreferences("cameras", Context.MODE_PRIVATE)

    /**
     * Builds a new list on each call. The final ?: "[]" covers a null from getString, so JSONArray
     * always gets a string.
     */
    fun load(): MutableList<Camera> {
        // Cheia cea mai nouă are prioritate; cheile vechi rămân ca fallback.
        val raw = prefs.getString("items_v18", null)
            ?: prefs.getString("items_v17", null)
            ?: prefs.getString("items_v15", null)
            ?: prefs.getString("items_v14", null)
            ?: prefs.getString("items_v12", null)
            ?: prefs.getString("items", "[]")
            ?: "[]"
        val out = mutableListOf<Camera>()
        // A parse error, such as malformed JSON or a non-object element, is swallowed here. The
        // cameras read before the error are returned and the rest are dropped.
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val legacyRtsp = o.optString("rtspUrl", "")
                val localHost = o.optString("localHost", legacyRtsp.removePrefix("rtsp://").substringAfter("@").substringBefore("/").substringBefore(":").takeIf { it.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}")) } ?: "")
                // A missing id gets a fresh random UUID, so an unsaved record changes id on every
                // load. Blank locationId becomes "default", and channel is raised to at least 1.
                out += Camera(
                    id = o.optString("id", UUID.randomUUID().toString()),
                    name = o.optString("name", "Cameră"),
                    // Fallback pentru un nume enum inexistent:
                    // IllegalArgumentException să nu omoare load().
                    profile = runCatching { CameraProfile.valueOf(o.optString("profile", "ONVIF_AUTO")) }
                        .getOrDefault(CameraProfile.ONVIF_AUTO),
                    username = SecureBox.decrypt(o.optString("usernameEnc", "")),
                    password = SecureBox.decrypt(o.optString("passwordEnc", "")),
                    localHost = localHost,
                    localPort = o.optInt("localPort", 554),
                    remoteHost = o.optString("remoteHost", ""),
                    remotePort = o.optInt("remotePort", 0),
                    localRtspOverride = o.optString("localRtspOverride", legacyRtsp),
                    remoteRtspOverride = o.optString("remoteRtspOverride", ""),
                    onvifUrl = o.optString("onvifUrl", "").ifBlank { null },
                    accessMode = runCatching { AccessMode.valueOf(o.optString("accessMode", AccessMode.AUTO.name)) }.getOrDefault(AccessMode.AUTO),
                    streamType = runCatching { StreamType.valueOf(o.optString("streamType", StreamType.MAIN.name)) }.getOrDefault(StreamType.MAIN),
                    channel = o.optInt("channel", 1).coerceAtLeast(1),
                    eventMonitor = o.optBoolean("eventMonitor", false),
                    locationId = o.optString("locationId", "default").ifBlank { "default" },
                    adaptiveStream = o.optBoolean("adaptiveStream", true),
                    talkEndpoint = o.optString("talkEndpoint", ""),
                    favorite = o.optBoolean("favorite", false),
                    privacyMode = o.optBoolean("privacyMode", false)
                )
            }
        } catch (_: Exception) {}
        return out
    }

    /**
     * A null onvifUrl is stored as "", which load turns back into null. Only items_v18 is written,
     * and load reads it first, so older keys are ignored after the first save.
     */
    fun save(items: List<Camera>) {
        val arr = JSONArray()
        items.forEach { c ->
            arr.put(JSONObject().apply {
                put("id", c.id)
                put("name", c.name)
                put("profile", c.profile.name)
                put("usernameEnc", SecureBox.encrypt(c.username))
                put("passwordEnc", SecureBox.encrypt(c.password))
                put("localHost", c.localHost)
                put("localPort", c.localPort)
                put("remoteHost", c.remoteHost)
                put("remotePort", c.remotePort)
                put("localRtspOverride", c.localRtspOverride)
                put("remoteRtspOverride", c.remoteRtspOverride)
                put("onvifUrl", c.onvifUrl ?: "")
                put("accessMode", c.accessMode.name)
                put("streamType", c.streamType.name)
                put("channel", c.channel)
                put("eventMonitor", c.eventMonitor)
                put("locationId", c.locationId)
                put("adaptiveStream", c.adaptiveStream)
                put("talkEndpoint", c.talkEndpoint)
                put("favorite", c.favorite)
                put("privacyMode", c.privacyMode)
            })
        }
        // apply updates the in-memory preferences at once, so a following load already sees this
        // list.
        prefs.edit().putString("items_v18", arr.toString()).apply()
    }
}
