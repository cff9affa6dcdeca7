/*
 * Shows the audit log saved by AuditStore as one block of text, with the newest entry first, and
 * offers a button to clear it. The screen is drawn in onCreate and drawn again on every onResume.
 * Clearing asks for confirmation first, then wipes the stored list and redraws.
 */
package ro.alrezo.wificamlocal

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.DateFormat
import java.util.Date

class AuditActivity : AppCompatActivity() {
    private lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audit)

        text = findViewById(R.id.txtAudit)
        findViewById<Button>(R.id.btnClearAudit).setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle("Golești jurnalul?")
                    .setPositiveButton("Da") { _, _ ->
                        AuditStore(this).clear()
                        // Redraw right after clearing, or the old entries would stay on screen
                        // until the next resume.
                        render()
                    }
                    .setNegativeButton("Nu", null)
                    .show()
        }

        render()
    }

    override fun onResume() {
        super.onResume()
        // Re-reading on resume picks up entries added while another screen was in front.
        render()
    }

    private fun render() {
        val items = AuditStore(this).load()
        text.text = if (items.isEmpty()) {
            "Jurnal gol."
        } else {
            items.joinToString("\n\n") {
                // Uses the device's default locale format for the epoch-millisecond time of each
                // entry.
                DateFormat.getDateTimeInstance().format(Date(it.time)) +
                        "\n" + it.action +
                        "\n" + it.detail
            }
        }
    }
}
