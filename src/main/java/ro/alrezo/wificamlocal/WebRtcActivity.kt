/*
 * Lists the non-private cameras in a spinner. On a button press it asks CloudV3Client for a WebRTC
 * URL for the selected camera, then loads that URL in a JavaScript-enabled WebView with playback
 * options appended.
 */
package ro.alrezo.wificamlocal

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class WebRtcActivity : AppCompatActivity() {
    private lateinit var web: WebView
    private lateinit var cameras: List<Camera>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webrtc)
        cameras = CameraStore(this).load().filter { !it.privacyMode }

        val spinner = findViewById<Spinner>(R.id.spnWebRtcCamera)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, cameras.map { it.name })
        web = findViewById(R.id.webRtcView)
        web.settings.javaScriptEnabled = true
        // JavaScript and DOM storage are switched on for the page that WebRTC playback loads.
        web.settings.domStorageEnabled = true
        web.webViewClient = WebViewClient()
        web.webChromeClient = WebChromeClient()

        findViewById<Button>(R.id.btnOpenWebRtc).setOnClickListener {
            // getOrNull covers an empty list, where the spinner reports no valid position.
            val camera = cameras.getOrNull(spinner.selectedItemPosition) ?: return@setOnClickListener Toast.makeText(this, "Nu există camere.", Toast.LENGTH_SHORT).show()
            lifecycleScope.launch {
                // The options join with & if the URL already has a query, otherwise they start one
                // with ?.
                runCatching { CloudV3Client.webrtcUrl(this@WebRtcActivity, camera.id) }
                    .onSuccess { url -> web.loadUrl(url + if (url.contains("?")) "&muted=false&controls=true" else "?muted=false&controls=true") }
                    .onFailure { Toast.makeText(this@WebRtcActivity, "WebRTC: ${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    override fun onDestroy() { web.destroy(); super.onDestroy() }
}
