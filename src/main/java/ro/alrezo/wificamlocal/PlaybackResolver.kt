/*
 * Builds an RTSP playback URL for a time range on a recorder, starting from the camera's resolved
 * live stream URL. The host, port and path of that URL are reused, credentials are inserted, and
 * the start and end times are formatted per vendor.
 */
package ro.alrezo.wificamlocal

import android.net.Uri
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PlaybackResolver {
    /**
     * start and end are epoch milliseconds. Any profile other than the Hikvision or Dahua families
     * throws IllegalStateException.
     */
    suspend fun build(c: Camera, start: Long, end: Long): String {
        val live = RtspResolver.resolve(c).url
        val u = Uri.parse(live)
        val host = u.host ?: c.localHost
        // Uri.getPort returns -1 when the URL has no port, so this falls back to the standard RTSP
        // port 554.
        val port = if (u.port > 0) u.port else 554
        // With no password the URL gets "user@". With both set it gets "user:pass@".
        val auth = when {
            c.username.isBlank() -> ""
            c.password.isBlank() -> enc(c.username) + "@"
            else -> enc(c.username) + ":" + enc(c.password) + "@"
        }
        // An ONVIF_AUTO camera is treated as an NVR when its live path looks vendor-specific, for
        // example "/Streaming/" maps to HIKVISION_NVR.
        val profile = when {
            c.profile == CameraProfile.ONVIF_AUTO && live.contains("/Streaming/", true) -> CameraProfile.HIKVISION_NVR
            c.profile == CameraProfile.ONVIF_AUTO && live.contains("/cam/", true) -> CameraProfile.DAHUA_NVR
            else -> c.profile
        }
        return when (profile) {
            CameraProfile.HIKVISION, CameraProfile.HIKVISION_NVR, CameraProfile.SAFER_HIKVISION -> {
                // Times are sent in UTC, matching the literal 'Z' suffix.
                val f = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                // Channel 2 gives track "201". Channel 0 or a negative value is raised to 1,
                // giving "101".
                val track = c.channel.coerceAtLeast(1).toString() + "01"
                "rtsp://$auth$host:$port/Streaming/tracks/$track?starttime=${f.format(Date(start))}&endtime=${f.format(Date(end))}"
            }
            CameraProfile.DAHUA_IMOU, CameraProfile.DAHUA_NVR, CameraProfile.SAFER_DAHUA -> {
                // No time zone is set here, so the JVM default zone is used.
                val f = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US)
                "rtsp://$auth$host:$port/cam/playback?channel=${c.channel.coerceAtLeast(1)}&starttime=${f.format(Date(start))}&endtime=${f.format(Date(end))}"
            }
            else -> throw IllegalStateException("Playback automat este disponibil în V1.5 pentru profile Hikvision/Dahua/Safer compatibile. Pentru acest dispozitiv selectează profilul recorderului în EDIT.")
        }
    }
    /**
     * URLEncoder writes a space as "+". That is replaced with "%20" for the URL's userinfo part.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
