/*
 * Shows the locally stored rules and lets the user add or delete them. onCreate loads the list
 * once from RuleStore into rules, which is the in-memory copy shared by render, the delete buttons
 * and the add dialog. Every change edits that list, writes the whole list back through store.save,
 * then calls render to rebuild all rows from scratch. The add dialog turns its HH:MM fields into
 * minutes since midnight before building a LocalRule.
 */
package ro.alrezo.wificamlocal

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID

class RuleEngineActivity : AppCompatActivity() {
    private lateinit var store: RuleStore
    private lateinit var rules: MutableList<LocalRule>
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rule_engine)
        store = RuleStore(this)
        rules = store.load()
        box = findViewById(R.id.rulesBox)
        findViewById<Button>(R.id.btnAddRule).setOnClickListener { addDialog() }
        render()
    }

    private fun render() {
        // Clearing first stops rows from piling up, since render runs again after every change.
        box.removeAllViews()
        if (rules.isEmpty()) {
            box.addView(TextView(this).apply { text = "Nu există reguli."; setTextColor(Color.WHITE) })
            return
        }
        rules.forEach { r ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(8, 10, 8, 10) }
            row.addView(TextView(this).apply {
                // A filled dot marks an enabled rule, and times print as HH:MM, so startMin 1380
                // and endMin 420 show as 23:00–07:00.
                text = (if (r.enabled) "●" else "○") + " ${r.name}\n${r.eventClass.label} • ${fmt(r.startMin)}–${fmt(r.endMin)} • ${if(r.critical) "CRITICAL" else "AUDIT"}${if(r.cloudWebhook) " • CLOUD" else ""}"
                setTextColor(Color.WHITE)
            })
            row.addView(Button(this).apply {
                text = "ȘTERGE"
                // Deletes by id rather than by position, then saves before redrawing so the stored
                // list matches what is shown.
                setOnClickListener { rules.removeAll { it.id == r.id }; store.save(rules); render() }
            })
            box.addView(row)
        }
    }

    private fun addDialog() {
        val pad = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, 0, pad, 0) }
        val name = EditText(this).apply { hint = "Nume regulă" }
        val event = Spinner(this).apply {
            // OTHER is left out, and the save handler rebuilds the same filtered list so that a
            // spinner position maps to the same class.
            adapter = ArrayAdapter(this@RuleEngineActivity, android.R.layout.simple_spinner_dropdown_item, EventClass.values().filter { it != EventClass.OTHER }.map { it.name })
        }
        val start = EditText(this).apply { hint = "Start HH:MM"; setText("23:00") }
        val end = EditText(this).apply { hint = "End HH:MM"; setText("07:00") }
        val critical = CheckBox(this).apply { text = "Notificare critică"; isChecked = true }
        val cloud = CheckBox(this).apply { text = "Trimite rule hit în Cloud V3" }
        listOf(name, event, start, end, critical, cloud).forEach { layout.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
        AlertDialog.Builder(this)
            .setTitle("Regulă nouă")
            .setView(layout)
            .setPositiveButton("Salvează") { _, _ ->
                val classes = EventClass.values().filter { it != EventClass.OTHER }
                // A blank name becomes Rule N, with N one past the current count, so two existing
                // rules give Rule 3. A time that parse rejects falls back to 0 for start or 1439
                // for end (00:00 or 23:59).
                rules.add(LocalRule(UUID.randomUUID().toString(), name.text.toString().ifBlank { "Rule ${rules.size + 1}" }, true, classes[event.selectedItemPosition], parse(start.text.toString()) ?: 0, parse(end.text.toString()) ?: 1439, critical.isChecked, cloud.isChecked))
                store.save(rules); render()
            }
            .setNegativeButton("Renunță", null)
            .show()
    }

    /**
     * Turns HH:MM into minutes since midnight, so 23:00 gives 1380. A missing colon, non-numeric
     * parts, or an hour outside 0–23 or minute outside 0–59 give null; single digits such as 7:5
     * are accepted as 425.
     */
    private fun parse(s: String): Int? {
        val p = s.split(":"); if (p.size != 2) return null
        val h = p[0].toIntOrNull() ?: return null; val m = p[1].toIntOrNull() ?: return null
        return if (h in 0..23 && m in 0..59) h * 60 + m else null
    }
    /**
     * Inverse of parse: 425 prints as 07:05.
     */
    private fun fmt(v: Int) = "%02d:%02d".format(v / 60, v % 60)
}
