package ro.alrezo.wificamlocal

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start: the host boots the launcher through the app's manifest and prints its screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        fun show(v: View) {
            if (v is TextView && v.text.isNotBlank()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
        show(Robolectric.buildActivity(DashboardActivity::class.java).setup().get().findViewById(android.R.id.content))
    }
}
