/*
 * Shows the devices returned by CloudV3Client.devices and lets the user revoke each one. Each call
 * to refresh launches on lifecycleScope and rebuilds box from the returned JSON array, with one
 * vertical row per object: a text line and a REVOKE button. If the fetch fails, box holds a single
 * error line instead. A successful revoke calls refresh again, so the list is always re-read after
 * a change.
 */
package ro.alrezo.wificamlocal

import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.launch

class CloudDevicesActivity : AppCompatActivity() {
    /**
     * Holds the rows; it is assigned in onCreate before the first refresh reads it.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_devices)
        box = findViewById(R.id.cloudDevicesBox)
        findViewById<Button>(R.id.btnRefreshDevices).setOnClickListener { refresh() }
        // Loads the list once on open; after that, it reloads only through the button or after a
        // revoke.
        refresh()
    }

    private fun refresh() {
        lifecycleScope.launch {
            // runCatching turns any exception from the fetch into the onFailure branch, so the
            // screen shows a message instead of crashing.
            runCatching { CloudV3Client.devices(this@CloudDevicesActivity) }.onSuccess { arr ->
                box.removeAllViews()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val row = LinearLayout(this@CloudDevicesActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(8,8,8,12) }
                    val text = TextView(this@CloudDevicesActivity).apply {
                        // last_seen is read as seconds and multiplied by 1000 for Date, so
                        // 1700000000 becomes 1700000000000 ms; a missing field gives 0 and a
                        // missing enabled counts as true.
                        this.text = o.optString("name") + o.optString("platform") + "\n" + o.optString("device_id") + "\nLast: " + DateFormat.getDateTimeInstance().format(Date(o.optLong("last_seen")*1000L)) + if (o.optBoolean("enabled",true)) "ACTIVE" else "REVOKED"
                        setTextColor(Color.WHITE)
                    }
                    row.addView(text)
                    row.addView(Button(this@CloudDevicesActivity).apply {
                        // Revoked devices get a disabled button, so only devices marked enabled
                        // can be revoked.
                        this.text = "REVOKE"; isEnabled = o.optBoolean("enabled",true)
                        setOnClickListener { lifecycleScope.launch { runCatching { CloudV3Client.revokeDevice(this@CloudDevicesActivity, o.optString("device_id")) }.onSuccess { refresh() }.onFailure { Toast.makeText(this@CloudDevicesActivity, it.message, Toast.LENGTH_LONG).show() } } }
                    })
                    box.addView(row)
                }
            }.onFailure {
                // Clears old rows so an earlier list is not left beside the error.
                box.removeAllViews(); box.addView(TextView(this@CloudDevicesActivity).apply { text = "Devices indisponibil: " + it.message; setTextColor(Color.WHITE) })
            }
        }
    }
}
