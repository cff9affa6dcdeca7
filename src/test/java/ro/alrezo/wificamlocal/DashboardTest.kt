/*
 * Seeds two cameras (one of them a favourite) and one motion event, opens DashboardActivity, and
 * checks its camera, event and cloud summary lines. Each of fifteen buttons must then start its
 * own screen, and that screen must build from the captured intent.
 */
package ro.alrezo.wificamlocal

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Test
    fun startShowsFiguresAndOpensEachScreen() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Only the first camera is marked favourite, which gives "favorite 1".
        CameraStore(app).save(listOf(Camera("a", "Poartă", localHost = "127.0.0.1", favorite = true), Camera("b", "Curte", localHost = "127.0.0.2")))
        // The event is created at run time, so it counts both in the total and in the last 24
        // hours.
        EventStore(app).add(EventStore.create(Camera("a", "Poartă"), OnvifEvent("tns1:VideoSource/MotionAlarm", "State=true", "")))
        val dash = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertEquals("Camere: 2 • favorite 1 • monitorizate 0", dash.findViewById<TextView>(R.id.txtDashCameras).text.toString())
        assertEquals("Evenimente: 1 • ultimele 24h: 1", dash.findViewById<TextView>(R.id.txtDashEvents).text.toString())
        // No login happens in this test, so no cloud session exists.
        assertEquals("Cloud: neconectat", dash.findViewById<TextView>(R.id.txtDashCloud).text.toString())
        mapOf(
            R.id.btnDashCameras to MainActivity::class.java, R.id.btnDashWatch to WatchModeActivity::class.java,
            R.id.btnDashGrid to GridActivity::class.java, R.id.btnDashEvents to EventsActivity::class.java,
            R.id.btnDashHealth to HealthActivity::class.java, R.id.btnDashAlerts to SmartAlertsActivity::class.java,
            R.id.btnDashRules to RuleEngineActivity::class.java, R.id.btnDashUsers to CloudUsersActivity::class.java,
            R.id.btnDashAudit to AuditActivity::class.java, R.id.btnDashAccount to CloudAccountActivity::class.java,
            R.id.btnDash2fa to TwoFactorActivity::class.java, R.id.btnDashClips to NativeClipsActivity::class.java,
            R.id.btnDashDevices to CloudDevicesActivity::class.java, R.id.btnDashSync to CloudSyncActivity::class.java,
            R.id.btnDashWebRtc to WebRtcActivity::class.java
        ).forEach { (id, screen) ->
            dash.findViewById<Button>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each iteration sees only the
            // start caused by its own click.
            val next = shadowOf(dash).nextStartedActivity
            assertEquals(screen.name, next.component?.className)
            // Every screen's layout inflates in its activity.
            Robolectric.buildActivity(screen, next).setup()
        }
    }
}
