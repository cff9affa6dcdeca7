/*
 * Lets the user pick a camera not in privacy mode and a link lifetime, asks RelayClient for a
 * share link, shows the link with its expiry, and then passes it to the system share sheet.
 * Cameras are loaded once in onCreate, and both spinners are read by position. lastUrl holds the
 * most recent link and is the only state the share button reads, so sharing does nothing until a
 * link has been created.
 */
package ro.alrezo.wificamlocal

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

class ShareActivity : AppCompatActivity() {
    private lateinit var cameras: List<Camera>
    private var lastUrl = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_share_camera)
        // The camera spinner's positions index into this filtered list, so the filter must run
        // before the adapter is built from it.
        cameras = CameraStore(this).load().filter { !it.privacyMode }
        val cam = findViewById<Spinner>(R.id.spnShareCamera); val ttl = findViewById<Spinner>(R.id.spnShareTtl)
        val result = findViewById<TextView>(R.id.txtShareResult); val share = findViewById<Button>(R.id.btnShareLink)
        cam.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, cameras.map { it.name })
        // Values are in minutes and in the same order as the labels on the next line, so one
        // spinner position indexes both; for example, position 1 gives 60.
        val ttlValues = listOf(15, 60, 360, 1440)
        ttl.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("15 minute", "1 oră", "6 ore", "24 ore"))
        findViewById<Button>(R.id.btnCreateShare).setOnClickListener {
            // getOrNull handles an empty camera list, where the spinner has no valid selected
            // position.
            val c = cameras.getOrNull(cam.selectedItemPosition) ?: run { result.text = "Nu există camere disponibile."; return@setOnClickListener }
            result.text = "Generez link..."
            // Date reads expiresAt as epoch milliseconds. Any exception thrown by createShare is
            // shown as a failure message instead of crashing the click.
            lifecycleScope.launch { runCatching { RelayClient.createShare(c, ttlValues[ttl.selectedItemPosition], this@ShareActivity) }.onSuccess { lastUrl = it.url; result.text = "Link:\n${it.url}\n\nExpiră: ${DateFormat.getDateTimeInstance().format(Date(it.expiresAt))}"; share.isEnabled = true }.onFailure { result.text = "Partajare nereușită: ${it.message}" } }
        }
        share.setOnClickListener { if (lastUrl.isNotBlank()) startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, lastUrl) }, "Trimite link cameră")) }
    }
}
