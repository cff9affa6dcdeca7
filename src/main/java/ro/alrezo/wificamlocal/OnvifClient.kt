package ro.alrezo.wificamlocal

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Service addresses published by a device's GetCapabilities; a null entry is a service the device
 * does not offer.
 */
data class OnvifCapabilities(val device: String, val media: String?, val ptz: String?, val events: String?)

object OnvifClient {
    private val cache = ConcurrentHashMap<String, OnvifResolved>()

    /**
     * Posts a SOAP 1.2 envelope around body, signed with a WS-Security UsernameToken
     * (PasswordDigest) when the camera has a username. A SOAP Fault or an HTTP error throws with
     * the fault's reason as message.
     */
    suspend fun soap(endpoint: String, camera: Camera, body: String, timeoutMs: Int = 5000): String = withContext(Dispatchers.IO) {
        val envelope = """<?xml version="1.0" encoding="UTF-8"?><s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope"><s:Header>${security(camera)}</s:Header><s:Body>$body</s:Body></s:Envelope>"""
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = timeoutMs; conn.readTimeout = timeoutMs
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
            conn.outputStream.use { it.write(envelope.toByteArray()) }
            val code = conn.responseCode
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A fault's Reason/Text (SOAP 1.2) or faultstring (SOAP 1.1) becomes the message.
            val fault = tag(text, "Fault")
            if (fault != null) throw IllegalStateException(tag(fault, "Text") ?: tag(fault, "faultstring") ?: "SOAP Fault (HTTP $code)")
            if (code >= 300) throw IllegalStateException("ONVIF HTTP $code")
            text
        } finally { conn.disconnect() }
    }

    /**
     * Text of the first element with this local name, whatever its namespace prefix, with the XML
     * entities decoded; null when absent.
     */
    fun tag(xml: String, name: String): String? =
        Regex("<(?:[\\w.-]+:)?${Regex.escape(name)}(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?${Regex.escape(name)}\\s*>", RegexOption.DOT_MATCHES_ALL)
            .find(xml)?.groupValues?.get(1)?.trim()
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")?.replace("&amp;", "&")

    /**
     * Device service: the camera's ONVIF URL, else the standard path on its local host.
     */
    suspend fun capabilities(camera: Camera): OnvifCapabilities {
        val device = camera.onvifUrl?.takeIf { it.isNotBlank() }
            ?: camera.localHost.takeIf { it.isNotBlank() }?.let { "http://$it/onvif/device_service" }
            ?: error("Configurează adresa ONVIF.")
        val r = soap(device, camera, """<tds:GetCapabilities xmlns:tds="http://www.onvif.org/ver10/device/wsdl"><tds:Category>All</tds:Category></tds:GetCapabilities>""")
        fun xAddr(service: String) = tag(r, service)?.let { tag(it, "XAddr") }?.takeIf { it.isNotBlank() }
        return OnvifCapabilities(device, xAddr("Media"), xAddr("PTZ"), xAddr("Events"))
    }

    /**
     * Every media profile with its RTSP stream URI (credentials put in as RtspResolver does).
     */
    suspend fun listProfiles(camera: Camera): List<OnvifProfileInfo> {
        val media = capabilities(camera).media ?: error("Serviciul ONVIF Media nu este publicat.")
        return profiles(media, camera).map { (token, name) -> OnvifProfileInfo(token, name, streamUri(media, camera, token)) }
    }

    /**
     * Profile chosen by channel and stream type, two per channel (main, then sub), clamped to the
     * list; results are cached per camera id, channel and stream type unless force is set.
     */
    suspend fun resolveStream(camera: Camera, force: Boolean = false): OnvifResolved {
        val key = "${camera.id}|${camera.channel}|${camera.streamType}"
        if (!force) cache[key]?.let { return it }
        val caps = capabilities(camera)
        val media = caps.media ?: error("Serviciul ONVIF Media nu este publicat.")
        val list = profiles(media, camera)
        if (list.isEmpty()) error("Camera nu a returnat profile Media.")
        val index = ((camera.channel.coerceAtLeast(1) - 1) * 2 + if (camera.streamType == StreamType.SUB) 1 else 0).coerceIn(0, list.size - 1)
        val token = list[index].first
        return OnvifResolved(caps.device, media, caps.ptz, token, streamUri(media, camera, token)).also { cache[key] = it }
    }

    fun invalidate(id: String) { cache.keys.removeIf { it.startsWith("$id|") } }

    suspend fun continuousMove(camera: Camera, x: Float, y: Float, z: Float) {
        ptz(camera) { t -> """<tptz:ContinuousMove $PTZ_NS><tptz:ProfileToken>$t</tptz:ProfileToken><tptz:Velocity><tt:PanTilt x="$x" y="$y"/><tt:Zoom x="$z"/></tptz:Velocity></tptz:ContinuousMove>""" }
    }

    suspend fun stop(camera: Camera) {
        ptz(camera) { t -> """<tptz:Stop $PTZ_NS><tptz:ProfileToken>$t</tptz:ProfileToken><tptz:PanTilt>true</tptz:PanTilt><tptz:Zoom>true</tptz:Zoom></tptz:Stop>""" }
    }

    suspend fun getPresets(camera: Camera): List<PtzPreset> {
        val r = ptz(camera) { t -> """<tptz:GetPresets $PTZ_NS><tptz:ProfileToken>$t</tptz:ProfileToken></tptz:GetPresets>""" }
        return Regex("<(?:[\\w.-]+:)?Preset\\s([^>]*)>(.*?)</(?:[\\w.-]+:)?Preset>", RegexOption.DOT_MATCHES_ALL).findAll(r).mapNotNull { m ->
            val token = attr(m.groupValues[1], "token") ?: return@mapNotNull null
            PtzPreset(token, tag(m.groupValues[2], "Name") ?: token)
        }.toList()
    }

    suspend fun gotoPreset(camera: Camera, token: String) {
        ptz(camera) { t -> """<tptz:GotoPreset $PTZ_NS><tptz:ProfileToken>$t</tptz:ProfileToken><tptz:PresetToken>${esc(token)}</tptz:PresetToken></tptz:GotoPreset>""" }
    }

    suspend fun setPreset(camera: Camera, name: String) {
        ptz(camera) { t -> """<tptz:SetPreset $PTZ_NS><tptz:ProfileToken>$t</tptz:ProfileToken><tptz:PresetName>${esc(name)}</tptz:PresetName></tptz:SetPreset>""" }
    }

    private const val PTZ_NS = "xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\""

    /**
     * PTZ commands act on the profile resolveStream chose (cached).
     */
    private suspend fun ptz(camera: Camera, body: (String) -> String): String {
        val r = resolveStream(camera)
        val endpoint = r.ptzEndpoint ?: error("Camera nu are serviciu PTZ.")
        return soap(endpoint, camera, body(esc(r.profileToken)))
    }

    private suspend fun profiles(media: String, camera: Camera): List<Pair<String, String>> {
        val r = soap(media, camera, """<trt:GetProfiles xmlns:trt="http://www.onvif.org/ver10/media/wsdl"/>""")
        return Regex("<(?:[\\w.-]+:)?Profiles\\s([^>]*)>(.*?)</(?:[\\w.-]+:)?Profiles>", RegexOption.DOT_MATCHES_ALL).findAll(r).mapNotNull { m ->
            val token = attr(m.groupValues[1], "token") ?: return@mapNotNull null
            token to (tag(m.groupValues[2], "Name") ?: token)
        }.toList()
    }

    private suspend fun streamUri(media: String, camera: Camera, token: String): String {
        val r = soap(media, camera, """<trt:GetStreamUri xmlns:trt="http://www.onvif.org/ver10/media/wsdl" xmlns:tt="http://www.onvif.org/ver10/schema"><trt:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream><tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport></trt:StreamSetup><trt:ProfileToken>${esc(token)}</trt:ProfileToken></trt:GetStreamUri>""")
        val uri = tag(r, "Uri") ?: error("Camera nu a returnat URI RTSP.")
        // Credentials go after the scheme like RtspResolver.build: none without a username, no
        // colon with a blank password; a URI already carrying userinfo is kept.
        if (camera.username.isBlank() || !uri.contains("://") || uri.substringAfter("://").substringBefore("/").contains("@")) return uri
        val auth = enc(camera.username) + if (camera.password.isBlank()) "" else ":" + enc(camera.password)
        return uri.substringBefore("://") + "://" + auth + "@" + uri.substringAfter("://")
    }

    /**
     * UsernameToken with PasswordDigest = Base64(SHA-1(nonce + created + password)); empty without
     * a username.
     */
    private fun security(camera: Camera): String {
        if (camera.username.isBlank()) return ""
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val created = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val digest = MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + camera.password.toByteArray())
        val b64 = { b: ByteArray -> Base64.encodeToString(b, Base64.NO_WRAP) }
        return """<wsse:Security s:mustUnderstand="1" xmlns:wsse="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd" xmlns:wsu="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"><wsse:UsernameToken><wsse:Username>${esc(camera.username)}</wsse:Username><wsse:Password Type="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest">${b64(digest)}</wsse:Password><wsse:Nonce EncodingType="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary">${b64(nonce)}</wsse:Nonce><wsu:Created>$created</wsu:Created></wsse:UsernameToken></wsse:Security>"""
    }

    private fun attr(attrs: String, name: String): String? = Regex("(?:^|\\s)$name\\s*=\\s*[\"']([^\"']*)[\"']").find(attrs)?.groupValues?.get(1)

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
