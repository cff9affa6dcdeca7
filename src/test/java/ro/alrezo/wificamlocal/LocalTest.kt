package ro.alrezo.wificamlocal

import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 4: SecureBox through CameraStore, EventClassifier, NotificationPolicy and its use. */
@RunWith(RobolectricTestRunner::class)
class LocalTest {
    private val ctx: Context get() = WifiCamApp.appContext

    @Test fun cameraCredentialsAreStoredEncrypted() {
        val cam = Camera("c1", "Poarta", username = "admin", password = "Parola#2024", localHost = "127.0.0.1")
        CameraStore(ctx).save(listOf(cam, Camera("c2", "Fără parolă")))
        val raw = ctx.getSharedPreferences("cameras", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(raw, raw.contains("Parola#2024") || raw.contains("admin"))
        assertTrue(raw.contains("passwordEnc"))
        // A new store reads the same credentials; blank ones stay blank.
        val back = CameraStore(ctx).load()
        assertEquals(listOf(cam, Camera("c2", "Fără parolă")), back)
        // Two encryptions of one value differ (random IV) and both decrypt.
        val a = SecureBox.encrypt("x"); val b = SecureBox.encrypt("x")
        assertTrue(a != b && SecureBox.decrypt(a) == "x" && SecureBox.decrypt(b) == "x")
        assertEquals("", SecureBox.encrypt("")); assertEquals("", SecureBox.decrypt("nu-e-criptat"))
    }

    @Test fun smartAlertsSavesAndReopensPolicy() {
        val a = Robolectric.buildActivity(SmartAlertsActivity::class.java).setup().get()
        // Defaults: a checked box for every class but OTHER, cooldown 20 s.
        assertTrue(EventClass.values().all { (it == EventClass.OTHER) != (box(a, it)?.isChecked == true) })
        assertEquals("20", a.findViewById<EditText>(R.id.edtAlertCooldown).text.toString())
        a.findViewById<EditText>(R.id.edtAlertCooldown).setText("45")
        a.findViewById<CheckBox>(R.id.chkSilentHours).isChecked = true
        a.findViewById<EditText>(R.id.edtSilentStart).setText("23:30")
        a.findViewById<EditText>(R.id.edtSilentEnd).setText("6:15")
        box(a, EventClass.VEHICLE)!!.isChecked = false
        a.findViewById<Button>(R.id.btnSaveAlerts).performClick()
        assertTrue(a.findViewById<TextView>(R.id.txtAlertsStatus).text.startsWith("Salvat • cooldown 45s"))

        val b = Robolectric.buildActivity(SmartAlertsActivity::class.java).setup().get()
        assertEquals("45", b.findViewById<EditText>(R.id.edtAlertCooldown).text.toString())
        assertTrue(b.findViewById<CheckBox>(R.id.chkSilentHours).isChecked)
        assertEquals("23:30", b.findViewById<EditText>(R.id.edtSilentStart).text.toString())
        assertEquals("06:15", b.findViewById<EditText>(R.id.edtSilentEnd).text.toString())
        assertFalse(box(b, EventClass.VEHICLE)!!.isChecked)
        assertTrue(box(b, EventClass.PERSON)!!.isChecked)
        assertEquals(EventClass.values().toSet() - EventClass.OTHER - EventClass.VEHICLE, NotificationPolicyStore(ctx).load().enabledClasses)
    }

    private fun box(a: SmartAlertsActivity, c: EventClass): CheckBox? {
        val l = a.findViewById<LinearLayout>(R.id.alertClassesBox)
        return (0 until l.childCount).map { l.getChildAt(it) }.filterIsInstance<CheckBox>().firstOrNull { it.text.endsWith(c.label) }
    }

    @Test fun monitorStoresClassifiesAndNotifiesPerPolicy() {
        val service = Robolectric.buildService(EventMonitorService::class.java).create().get()
        // process is private; the loop that calls it needs an ONVIF camera (tested with the stub elsewhere).
        val process = EventMonitorService::class.java.getDeclaredMethod("process", Camera::class.java, OnvifEvent::class.java)
            .apply { isAccessible = true }
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val cam = Camera("c1", "Curte", eventMonitor = true)
        fun send(topic: String, detail: String) = process.invoke(service, cam, OnvifEvent(topic, detail, ""))
        val store = NotificationPolicyStore(ctx)

        send("tns1:RuleEngine/CellMotionDetector/Motion", "IsMotion=true")
        assertEquals(EventClass.MOTION, EventStore(ctx).load().single().category)
        assertEquals(1, nm.allNotifications.size)
        assertTrue(shadowOf(nm.allNotifications[0]).contentTitle.contains("Curte • Mișcare"))
        // Same camera and class within the cooldown: stored, not notified. OTHER: neither.
        send("tns1:VideoSource/MotionAlarm", "State=true")
        send("tns1:Device/Trigger/Relay", "LogicalState=active")
        assertEquals(2, EventStore(ctx).load().size)
        assertEquals(1, nm.allNotifications.size)
        // A class left out of the policy, then silent hours all day, then alerts off: stored only.
        val base = store.load()
        store.save(base.copy(enabledClasses = base.enabledClasses - EventClass.PERSON))
        send("tns1:RuleEngine/MyRuleDetector/PeopleDetect", "ObjectType=Human")
        store.save(base.copy(silentHoursEnabled = true, silentStartMin = 0, silentEndMin = 1439))
        send("tns1:RuleEngine/LineDetector/Crossed", "ObjectId=3")
        store.save(base.copy(enabled = false))
        send("tns1:AudioAnalytics/Audio/DetectedSound", "IsSoundDetected=true")
        assertEquals(listOf(EventClass.AUDIO, EventClass.LINE_CROSSING, EventClass.PERSON, EventClass.MOTION, EventClass.MOTION),
            EventStore(ctx).load().map { it.category })
        assertEquals(1, nm.allNotifications.size)
        // Back on: a new class notifies even right after another one (ids come from the clock).
        SystemClock.sleep(1000)
        store.save(base)
        send("tns1:RuleEngine/FieldDetector/ObjectsInside", "IsInside=true")
        assertEquals(2, nm.allNotifications.size)
        assertTrue(nm.allNotifications.any { shadowOf(it).contentTitle.contains("Intruziune") })
    }

    @Test fun classifierBranches() {
        val cases = mapOf(
            ("tns1:RuleEngine/CellMotionDetector/Motion" to "IsMotion=true") to EventClass.MOTION,
            ("tns1:VideoSource/MotionAlarm" to "Source=1, State=true") to EventClass.MOTION,
            ("tns1:RuleEngine/CellMotionDetector/Motion" to "IsMotion=true, ObjectType=Human") to EventClass.PERSON,
            ("tns1:RuleEngine/ObjectDetection/Object" to "ObjectType=Vehicle") to EventClass.VEHICLE,
            ("tns1:RuleEngine/LineDetector/Crossed" to "ObjectType=Human") to EventClass.LINE_CROSSING,
            ("tns1:RuleEngine/FieldDetector/ObjectsInside" to "IsInside=true") to EventClass.INTRUSION,
            ("tns1:VideoSource/GlobalSceneChange/ImagingService" to "State=true") to EventClass.TAMPERING,
            ("tns1:AudioAnalytics/Audio/DetectedSound" to "IsSoundDetected=true") to EventClass.AUDIO,
            ("ONVIF" to "IsMotion=true") to EventClass.MOTION,
            ("tns1:Device/HardwareFailure/StorageFailure" to "Failed=true") to EventClass.OTHER,
            ("" to "") to EventClass.OTHER
        )
        cases.forEach { (input, want) -> assertEquals(input.toString(), want, EventClassifier.classify(input.first, input.second)) }
        // A stored event without a category gets one from the classifier when loaded.
        ctx.getSharedPreferences("events_v17", Context.MODE_PRIVATE).edit().putString("items",
            """[{"id":"e","topic":"tns1:RuleEngine/LineDetector/Crossed","detail":"x","timestamp":1}]""").commit()
        assertEquals(EventClass.LINE_CROSSING, EventStore(ctx).load().single().category)
    }

    @Test fun silentWindowBranches() {
        val store = NotificationPolicyStore(ctx)
        val p = store.load()
        assertFalse(p.silentHoursEnabled)
        assertEquals(listOf(20, 22 * 60, 7 * 60), listOf(p.cooldownSeconds, p.silentStartMin, p.silentEndMin))
        val saved = TimeZone.getDefault()
        try {
            // Pins the local clock near 12:00 by choosing the zone offset.
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val utcMin = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)
            TimeZone.setDefault(SimpleTimeZone((720 - utcMin) * 60_000, "Noon"))
            fun silent(on: Boolean, start: Int, end: Int) = store.isSilentNow(p.copy(silentHoursEnabled = on, silentStartMin = start, silentEndMin = end))
            assertFalse(silent(false, 0, 1439))
            assertTrue(silent(true, 11 * 60, 13 * 60))   // plain window around noon
            assertFalse(silent(true, 0, 10 * 60))        // plain window before noon
            assertTrue(silent(true, 10 * 60, 60))        // wraps midnight, covers noon
            assertFalse(silent(true, 22 * 60, 7 * 60))   // wraps midnight, not at noon
        } finally { TimeZone.setDefault(saved) }
    }
}
