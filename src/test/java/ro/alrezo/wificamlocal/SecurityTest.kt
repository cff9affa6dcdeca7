/*
 * Checks under Robolectric that the app lock guards both launcher activities. settings() fills
 * SecuritySettingsActivity's form and returns its status line. Each test then opens a launcher and
 * checks whether it finishes and forwards to SecurityActivity with an "afterUnlock" extra. It also
 * checks that a correct PIN sends the user back to the matching dashboard with "unlocked" set,
 * while a wrong one starts nothing.
 */
package ro.alrezo.wificamlocal

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2 and 3: the app lock on both launchers. */
@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    /**
     * Builds the activity through setup() and returns it; a given intent is retargeted to c first,
     * so its extras reach that class.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent? = null) =
        (if (i == null) Robolectric.buildActivity(c) else Robolectric.buildActivity(c, i.setClass(WifiCamApp.appContext, c))).setup().get()

    private fun settings(pin: String, confirm: String, lock: Boolean): String {
        val a = open(SecuritySettingsActivity::class.java)
        a.findViewById<EditText>(R.id.edtNewPin).setText(pin)
        a.findViewById<EditText>(R.id.edtConfirmPin).setText(confirm)
        a.findViewById<CheckBox>(R.id.chkAppLock).isChecked = lock
        // Biometric is always ticked, which pinUnlocksTheRightDashboard relies on when it expects
        // the biometric unlock button to be visible.
        a.findViewById<CheckBox>(R.id.chkBiometric).isChecked = true
        a.findViewById<Button>(R.id.btnSaveSecurity).performClick()
        // The status text is read right after the click, so the save outcome must be shown
        // synchronously.
        return a.findViewById<TextView>(R.id.txtSecurityInfo).text.toString()
    }

    /**
     * Nothing has been saved yet, so no launcher may finish or redirect.
     */
    @Test fun launchersOpenWithoutLock() {
        for (c in listOf(DashboardActivity::class.java, TvDashboardActivity::class.java)) {
            val a = open(c)
            assertFalse(a.isFinishing)
            assertNull(shadowOf(a).nextStartedActivity)
        }
        val tv = open(TvDashboardActivity::class.java)
        mapOf(R.id.btnTvWatch to WatchModeActivity::class.java, R.id.btnTvGrid to GridActivity::class.java,
            R.id.btnTvEvents to EventsActivity::class.java, R.id.btnTvHealth to HealthActivity::class.java).forEach { (id, screen) ->
            tv.findViewById<Button>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each check sees only the start
            // caused by the button just clicked.
            assertEquals(screen.name, shadowOf(tv).nextStartedActivity.component?.className)
        }
    }

    @Test fun lockOnSendsLaunchersToPinScreen() {
        assertTrue(settings("4821", "4821", true).startsWith("Salvat • Blocare: ACTIVĂ"))
        // The phone dashboard passes no target while the TV one passes "tv", which is how
        // SecurityActivity knows where to return.
        for ((c, after) in listOf(DashboardActivity::class.java to null, TvDashboardActivity::class.java to "tv")) {
            val a = open(c)
            assertTrue(a.isFinishing)
            val next = shadowOf(a).nextStartedActivity
            assertEquals(SecurityActivity::class.java.name, next.component?.className)
            assertEquals(after, next.getStringExtra("afterUnlock"))
        }
        // The PIN itself is nowhere in the stored settings.
        assertFalse(WifiCamApp.appContext.getSharedPreferences("security", 0).all.values.any { "4821" in it.toString() })
    }

    @Test fun pinUnlocksTheRightDashboard() {
        settings("4821", "4821", true)
        // Same pairing as the redirect test: "tv" must lead back to the TV dashboard, and a
        // missing value leads to the phone one.
        for ((after, target) in listOf("tv" to TvDashboardActivity::class.java, null to DashboardActivity::class.java)) {
            val a = open(SecurityActivity::class.java, Intent().putExtra("afterUnlock", after))
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnUnlockBiometric).visibility)
            // A wrong PIN must only show the error, keeping the screen open and starting nothing.
            a.findViewById<EditText>(R.id.edtUnlockPin).setText("1111")
            a.findViewById<Button>(R.id.btnUnlockPin).performClick()
            assertEquals("PIN greșit.", a.findViewById<TextView>(R.id.txtSecurityStatus).text.toString())
            assertFalse(a.isFinishing)
            assertNull(shadowOf(a).nextStartedActivity)

            a.findViewById<EditText>(R.id.edtUnlockPin).setText("4821")
            a.findViewById<Button>(R.id.btnUnlockPin).performClick()
            assertTrue(a.isFinishing)
            val next = shadowOf(a).nextStartedActivity
            assertEquals(target.name, next.component?.className)
            // The "unlocked" flag is what lets the reopened launcher below skip the redirect.
            assertTrue(next.getBooleanExtra("unlocked", false))
            // The unlocked launcher stays open.
            val d = open(target, next)
            assertFalse(d.isFinishing)
        }
    }

    @Test fun badPinsAreRefusedOnSave() {
        // Confirmation differs in two digits.
        assertEquals("PIN-urile nu coincid.", settings("4821", "4812", true))
        // An empty PIN with the lock ticked must be refused.
        assertEquals("Setează un PIN înainte de a activa blocarea.", settings("", "", true))
        // Neither refused save may switch the lock on, so the phone dashboard still opens
        // normally.
        assertFalse(SecurityStore(WifiCamApp.appContext).enabled)
        assertFalse(open(DashboardActivity::class.java).isFinishing)
    }
}
