/*
 * Lets the user pick a camera that is not in privacy mode, list its cloud recording timespans from
 * a start time up to now, and download a clip through the system DownloadManager. The camera list
 * is loaded once in onCreate, in the same order as the spinner, so selectedItemPosition indexes it
 * directly. The start field is prefilled with the time ten minutes ago and the duration field with
 * 60 seconds. Listing runs as a coroutine in lifecycleScope, while the download is only enqueued,
 * and the system carries it out.
 */
package ro.alrezo.wificamlocal

import android.app.DownloadManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

class NativeClipsActivity : AppCompatActivity() {
    private lateinit var cameras: List<Camera>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_clips)
        // Privacy-mode cameras are filtered out, so they never appear in the spinner and cannot be
        // listed or downloaded here.
        cameras = CameraStore(this).load().filter { !it.privacyMode }
        val cam = findViewById<Spinner>(R.id.spnClipCamera)
        cam.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, cameras.map{it.name})
        val start = findViewById<EditText>(R.id.edtClipStart)
        val duration = findViewById<EditText>(R.id.edtClipDuration)
        val result = findViewById<TextView>(R.id.txtClipResult)
        val cal = Calendar.getInstance(); cal.add(Calendar.MINUTE,-10)
        // The XXX pattern writes the zone offset as e.g. +03:00; the start text is passed on as
        // typed, without parsing.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        start.setText(fmt.format(cal.time)); duration.setText("60")
        findViewById<Button>(R.id.btnListClips).setOnClickListener {
            // When nothing is selected the position is invalid, getOrNull gives null and the click
            // does nothing.
            val c = cameras.getOrNull(cam.selectedItemPosition) ?: return@setOnClickListener
            val end = fmt.format(Calendar.getInstance().time)
            lifecycleScope.launch {
                val r = runCatching { CloudV3Client.recordingList(this@NativeClipsActivity, c.id, start.text.toString(), end) }
                // Shows the count, then one line per timespan; a missing field prints as an empty
                // string or NaN, because optString and optDouble are used.
                r.onSuccess { arr -> val b=StringBuilder(); b.append("Timespans: ${arr.length()}\n\n"); for(i in 0 until arr.length()){val o=arr.getJSONObject(i);b.append("${o.optString("start")} • ${o.optDouble("duration")} sec\n")}; result.text=b.toString() }
                r.onFailure { result.text="Listare eșuată: ${it.message}" }
            }
        }
        findViewById<Button>(R.id.btnDownloadClip).setOnClickListener {
            val c = cameras.getOrNull(cam.selectedItemPosition) ?: return@setOnClickListener
            // Non-numeric input falls back to 60 seconds, and numbers are clamped, e.g. "0"
            // becomes 1 and "5000" becomes 3600.
            val sec = duration.text.toString().toIntOrNull()?.coerceIn(1,3600) ?: 60
            val (url, token) = CloudV3Client.recordingDownloadUrl(this, c.id, start.text.toString(), sec)
            val req = DownloadManager.Request(Uri.parse(url)).setTitle("${c.name} • clip").setDescription("WiFi Cam PRO V2.0 Cloud Clip").setMimeType("video/mp4").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "WifiCam_${c.name.replace("[^A-Za-z0-9_-]".toRegex(),"_")}_${System.currentTimeMillis()}.mp4")
            // The bearer header is added only when a non-blank token comes back with the URL.
            if(token.isNotBlank()) req.addRequestHeader("Authorization", "Bearer $token")
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(req)
            // The message only confirms that the request was enqueued, and the system notification
            // reports completion.
            result.text="Download pornit în Downloads."
        }
    }
}
