/*
 * Checks whether a camera can be reached. It gets a stream address from RtspResolver, takes the
 * host and port from it, times a plain TCP connect, and returns the result as a CameraHealth. No
 * stream protocol is spoken.
 */
package ro.alrezo.wificamlocal

import android.net.Uri
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HealthChecker {
    private suspend fun tcp(host: String, port: Int): Pair<Boolean, Long> = withContext(Dispatchers.IO) {
        // A blank host or a port of zero or less skips the connect and reports failure with -1 ms.
        if (host.isBlank() || port <= 0) return@withContext false to -1L
        try {
            val start = System.nanoTime()
            // The timeout is 1800 ms. Any exception, including a timeout, gives false and -1.
            Socket().use { it.connect(InetSocketAddress(host, port), 1800) }
            true to ((System.nanoTime() - start) / 1_000_000L)
        } catch (_: Exception) { false to -1L }
    }
    suspend fun check(camera: Camera): CameraHealth {
        val resolved = runCatching { RtspResolver.resolve(camera) }.getOrNull() ?: return CameraHealth(camera.name, false, "NONE", "-", -1, "Nu s-a putut rezolva streamul.")
        val uri = Uri.parse(resolved.url)
        val host = uri.host ?: if (resolved.source == "REMOTE") camera.remoteHost else camera.localHost
        // With no explicit port, the scheme picks one: https gives 443, http gives 80, and
        // anything else, such as rtsp, gives 554.
        val port = if (uri.port > 0) uri.port else when (uri.scheme?.lowercase()) { "https" -> 443; "http" -> 80; else -> 554 }
        val (ok, ms) = tcp(host, port)
        return CameraHealth(camera.name, ok, resolved.source, "$host:$port", ms, "${camera.profile} • CH ${camera.channel} • ${camera.streamType}")
    }
}
