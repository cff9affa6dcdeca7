package ro.alrezo.wificamlocal

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One device that answered the probe, with its first advertised device service address.
 */
data class OnvifDevice(val ip: String, val xAddr: String)

object OnvifDiscovery {
    /**
     * Where the Probe goes, port 3702; the WS-Discovery multicast group unless set otherwise.
     */
    var probeAddress = "239.255.255.250"

    /**
     * Sends one Probe for NetworkVideoTransmitter devices and collects ProbeMatches for three
     * seconds, holding the Wi-Fi multicast lock meanwhile; one item per answering address.
     */
    suspend fun scan(context: Context): List<OnvifDevice> = withContext(Dispatchers.IO) {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val lock = wifi.createMulticastLock("wificam-onvif").apply { setReferenceCounted(false); acquire() }
        val found = LinkedHashMap<String, OnvifDevice>()
        try {
            DatagramSocket().use { socket ->
                val probe = """<?xml version="1.0" encoding="UTF-8"?><e:Envelope xmlns:e="http://www.w3.org/2003/05/soap-envelope" xmlns:w="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" xmlns:dn="http://www.onvif.org/ver10/network/wsdl"><e:Header><w:MessageID>uuid:${UUID.randomUUID()}</w:MessageID><w:To e:mustUnderstand="true">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To><w:Action e:mustUnderstand="true">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action></e:Header><e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>""".toByteArray()
                socket.send(DatagramPacket(probe, probe.size, InetAddress.getByName(probeAddress), 3702))
                val end = System.currentTimeMillis() + 3000
                val buf = ByteArray(65535)
                while (true) {
                    val left = end - System.currentTimeMillis()
                    if (left <= 0) break
                    socket.soTimeout = left.toInt()
                    val packet = DatagramPacket(buf, buf.size)
                    try { socket.receive(packet) } catch (_: SocketTimeoutException) { break }
                    val xml = String(packet.data, 0, packet.length)
                    if (OnvifClient.tag(xml, "ProbeMatches") == null) continue
                    // XAddrs is a space-separated list; the first address is kept.
                    val xAddr = OnvifClient.tag(xml, "XAddrs")?.split(Regex("\\s+"))?.firstOrNull { it.isNotBlank() } ?: continue
                    val ip = packet.address.hostAddress ?: continue
                    found.getOrPut(ip) { OnvifDevice(ip, xAddr) }
                }
            }
        } finally { lock.release() }
        found.values.toList()
    }
}
