package ro.alrezo.wificamlocal

import android.content.Context
import android.net.wifi.WifiManager
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

object SubnetScanner {
    /**
     * RTSP (554, 8554), HTTP (80, 443), ONVIF/HTTP (8000, 8080, 8899) and the Dahua (37777) and
     * XMeye (34567) service ports.
     */
    private val PORTS = listOf(80, 443, 554, 8000, 8080, 8554, 8899, 34567, 37777)

    /**
     * Probes every host of the phone's Wi-Fi /24 on the camera ports in parallel, 350 ms per
     * connect; returns the hosts with at least one open port. Without a Wi-Fi IPv4 the list is
     * empty.
     */
    @Suppress("DEPRECATION")
    suspend fun scan(): List<ScannedHost> = withContext(Dispatchers.IO) {
        val wifi = WifiCamApp.appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // WifiInfo gives the address as a little-endian int: 192.168.1.20 has 192 in the low byte.
        val ip = wifi.connectionInfo?.ipAddress ?: 0
        if (ip == 0) return@withContext emptyList()
        val prefix = "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}."
        (1..254).map { h ->
            async {
                val host = prefix + h
                val open = PORTS.map { p -> async { if (isOpen(host, p)) p else null } }.awaitAll().filterNotNull()
                if (open.isEmpty()) null else ScannedHost(host, open)
            }
        }.awaitAll().filterNotNull()
    }

    private fun isOpen(host: String, port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(host, port), 350) }
        true
    } catch (_: Exception) { false }
}
