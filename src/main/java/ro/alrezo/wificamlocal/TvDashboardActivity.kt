/*
 * TV home screen that is gated by the app lock. If security is enabled and the intent lacks the
 * "unlocked" extra, it sends the user to `SecurityActivity` with the "tv" return target and closes
 * itself. Otherwise it shows four buttons, each opening one viewing screen.
 */
package ro.alrezo.wificamlocal

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class TvDashboardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check runs before any layout is set, so no dashboard content appears. Calling
        // `finish` also removes this screen from the back stack, so Back cannot reach it while
        // locked.
        if (SecurityStore(this).enabled && !intent.getBooleanExtra("unlocked", false)) {
            startActivity(Intent(this, SecurityActivity::class.java).putExtra("afterUnlock", "tv"))
            finish()
            return
        }
        setContentView(R.layout.activity_tv_dashboard)
        // Each button launches its screen on top of this one, so Back returns to the dashboard.
        findViewById<Button>(R.id.btnTvWatch).setOnClickListener { startActivity(Intent(this, WatchModeActivity::class.java)) }
        findViewById<Button>(R.id.btnTvGrid).setOnClickListener { startActivity(Intent(this, GridActivity::class.java)) }
        findViewById<Button>(R.id.btnTvEvents).setOnClickListener { startActivity(Intent(this, EventsActivity::class.java)) }
        findViewById<Button>(R.id.btnTvHealth).setOnClickListener { startActivity(Intent(this, HealthActivity::class.java)) }
    }
}
