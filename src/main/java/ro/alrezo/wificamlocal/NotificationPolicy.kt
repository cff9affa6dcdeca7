package ro.alrezo.wificamlocal

/**
 * What EventMonitorService may notify: the master switch, the per camera and class cooldown, the
 * silent window in minutes since midnight (start after end wraps midnight) and the classes allowed.
 */
data class NotificationPolicy(
    val enabled: Boolean,
    val cooldownSeconds: Int,
    val silentHoursEnabled: Boolean,
    val silentStartMin: Int,
    val silentEndMin: Int,
    val enabledClasses: Set<EventClass>
)
