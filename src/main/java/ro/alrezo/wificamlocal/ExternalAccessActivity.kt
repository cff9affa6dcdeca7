/*
 * Shows the current network type and, on button press, checks whether each configured camera
 * answers at its local or its remote address. Cameras are loaded once in onCreate, and the network
 * text is computed only then. Each test first writes a progress message, then in a lifecycleScope
 * coroutine calls RtspResolver.isReachable for each camera in list order and replaces the text
 * with one ✓ or ✕ line per camera.
 */
package ro.alrezo.wificamlocal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class ExternalAccessActivity : AppCompatActivity() {

    private lateinit var result: TextView
    private lateinit var networkText: TextView
    private lateinit var cameras: List<Camera>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_external_access)

        result = findViewById(R.id.txtResults)
        networkText = findViewById(R.id.txtNetwork)
        cameras = CameraStore(this).load()

        networkText.text = describeNetwork()

        findViewById<Button>(R.id.btnVpnTest).setOnClickListener {
            testLocalAddressesFromCurrentNetwork()
        }
        findViewById<Button>(R.id.btnRemoteTest).setOnClickListener {
            testRemoteAddresses()
        }
    }

    /**
     * Transports are checked in order, so a VPN wins over the Wi‑Fi or cellular link beneath it; a
     * missing network or capabilities returns early with a fixed message.
     */
    private fun describeNetwork(): String {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val n = cm.activeNetwork ?: return "Fără conexiune activă."
        val c = cm.getNetworkCapabilities(n)
            ?: return "Conexiune activă, tip necunoscut."

        val type = when {
            c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN activ"
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi‑Fi"
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Date mobile"
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Altă rețea"
        }

        return "Rețea curentă: $type"
    }

 private fun testLocalAddressesFromCurrentNetwork() {
    result.text = "Testez IP-urile locale din rețeaua curentă..."

    // lifecycleScope cancels the coroutine when the activity is destroyed.
    lifecycleScope.launch {
        val out = mutableListOf<String>()

        // Cameras are tested one after another, passing 1500 where the remote test passes 2000;
        // each camera adds a line, so out is empty only when no cameras are configured.
        cameras.forEach { cam ->
            val ok = RtspResolver.isReachable(
                cam.localHost,
                cam.localPort,
                1500
            )

            out.add("${if (ok) "✓" else "✕"} ${cam.name}: ${cam.localHost}:${cam.localPort}")
        }

        result.text = if (out.isEmpty()) {
            "Nu există camere configurate."
        } else {
            "TEST VPN / LOCAL\n\n" + out.joinToString("\n")
        }
    }
}
    private fun testRemoteAddresses() {
        result.text = "Testez hosturile remote..."

        lifecycleScope.launch {
            val out = mutableListOf<String>()

            cameras.forEach { cam ->
                // Without a dedicated remote port, the local port is tried on the remote host
                val port = if (cam.remotePort > 0) cam.remotePort else cam.localPort
                // A blank remote host gets a dash line and no check; return@forEach skips to the
                // next camera instead of leaving the loop.
                if (cam.remoteHost.isBlank()) {
                    out.add("– ${cam.name}: remote neconfigurat")
                    return@forEach
                }

                val ok = RtspResolver.isReachable(cam.remoteHost, port, 2000)
                out.add("${if (ok) "✓" else "✕"} ${cam.name}: ${cam.remoteHost}:$port")
            }

            result.text = if (out.isEmpty()) {
                "Nu există camere configurate."
            } else {
                "TEST REMOTE / INTERNET\n\n" + out.joinToString("\n")
            }
        }
    }
}
