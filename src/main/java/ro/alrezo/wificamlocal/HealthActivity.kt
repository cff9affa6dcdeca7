/*
 * Lists the health of each saved camera, refreshed on open, on the refresh button, and every 15
 * seconds by a loop started in onCreate. refresh reloads the camera list each time and checks the
 * cameras one after another through HealthChecker inside a coroutine. It then writes an online
 * count to the summary and a status block per camera to the results.
 */
package ro.alrezo.wificamlocal

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HealthActivity : AppCompatActivity() {
    private lateinit var results: TextView
    private lateinit var summary: TextView
    private var autoJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health)

        summary = findViewById(R.id.txtHealthSummary)
        results = findViewById(R.id.txtHealthResults)
        findViewById<Button>(R.id.btnHealthRefresh).setOnClickListener { refresh() }

        refresh()
        autoJob = lifecycleScope.launch {
            while (true) {
                // 15000 ms is the 15-second interval named in the summary text.
                delay(15000)
                refresh()
            }
        }
    }

    private fun refresh() {
        // Reading the store on every refresh picks up camera edits without reopening the screen.
        val cameras = CameraStore(this).load()
        if (cameras.isEmpty()) {
            summary.text = "Nu există camere configurate."
            results.text = ""
            return
        }

        lifecycleScope.launch {
            summary.text = "Verific ${cameras.size} camere..."
            var online = 0
            // Checks run one at a time, so the summary and results change only after the last
            // camera returns.
            val lines = cameras.map { camera ->
                val health = HealthChecker.check(camera)
                if (health.online) online++
                val status = if (health.online) "● ONLINE" else "○ OFFLINE"
                // A negative latency is shown as "-".
                val latency = if (health.latencyMs >= 0) "${health.latencyMs} ms" else "-"
                "$status  ${health.name}\n  ${health.source} • ${health.endpoint} • $latency\n  ${health.detail}\n"
            }
            summary.text = "Online $online/${cameras.size} • actualizare automată la 15 secunde"
            results.text = lines.joinToString("\n")
        }
    }

    override fun onDestroy() {
        autoJob?.cancel()
        super.onDestroy()
    }
}
