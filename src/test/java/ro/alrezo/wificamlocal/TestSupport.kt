package ro.alrezo.wificamlocal

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Idles the main looper until [done] holds or [ms] pass (Dispatchers.IO work runs on real threads). */
fun waitUntil(ms: Long = 8000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(10)
    }
    return done()
}

/** Lays out MainActivity's camera list and returns the row of camera [i]. */
fun cameraRow(a: MainActivity, i: Int): View {
    val list = a.findViewById<RecyclerView>(R.id.listCameras)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return list.findViewHolderForAdapterPosition(i)!!.itemView
}

/** Waits until a dialog other than [old] shows and returns it. */
fun newDialog(old: Any? = ShadowDialog.getLatestDialog(), ms: Long = 8000): AlertDialog {
    assertTrue(waitUntil(ms) { ShadowDialog.getLatestDialog().let { it != null && it !== old } })
    return ShadowDialog.getLatestDialog() as AlertDialog
}

fun dialogItems(d: AlertDialog) = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }

/** The EditTexts of [d]'s own view, in order. */
fun editTexts(d: AlertDialog): List<EditText> {
    fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    return all(d.window!!.decorView).filterIsInstance<EditText>()
}

fun freePort(host: String = "127.0.0.1"): Int = ServerSocket().use { it.bind(InetSocketAddress(host, 0)); it.localPort }

/** Runs a stand-in of stubs/ with python3 until closed; [log] is what it printed. */
class Stub(script: String, host: String, port: Int, vararg args: String) : AutoCloseable {
    private val out = File.createTempFile("stub", ".log")
    private val process = ProcessBuilder(listOf("python3", "stubs/$script") + args)
        .redirectErrorStream(true).redirectOutput(out).start()

    init {
        val end = System.currentTimeMillis() + 10000
        while (runCatching { Socket().use { it.connect(InetSocketAddress(host, port), 200) } }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < end) { "stub $script: ${log()}" }
            Thread.sleep(50)
        }
    }

    fun log(): String = out.readText()

    override fun close() { process.destroy(); process.waitFor() }
}
