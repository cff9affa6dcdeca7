/*
 * Subscribes to a camera's ONVIF event service and reads notifications from the pull point it
 * returns. subscribe must run first: it takes the events endpoint from the camera's capabilities,
 * asks for a pull-point subscription with a ten-minute initial termination time, and keeps the
 * returned address. pull then polls that address with the same camera. Replies are parsed with
 * regular expressions rather than an XML parser, so element names match with or without a
 * namespace prefix.
 */
package ro.alrezo.wificamlocal

object OnvifEventsClient {
    suspend fun subscribe(camera: Camera): PullPoint {
        val caps = OnvifClient.capabilities(camera)
        val events = caps.events ?: error("Serviciul ONVIF Events nu este publicat.")
        val response = OnvifClient.soap(
            events,
            camera,
            """<tev:CreatePullPointSubscription xmlns:tev="http://www.onvif.org/ver10/events/wsdl" xmlns:wsnt="http://docs.oasis-open.org/wsn/b-2"><wsnt:InitialTerminationTime>PT10M</wsnt:InitialTerminationTime></tev:CreatePullPointSubscription>"""
        )
        // Takes the inner XML of the first SubscriptionReference element; attributes on the
        // opening tag are allowed.
        val ref = Regex("<(?:\\w+:)?SubscriptionReference(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?SubscriptionReference>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(response)?.groupValues?.get(1)
        val address = ref?.let { OnvifClient.tag(it, "Address") } ?: error("Nu am primit PullPoint endpoint.")
        return PullPoint(address)
    }

    suspend fun pull(camera: Camera, pullPoint: PullPoint): List<OnvifEvent> {
        // Asks the camera to wait up to two seconds and return at most 30 messages.
        val response = OnvifClient.soap(
            pullPoint.endpoint,
            camera,
            """<tev:PullMessages xmlns:tev="http://www.onvif.org/ver10/events/wsdl"><tev:Timeout>PT2S</tev:Timeout><tev:MessageLimit>30</tev:MessageLimit></tev:PullMessages>""",
            7000
        )
        return Regex("<(?:\\w+:)?NotificationMessage(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?NotificationMessage>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).findAll(response).mapNotNull { match ->
            val xml = match.groupValues[1]
            // Inner tags inside Topic are stripped, and a missing topic becomes "ONVIF".
            val topic = OnvifClient.tag(xml, "Topic")?.replace(Regex("<[^>]+>"), "")?.trim() ?: "ONVIF"
            // UtcTime is read from an attribute; if it is missing, the time is an empty string.
            val time = Regex("UtcTime\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).find(xml)?.groupValues?.get(1).orEmpty()
            // Without SimpleItem entries, fall back to the message's plain text
            val details = Regex("<(?:\\w+:)?SimpleItem\\b[^>]*Name=[\"']([^\"']+)[\"'][^>]*Value=[\"']([^\"']*)[\"'][^>]*/?>", RegexOption.IGNORE_CASE)
                .findAll(xml).map { "${it.groupValues[1]}=${it.groupValues[2]}" }.toList().joinToString(", ")
                .ifBlank { xml.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim().take(180) }
            // For example, SimpleItem Name="IsMotion" Value="true" gives the detail
            // "IsMotion=true", but only when Name comes before Value; the plain-text fallback is
            // cut to 180 characters, and a message with neither is dropped.
            if (details.isBlank()) null else OnvifEvent(topic, details, time)
        }.toList()
    }
}
