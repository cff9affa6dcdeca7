/*
 * Asks the package manager for the manifest's launch intent and loads that activity class by name.
 * It builds the activity with that intent through setup() and prints every non-blank TextView in
 * its content view.
 */
package ro.alrezo.wificamlocal

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start: the host opens the manifest's launcher activity and prints its screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // Walks the tree depth-first, child by child, so the printed lines follow the layout
        // order.
        fun show(v: View) {
            if (v is TextView && v.text.isNotBlank()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
        show(Robolectric.buildActivity(launcher, launch).setup().get().findViewById(android.R.id.content))
    }
}
