package ro.alrezo.wificamlocal

/**
 * Maps an ONVIF notification (topic plus "Name=Value, ..." details) to an EventClass. Rule topics
 * (line, field, tampering, audio) win over the object type, which wins over plain motion, so
 * "tns1:RuleEngine/LineDetector/Crossed" with "ObjectType=Human" is LINE_CROSSING while
 * "tns1:RuleEngine/CellMotionDetector/Motion" with "ObjectType=Human" is PERSON. Anything else is
 * OTHER.
 */
object EventClassifier {
    fun classify(topic: String, detail: String): EventClass {
        val t = topic.lowercase()
        // Only the ObjectType value is read from the details, e.g. "ObjectType=Human" gives "human".
        val obj = Regex("(?:ObjectType|Type|Class)\\s*=\\s*([^,]+)", RegexOption.IGNORE_CASE)
            .find(detail)?.groupValues?.get(1)?.trim()?.lowercase().orEmpty()
        val what = "$t $obj"
        return when {
            "linedetector" in t || "linecross" in t || "crossed" in t -> EventClass.LINE_CROSSING
            "fielddetector" in t || "intrusion" in t || "objectsinside" in t -> EventClass.INTRUSION
            "scenechange" in t || "tamper" in t || "imagetoo" in t -> EventClass.TAMPERING
            "audio" in t || "sound" in t -> EventClass.AUDIO
            listOf("human", "person", "people", "face").any { it in what } -> EventClass.PERSON
            "vehicle" in what || "licenseplate" in what || obj == "car" -> EventClass.VEHICLE
            "motion" in t || detail.contains("IsMotion", ignoreCase = true) -> EventClass.MOTION
            else -> EventClass.OTHER
        }
    }
}
