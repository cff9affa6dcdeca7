/*
 * Encrypts all saved cameras and locations into one passphrase-protected text code, and restores
 * them from such a code. Export reads both stores, builds a JSON document, derives an AES-256 key
 * from the passphrase with PBKDF2 and a random salt, and encrypts the JSON with AES-GCM. The salt
 * and IV are stored in front of the ciphertext, Base64-encoded and tagged with a prefix. Import
 * reverses these steps, rebuilding each record with defaults for missing fields. It then
 * overwrites both stores, locations first, then cameras.
 */
package ro.alrezo.wificamlocal

import android.content.Context
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object BackupCodec {
    /**
     * Codes with this prefix or "WIFICAM17:" are accepted on import; export only ever writes this
     * one.
     */
    private const val PREFIX = "WIFICAM18:"
    /**
     * PBKDF2 iteration count; import must use the same value as export, or the derived key differs
     * and decryption fails.
     */
    private const val ITER = 120000

    fun export(context: Context, passphrase: String): String {
        // A passphrase shorter than 6 characters throws IllegalArgumentException before any store
        // is read.
        require(passphrase.length >= 6) { "Parola backup trebuie să aibă minimum 6 caractere." }
        val cams = CameraStore(context).load()
        val locations = LocationStore(context).load()
        val root = JSONObject()
        root.put("schema", 18)
        root.put("createdAt", System.currentTimeMillis())
        root.put("locations", JSONArray().also { arr ->
            locations.forEach {
                arr.put(JSONObject().apply {
                    put("id", it.id); put("name", it.name); put("note", it.note)
                })
            }
        })
        root.put("cameras", JSONArray().also { arr ->
            cams.forEach { c ->
                arr.put(JSONObject().apply {
                    put("id", c.id); put("name", c.name); put("profile", c.profile.name)
                    put("username", c.username); put("password", c.password)
                    put("localHost", c.localHost); put("localPort", c.localPort)
                    put("remoteHost", c.remoteHost); put("remotePort", c.remotePort)
                    put("localRtspOverride", c.localRtspOverride); put("remoteRtspOverride", c.remoteRtspOverride)
                    put("onvifUrl", c.onvifUrl ?: "")
                    put("accessMode", c.accessMode.name); put("streamType", c.streamType.name)
                    put("channel", c.channel); put("eventMonitor", c.eventMonitor)
                    put("locationId", c.locationId); put("adaptiveStream", c.adaptiveStream)
                    put("talkEndpoint", c.talkEndpoint); put("favorite", c.favorite)
                    put("privacyMode", c.privacyMode)
                })
            }
        })
        // A fresh random salt per export means the same passphrase yields a different key and code
        // each time; import reads the salt back from the first 16 bytes.
        val salt = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { java.security.SecureRandom().nextBytes(it) }
        val key = key(passphrase, salt)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag makes doFinal append 16 authentication bytes, so enc is the plaintext
        // length plus 16.
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val enc = c.doFinal(root.toString().toByteArray(Charsets.UTF_8))
        // Layout: salt (16 bytes) + IV (12 bytes) + ciphertext with GCM tag
        val payload = salt + iv + enc
        // URL-safe, unwrapped Base64 keeps the code on a single line; import must decode with the
        // same flags.
        return PREFIX + Base64.encodeToString(payload, Base64.URL_SAFE or Base64.NO_WRAP)
    }

    fun import(context: Context, encoded: String, passphrase: String): Pair<Int, Int> {
        require(encoded.startsWith(PREFIX) || encoded.startsWith("WIFICAM17:")) { "Codul nu este un backup WiFi Cam V1.7/V1.8." }
        // Both prefixes are 10 characters and share the same layout, so the rest of the parsing is
        // identical.
        val prefix = if (encoded.startsWith(PREFIX)) PREFIX else "WIFICAM17:"
        val raw = Base64.decode(encoded.removePrefix(prefix), Base64.URL_SAFE or Base64.NO_WRAP)
        // Guarantees data beyond the 28-byte salt-plus-IV header; for example, 41 bytes leaves 13
        // bytes for enc.
        require(raw.size > 40) { "Backup invalid." }
        val salt = raw.copyOfRange(0, 16)
        val iv = raw.copyOfRange(16, 28)
        val enc = raw.copyOfRange(28, raw.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, iv))
        // A wrong passphrase or altered data makes doFinal throw AEADBadTagException here, before
        // either store is touched.
        val text = String(c.doFinal(enc), Charsets.UTF_8)
        val root = JSONObject(text)
        val locations = mutableListOf<CameraLocation>()
        val arrLoc = root.optJSONArray("locations") ?: JSONArray()
        for (i in 0 until arrLoc.length()) {
            val o = arrLoc.getJSONObject(i)
            locations.add(CameraLocation(o.getString("id"), o.optString("name", "Locație"), o.optString("note", "")))
        }
        // A "default" location is inserted at the front when absent, since cameras without a
        // locationId fall back to it.
        if (locations.none { it.id == "default" }) locations.add(0, CameraLocation("default", "Principal"))
        val cams = mutableListOf<Camera>()
        val arr = root.optJSONArray("cameras") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A missing or unknown enum name makes valueOf throw, and runCatching turns that into
            // the given default. onvifUrl, exported as "" when null, becomes null again when
            // blank.
            cams.add(Camera(
                id = o.getString("id"), name = o.optString("name", "Cameră"),
                profile = runCatching { CameraProfile.valueOf(o.optString("profile")) }.getOrDefault(CameraProfile.ONVIF_AUTO),
                username = o.optString("username", ""), password = o.optString("password", ""),
                localHost = o.optString("localHost", ""), localPort = o.optInt("localPort", 554),
                remoteHost = o.optString("remoteHost", ""), remotePort = o.optInt("remotePort", 0),
                localRtspOverride = o.optString("localRtspOverride", ""), remoteRtspOverride = o.optString("remoteRtspOverride", ""),
                onvifUrl = o.optString("onvifUrl", "").takeIf { it.isNotBlank() },
                accessMode = runCatching { AccessMode.valueOf(o.optString("accessMode")) }.getOrDefault(AccessMode.AUTO),
                streamType = runCatching { StreamType.valueOf(o.optString("streamType")) }.getOrDefault(StreamType.MAIN),
                channel = o.optInt("channel", 1), eventMonitor = o.optBoolean("eventMonitor", false),
                locationId = o.optString("locationId", "default"), adaptiveStream = o.optBoolean("adaptiveStream", true),
                talkEndpoint = o.optString("talkEndpoint", ""), favorite = o.optBoolean("favorite", false),
                privacyMode = o.optBoolean("privacyMode", false),
            ))
        }
        // Both saves replace existing data rather than merge. Locations are written before
        // cameras, so the ids the cameras reference already exist.
        LocationStore(context).save(locations)
        CameraStore(context).save(cams)
        // Returns the counts as (cameras, locations); the location count includes any inserted
        // default.
        return cams.size to locations.size
    }

    private fun key(passphrase: String, salt: ByteArray): SecretKeySpec {
        // Derives a 256-bit key, so the cipher runs AES-256.
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, ITER, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }
}
