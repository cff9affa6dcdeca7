/*
 * Turns a Camera record into an RTSP URL and decides which address to stream from. resolve tries
 * ONVIF discovery first for ONVIF_AUTO cameras, then follows accessMode: LOCAL and REMOTE build a
 * URL directly, while AUTO probes the local and then the remote endpoint with plain TCP connects,
 * then asks the relay, and finally falls back to an unprobed local URL. build fills in a
 * per-profile path template with URL-encoded credentials unless an override URL is set. No state
 * is shared between calls.
 */
package ro.alrezo.wificamlocal

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RtspResolver {
    /**
     * URLEncoder does form encoding, which turns spaces into '+'; swapping these for %20 keeps
     * spaces in credentials as spaces inside the URL's userinfo.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * A blank username drops credentials entirely, even if a password is set; a blank password
     * yields "user@" with no colon.
     */
    private fun auth(c: Camera): String = when {
        c.username.isBlank() -> ""
        c.password.isBlank() -> "${enc(c.username)}@"
        else -> "${enc(c.username)}:${enc(c.password)}@"
    }

    fun build(c: Camera, host: String, port: Int, remote: Boolean): String {
        val rtspOverride = if (remote) c.remoteRtspOverride else c.localRtspOverride
        // A non-blank override is returned verbatim, so host, port and credentials are ignored.
        if (rtspOverride.isNotBlank()) return rtspOverride
        // Channel 0 or negative is treated as channel 1.
        val ch = c.channel.coerceAtLeast(1)
        // Channel 3 gives "301" for the main stream and "302" for the sub stream.
        val hik = "${ch}${if (c.streamType == StreamType.MAIN) "01" else "02"}"
        val dahSub = if (c.streamType == StreamType.MAIN) 0 else 1
        val path = when (c.profile) {
            CameraProfile.HIKVISION, CameraProfile.HIKVISION_NVR, CameraProfile.SAFER_HIKVISION -> "/Streaming/Channels/$hik"
            CameraProfile.DAHUA_IMOU, CameraProfile.DAHUA_NVR, CameraProfile.SAFER_DAHUA -> "/cam/realmonitor?channel=$ch&subtype=$dahSub"
            // Pads to two digits only, so channel 3 gives "/h264Preview_03_main" and channel 12
            // stays "12".
            CameraProfile.REOLINK -> if (c.streamType == StreamType.MAIN) "/h264Preview_${ch.toString().padStart(2,'0')}_main" else "/h264Preview_${ch.toString().padStart(2,'0')}_sub"
            CameraProfile.TAPO -> if (c.streamType == StreamType.MAIN) "/stream1" else "/stream2"
            CameraProfile.ONVIF_AUTO, CameraProfile.MANUAL -> "/"
        }
        return "rtsp://${auth(c)}$host:$port$path"
    }

    suspend fun isReachable(host: String, port: Int, timeoutMs: Int = 900): Boolean = withContext(Dispatchers.IO) {
        // Blank host or non-positive port returns false without opening a socket.
        if (host.isBlank() || port <= 0) return@withContext false
        try {
            // Any failure, such as a timeout, a refused connection or an unresolvable host, ends
            // up as false.
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            true
        } catch (_: Exception) {
            false
        }
    }

    suspend fun resolve(c: Camera): ResolvedStream {
        // ONVIF_AUTO profiles try ONVIF stream discovery first; failures fall through
        if (c.profile == CameraProfile.ONVIF_AUTO && c.localHost.isNotBlank()) {
            // Exceptions from discovery are swallowed here, but the inner return exits resolve
            // directly on success.
            runCatching {
                val onvif = OnvifClient.resolveStream(c)
                if (onvif.streamUri.isNotBlank()) return ResolvedStream(onvif.streamUri, "ONVIF")
            }
        }

        if (c.accessMode == AccessMode.LOCAL) {
            return ResolvedStream(build(c, c.localHost, c.localPort, false), "LOCAL")
        }

        // Falls back to the local port when no positive remote port is set.
        val remotePort = if (c.remotePort > 0) c.remotePort else c.localPort
        if (c.accessMode == AccessMode.REMOTE) {
            // With a blank remoteHost this still uses the remote port and the remote override.
            val rhost = c.remoteHost.takeIf { it.isNotBlank() } ?: c.localHost
            return ResolvedStream(build(c, rhost, remotePort, true), "REMOTE")
        }

        // AUTO
        if (isReachable(c.localHost, c.localPort)) {
            return ResolvedStream(build(c, c.localHost, c.localPort, false), "LOCAL")
        }
        // The remote probe gets 1400 ms instead of the 900 ms default and is skipped when
        // remoteHost is blank.
        if (c.remoteHost.isNotBlank() && isReachable(c.remoteHost, remotePort, 1400)) {
            return ResolvedStream(build(c, c.remoteHost, remotePort, true), "REMOTE")
        }

        // Relay fallback
        val relay = RelayClient.resolve(c)
        if (!relay.isNullOrBlank()) {
            return ResolvedStream(relay, "RELAY")
        }
        // The last resort is an unverified local URL, labelled LOCAL/VPN.
        if (c.localHost.isNotBlank()) {
            return ResolvedStream(build(c, c.localHost, c.localPort, false), "LOCAL/VPN")
        }
        throw IllegalStateException("Nu există o adresă locală/remote/relay validă.")
    }
}
