/*
 * Runs a foreground service that polls ONVIF event subscriptions every five seconds for the
 * cameras that have event monitoring on. Each event is stored, and a high-priority notification is
 * posted if the notification policy allows it. onStartCommand starts the polling loop once. Each
 * pass reloads the camera list, reuses a cached pull point per camera id, and drops that pull
 * point on any error so the next pass subscribes again. process saves the event and runs the rules
 * before any policy check, so the policy only filters notifications.
 */
package ro.alrezo.wificamlocal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class EventMonitorService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pullPoints = ConcurrentHashMap<String, PullPoint>()
    private val lastNotify = ConcurrentHashMap<String, Long>()
    private var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request ends the service without promoting it to the foreground or starting the
        // loop.
        if (intent?.action == ACTION_STOP) { stopSelf(); return START_NOT_STICKY }
        startForeground(STATUS, NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_camera)
            .setContentTitle("WiFi Cam PRO V2.0")
            .setContentText("Monitorizare Smart Events ONVIF activă")
            .setOngoing(true).build())
        // The flag stops repeated start commands from launching a second loop; only onDestroy
        // resets it.
        if (!running) { running = true; scope.launch { loop() } }
        return START_STICKY
    }

    private suspend fun CoroutineScope.loop() {
        while (isActive) {
            val cameras = CameraStore(this@EventMonitorService).load().filter { it.eventMonitor }
            for (c in cameras) try {
                // The first pass for a camera, or the first pass after a failure, subscribes and
                // caches the result; later passes pull from the cached pull point.
                val pp = pullPoints[c.id] ?: OnvifEventsClient.subscribe(c).also { pullPoints[c.id] = it }
                OnvifEventsClient.pull(c, pp).forEach { process(c, it) }
            } catch (_: Exception) {
                // The error is caught per camera, so other cameras keep polling; removing the
                // entry forces a new subscription on the next pass.
                pullPoints.remove(c.id)
            }
            delay(5000)
        }
    }

    private fun process(c: Camera, e: OnvifEvent) {
        val stored = EventStore.create(c, e)
        // Evenimentele OTHER nu se salvează și nu generează notificări
        if (stored.category == EventClass.OTHER) return
        EventStore(this).add(stored)
        RuleEngine.evaluate(this, stored)
        val ns = NotificationPolicyStore(this)
        val policy = ns.load()
        if (!policy.enabled) return
        if (stored.category !in policy.enabledClasses) return
        if (ns.isSilentNow(policy)) return
        val key = c.id + ":" + stored.category
        val now = System.currentTimeMillis()
        val prev = lastNotify[key] ?: 0L
        // The cooldown is kept per camera and category. With cooldownSeconds 30, an event 20 s
        // after the last notification for the same key is dropped. A key with no entry compares
        // against 0, so its first event passes.
        if (now - prev < policy.cooldownSeconds * 1000L) return
        // The time is recorded only when a notification is actually sent, so suppressed events do
        // not extend the cooldown.
        lastNotify[key] = now
        AuditStore(this).add("EVENT_NOTIFY", "${c.name} • ${stored.category.label} • ${e.detail.take(100)}")
        val pi = PendingIntent.getActivity(this, c.id.hashCode(), Intent(this, EventsActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(this, CH).setSmallIcon(R.drawable.ic_camera)
            .setContentTitle("${stored.category.symbol} ${c.name} • ${stored.category.label}")
            .setContentText(e.detail.take(110))
            .setAutoCancel(true).setContentIntent(pi).setPriority(NotificationCompat.PRIORITY_HIGH).build()
        // The id is the current millisecond modulo 100000, so ids repeat every 100 seconds and a
        // later notification with the same id replaces the earlier one.
        getSystemService(NotificationManager::class.java).notify((now % 100000).toInt(), n)
    }

    private fun createChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CH, "Evenimente Smart camere", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    companion object {
        private const val CH = "camera_events"; private const val STATUS = 1501
        const val ACTION_START = "wificam.events.START"; const val ACTION_STOP = "wificam.events.STOP"
    }

    override fun onDestroy() { running = false; scope.cancel(); super.onDestroy() }
}
