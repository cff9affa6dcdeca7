/*
 * Shows the stored notification policy in a form and writes an edited policy back on save. Fields
 * are filled from NotificationPolicyStore, and one checkbox per event class except OTHER is built
 * at runtime and kept in boxes. Save builds a whole new NotificationPolicy from the current widget
 * values, using defaults for bad input, then stores it and records an audit entry. Silent-hour
 * times are held as minutes since midnight and shown as HH:MM.
 */
package ro.alrezo.wificamlocal

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SmartAlertsActivity : AppCompatActivity() {
    /**
     * The insertion-ordered map keeps the checkboxes in enum order, and on save its checked keys
     * become enabledClasses.
     */
    private val boxes = linkedMapOf<EventClass, CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_alerts)
        val store = NotificationPolicyStore(this)
        val policy = store.load()
        val enabled = findViewById<CheckBox>(R.id.chkAlertsEnabled)
        val cooldown = findViewById<EditText>(R.id.edtAlertCooldown)
        val silent = findViewById<CheckBox>(R.id.chkSilentHours)
        val start = findViewById<EditText>(R.id.edtSilentStart)
        val end = findViewById<EditText>(R.id.edtSilentEnd)
        val box = findViewById<LinearLayout>(R.id.alertClassesBox)
        val status = findViewById<TextView>(R.id.txtAlertsStatus)

        enabled.isChecked = policy.enabled
        cooldown.setText(policy.cooldownSeconds.toString())
        silent.isChecked = policy.silentHoursEnabled
        start.setText(formatMinute(policy.silentStartMin))
        end.setText(formatMinute(policy.silentEndMin))

        // OTHER gets no checkbox, so saving never puts it in enabledClasses.
        EventClass.values().filter { it != EventClass.OTHER }.forEach { ec ->
            val cb = CheckBox(this).apply {
                text = "${ec.symbol} ${ec.label}"
                setTextColor(android.graphics.Color.WHITE)
                isChecked = ec in policy.enabledClasses
            }
            boxes[ec] = cb
            box.addView(cb)
        }
        findViewById<Button>(R.id.btnSaveAlerts).setOnClickListener {
            // A blank or non-numeric cooldown becomes 20, and a number is clamped to 5..3600, so 2
            // becomes 5. Unparseable silent times fall back to 22:00 and 07:00.
            val next = NotificationPolicy(
                enabled = enabled.isChecked,
                cooldownSeconds = cooldown.text.toString().toIntOrNull()?.coerceIn(5, 3600) ?: 20,
                silentHoursEnabled = silent.isChecked,
                silentStartMin = parseTime(start.text.toString()) ?: 22 * 60,
                silentEndMin = parseTime(end.text.toString()) ?: 7 * 60,
                enabledClasses = boxes.filterValues { it.isChecked }.keys
            )
            store.save(next)
            status.text = "Salvat • cooldown ${next.cooldownSeconds}s • Silent ${formatMinute(next.silentStartMin)}–${formatMinute(next.silentEndMin)}"
            AuditStore(this).add("SMART_ALERTS", "Politica Smart Alerts a fost actualizată.")
        }
    }

    /**
     * Accepts exactly one colon, hour 0..23 and minute 0..59, and returns minutes since midnight;
     * for example, "07:30" gives 450, while "7" or "24:00" give null.
     */
    private fun parseTime(s: String): Int? {
        val parts = s.trim().split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }
    /**
     * Formats minutes since midnight as HH:MM; for example, 450 gives "07:30".
     */
    private fun formatMinute(v: Int): String = "%02d:%02d".format(v / 60, v % 60)
}
