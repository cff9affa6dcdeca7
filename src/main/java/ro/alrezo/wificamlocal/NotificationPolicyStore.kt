package ro.alrezo.wificamlocal

import android.content.Context
import java.util.Calendar

/**
 * Keeps the NotificationPolicy in the private "notification_policy" preferences. Before the first
 * save load gives alerts on for every class but OTHER, a 20 s cooldown and silent hours
 * 22:00–07:00 switched off.
 */
class NotificationPolicyStore(context: Context) {
    private val prefs = context.getSharedPreferences("notification_policy", Context.MODE_PRIVATE)

    fun load(): NotificationPolicy {
        // Unknown names in the stored set are skipped.
        val classes = prefs.getStringSet("classes", null)
            ?.mapNotNull { runCatching { EventClass.valueOf(it) }.getOrNull() }?.toSet()
            ?: EventClass.values().filter { it != EventClass.OTHER }.toSet()
        return NotificationPolicy(
            enabled = prefs.getBoolean("enabled", true),
            cooldownSeconds = prefs.getInt("cooldownSeconds", 20),
            silentHoursEnabled = prefs.getBoolean("silentHoursEnabled", false),
            silentStartMin = prefs.getInt("silentStartMin", 22 * 60),
            silentEndMin = prefs.getInt("silentEndMin", 7 * 60),
            enabledClasses = classes
        )
    }

    fun save(p: NotificationPolicy) {
        prefs.edit()
            .putBoolean("enabled", p.enabled)
            .putInt("cooldownSeconds", p.cooldownSeconds)
            .putBoolean("silentHoursEnabled", p.silentHoursEnabled)
            .putInt("silentStartMin", p.silentStartMin)
            .putInt("silentEndMin", p.silentEndMin)
            .putStringSet("classes", p.enabledClasses.map { it.name }.toSet())
            .apply()
    }

    /**
     * True when silent hours are on and the local time is inside the window, both ends included.
     * A start after the end wraps midnight, as RuleEngine's rule windows do: 1320..420 covers
     * 22:00 to 07:00.
     */
    fun isSilentNow(p: NotificationPolicy): Boolean {
        if (!p.silentHoursEnabled) return false
        val now = Calendar.getInstance()
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return if (p.silentStartMin <= p.silentEndMin) minute in p.silentStartMin..p.silentEndMin
        else minute >= p.silentStartMin || minute <= p.silentEndMin
    }
}
