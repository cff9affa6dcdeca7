package ro.alrezo.wificamlocal

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher: figures from CameraStore, EventStore and CloudSession, refreshed on every resume,
 * and one button per screen. It honours the app lock as TvDashboardActivity does.
 */
class DashboardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SecurityStore(this).enabled && !intent.getBooleanExtra("unlocked", false)) {
            startActivity(Intent(this, SecurityActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_dashboard)
        mapOf(
            R.id.btnDashCameras to MainActivity::class.java, R.id.btnDashWatch to WatchModeActivity::class.java,
            R.id.btnDashGrid to GridActivity::class.java, R.id.btnDashEvents to EventsActivity::class.java,
            R.id.btnDashHealth to HealthActivity::class.java, R.id.btnDashAlerts to SmartAlertsActivity::class.java,
            R.id.btnDashRules to RuleEngineActivity::class.java, R.id.btnDashUsers to CloudUsersActivity::class.java,
            R.id.btnDashAudit to AuditActivity::class.java, R.id.btnDashAccount to CloudAccountActivity::class.java,
            R.id.btnDash2fa to TwoFactorActivity::class.java, R.id.btnDashClips to NativeClipsActivity::class.java,
            R.id.btnDashDevices to CloudDevicesActivity::class.java, R.id.btnDashSync to CloudSyncActivity::class.java,
            R.id.btnDashWebRtc to WebRtcActivity::class.java
        ).forEach { (id, screen) -> findViewById<Button>(id).setOnClickListener { startActivity(Intent(this, screen)) } }
    }

    override fun onResume() {
        super.onResume()
        if (isFinishing) return
        val cameras = CameraStore(this).load()
        val events = EventStore(this).load()
        val cloud = CloudSession(this).state()
        // Events of the last 24 hours, by their stored timestamp.
        val today = events.count { it.timestamp >= System.currentTimeMillis() - 24 * 3600_000L }
        findViewById<TextView>(R.id.txtDashCameras).text = "Camere: ${cameras.size} • favorite ${cameras.count { it.favorite }} • monitorizate ${cameras.count { it.eventMonitor }}"
        findViewById<TextView>(R.id.txtDashEvents).text = "Evenimente: ${events.size} • ultimele 24h: $today"
        findViewById<TextView>(R.id.txtDashCloud).text = if (cloud.token.isBlank()) "Cloud: neconectat" else "Cloud: ${cloud.email} • ${cloud.role}"
        findViewById<TextView>(R.id.txtDashboardSummary).text = "WiFi Cam Local • ${cameras.size} camere • $today evenimente azi"
    }
}
