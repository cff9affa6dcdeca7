package ro.alrezo.wificamlocal

/**
 * Kind of a camera event; label is the Romanian text shown in lists, notifications and rules, and
 * symbol the short mark shown before it. OTHER events are neither stored nor notified.
 */
enum class EventClass(val label: String, val symbol: String) {
    MOTION("Mișcare", "🏃"),
    PERSON("Persoană", "🧍"),
    VEHICLE("Vehicul", "🚗"),
    LINE_CROSSING("Traversare linie", "➖"),
    INTRUSION("Intruziune", "🚧"),
    TAMPERING("Sabotaj cameră", "⚠"),
    AUDIO("Sunet", "🔊"),
    OTHER("Altele", "•")
}
