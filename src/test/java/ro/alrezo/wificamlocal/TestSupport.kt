package ro.alrezo.wificamlocal

import android.os.Looper
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.robolectric.Shadows.shadowOf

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
