/*
 * Checks a stored event against the saved local rules and acts on each match. evaluate converts
 * the event timestamp to a minute of day in the device's default time zone. It keeps the enabled
 * rules of the event's category whose time window contains that minute. For each hit it writes an
 * audit entry, may post a high-priority notification, and may launch a cloud webhook call on the
 * IO dispatcher.
 */
package ro.alrezo.wificamlocal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object RuleEngine {
    private const val CH = "rule_engine_critical"

    fun evaluate(context: Context, event: StoredEvent) {
        val now = Calendar.getInstance()
        now.timeInMillis = event.timestamp
        // For example, 14:30 gives 870.
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        val hit = RuleStore(context).load()
            .filter { it.enabled && it.eventClass == event.category }
            .filter {
                // Windows are inclusive at both ends. When start exceeds end, the window wraps
                // midnight: start 1320 and end 360 match 1380 and 120 but not 720.
                if (it.startMin <= it.endMin) minute in it.startMin..it.endMin
                else minute >= it.startMin || minute <= it.endMin
            }

        hit.forEach { rule ->
            AuditStore(context).add("RULE_HIT", "${rule.name} • ${event.cameraName} • ${event.category.label}")
            if (rule.critical) notifyCritical(context, rule, event)
            if (rule.cloudWebhook) {
                // The call runs in a fresh scope, so evaluate returns before the webhook finishes.
                CoroutineScope(Dispatchers.IO).launch {
                    CloudV3Client.ruleHit(context, event, rule.name)
                }
            }
        }
    }

    private fun notifyCritical(context: Context, rule: LocalRule, event: StoredEvent) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel has no effect, so calling this on every hit is harmless.
        nm.createNotificationChannel(
            NotificationChannel(CH, "Rule Engine Critical", NotificationManager.IMPORTANCE_HIGH)
        )
        val n = NotificationCompat.Builder(context, CH)
            .setSmallIcon(R.drawable.ic_camera)
            .setContentTitle("RULE • ${rule.name}")
            .setContentText("${event.cameraName} • ${event.category.label}")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .build()
        // The id comes from the clock and cycles through 0–99999, so rapid hits usually get
        // separate notifications.
        nm.notify((System.currentTimeMillis() % 100000).toInt(), n)
    }
}
