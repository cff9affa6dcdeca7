/*
 * Screen that uploads the local camera and location setup to a cloud service and, after the user
 * confirms, replaces it with the cloud copy. Push builds a JSON payload from CameraStore and
 * LocationStore, sends it with CloudV3Client.syncPush, then posts each camera separately to
 * /api/v3/cameras. Pull fetches a payload with CloudV3Client.syncPull and rebuilds both stores
 * from it. Fields the export leaves out are carried over from local cameras with the same id. The
 * single status TextView shows each stage and its outcome.
 */
package ro.alrezo.wificamlocal

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CloudSyncActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_sync)
        val status = findViewById<TextView>(R.id.txtSyncStatus)
        findViewById<Button>(R.id.btnSyncPush).setOnClickListener {
            status.text = "Upload config..."
            lifecycleScope.launch {
                runCatching {
                    // Any exception from the sync call or from any of the per-camera posts lands
                    // in onFailure. So a camera post failing after a successful sync still reports
                    // the push as failed.
                    val response = CloudV3Client.syncPush(this@CloudSyncActivity, exportPayload())

                    CameraStore(this@CloudSyncActivity).load().forEach { camera ->
                        CloudV3Client.postJson(
                            this@CloudSyncActivity,
                            "/api/v3/cameras",
                            JSONObject().apply {
                                put("id", camera.id)
                                put("name", camera.name)
                                put("path", camera.id)
                                put("location", camera.locationId)
                            }
                        )
                    }

                    // The sync response, not a camera post result, becomes the success value, so
                    // the shown updatedAt comes from syncPush.
                    response
                }.onSuccess {
                    status.text = "Cloud Sync PUSH OK • camere înregistrate în Cloud V3 • " + it.optString("updatedAt")
                }.onFailure {
                    status.text = "PUSH eșuat: ${it.message}"
                }
            }
        }
        findViewById<Button>(R.id.btnSyncPull).setOnClickListener {
            status.text = "Download config..."
            lifecycleScope.launch {
                runCatching { CloudV3Client.syncPull(this@CloudSyncActivity) }
                    .onSuccess {
                        AlertDialog.Builder(this@CloudSyncActivity)
                            .setTitle("Aplici configurația din cloud?")
                            .setMessage("Parolele camerelor locale existente vor fi păstrate acolo unde ID-ul camerei coincide.")
                            .setPositiveButton("Aplică") { _, _ ->
                                importPayload(it); status.text = "Cloud Sync PULL aplicat."
                            }
                            .setNegativeButton("Renunță", null)
                            .show()
                    }
                    .onFailure { status.text = "PULL eșuat: ${it.message}" }
            }
        }
    }

    private fun exportPayload(): JSONObject {
        // Username, password, RTSP overrides and talk endpoint are never exported. A null onvifUrl
        // is written as "", which importPayload turns back into null through ifBlank.
        val cams = JSONArray(); CameraStore(this).load().forEach { c ->
            cams.put(
                JSONObject()
                    .put("id", c.id).put("name", c.name).put("profile", c.profile.name)
                    .put("localHost", c.localHost).put("localPort", c.localPort)
                    .put("remoteHost", c.remoteHost).put("remotePort", c.remotePort)
                    .put("onvifUrl", c.onvifUrl ?: "").put("accessMode", c.accessMode.name)
                    .put("streamType", c.streamType.name).put("channel", c.channel)
                    .put("eventMonitor", c.eventMonitor).put("locationId", c.locationId)
                    .put("adaptiveStream", c.adaptiveStream).put("favorite", c.favorite).put("privacyMode", c.privacyMode)
            )
        }
        val locs = JSONArray(); LocationStore(this).load().forEach { l ->
            locs.put(JSONObject().put("id", l.id).put("name", l.name))
        }
        // The schema number is written here but importPayload never reads or checks it.
        return JSONObject().put("schema", 20).put("cameras", cams).put("locations", locs)
    }

    private fun importPayload(o: JSONObject) {
        CameraStore(this).also { store ->
            // Credentials, RTSP overrides and talk endpoint are not synced; keep them from the local camera with the same id
            val old = store.load().associateBy { it.id }
            // A missing cameras array becomes an empty one, so the store is saved with an empty
            // list. Locations, by contrast, are only saved when at least one is present.
            val arr = o.optJSONArray("cameras") ?: JSONArray()
            store.save((0 until arr.length()).map { i ->
                val x = arr.getJSONObject(i); val prev = old[x.optString("id")]
                Camera(
                    id = x.optString("id"), name = x.optString("name", "Camera"),
                    profile = runCatching { CameraProfile.valueOf(x.optString("profile")) }.getOrDefault(CameraProfile.ONVIF_AUTO),
                    username = prev?.username ?: "", password = prev?.password ?: "",
                    localHost = x.optString("localHost"), localPort = x.optInt("localPort", 554),
                    remoteHost = x.optString("remoteHost"), remotePort = x.optInt("remotePort", 0),
                    localRtspOverride = prev?.localRtspOverride ?: "", remoteRtspOverride = prev?.remoteRtspOverride ?: "",
                    onvifUrl = x.optString("onvifUrl").ifBlank { null },
                    accessMode = runCatching { AccessMode.valueOf(x.optString("accessMode")) }.getOrDefault(AccessMode.AUTO),
                    streamType = runCatching { StreamType.valueOf(x.optString("streamType")) }.getOrDefault(StreamType.MAIN),
                    channel = x.optInt("channel", 1), eventMonitor = x.optBoolean("eventMonitor", false),
                    locationId = x.optString("locationId", "default"), adaptiveStream = x.optBoolean("adaptiveStream", true),
                    talkEndpoint = prev?.talkEndpoint ?: "", favorite = x.optBoolean("favorite", false), privacyMode = x.optBoolean("privacyMode", false)
                )
            })
        }
        val arr = o.optJSONArray("locations") ?: JSONArray()
        val locs = (0 until arr.length()).map { val x = arr.getJSONObject(it); CameraLocation(x.optString("id", "default"), x.optString("name", "Locație")) }
        // An empty or missing locations array keeps the stored locations as they are.
        if (locs.isNotEmpty()) LocationStore(this).save(locs)
    }
}
