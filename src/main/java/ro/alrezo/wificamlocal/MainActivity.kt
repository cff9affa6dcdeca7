/*
 * Main screen: it lists the stored cameras filtered by location and lets the user add, edit,
 * delete, test, discover and import them. Cameras are loaded from CameraStore into allCameras.
 * refreshVisible copies the ones that match selectedLocationId into visibleCameras, which
 * CameraAdapter holds, so every change to the list reaches the screen through refreshVisible, or
 * through saveAndRefresh, which persists first. onResume reloads cameras and locations and rebinds
 * the filter, so stored changes show up whenever the screen returns. Network work runs in
 * lifecycleScope coroutines and writes results back into the list, the store and the status line.
 */
package ro.alrezo.wificamlocal

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.UUID

import kotlinx.coroutines.launch

/**
 * Configuration actions are gated by RoleGuard.canConfigure on the CloudSession role, both by
 * disabling buttons in applyRoleUi and by checks inside the edit and delete callbacks.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var adapter: CameraAdapter
    private lateinit var status: TextView
    private lateinit var locationSpinner: Spinner
    lateinit var store: CameraStore
    /**
     * Full list of stored cameras. It is reassigned on every onResume, and callbacks read the
     * property rather than a captured list, so they always see the latest load.
     */
    lateinit var allCameras: MutableList<Camera>
    private var locations: List<CameraLocation> = emptyList()
    /**
     * null means every location; otherwise it is compared with Camera.locationId.
     */
    private var selectedLocationId: String? = null
    /**
     * CameraAdapter keeps this exact instance, so it must be cleared and refilled in place, never
     * reassigned.
     */
    private val visibleCameras = mutableListOf<Camera>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = CameraStore(this)
        allCameras = store.load()
        locations = LocationStore(this).load()
        status = findViewById(R.id.txtStatus)
        locationSpinner = findViewById(R.id.spnMainLocation)
        val list = findViewById<RecyclerView>(R.id.listCameras)
        list.layoutManager = LinearLayoutManager(this)
        // Callback order: play, playback, test, ONVIF auto-setup, edit, delete. Edit and delete
        // read the role at tap time, so a role change applies without rebuilding the adapter.
        // Delete removes by id, writes an audit entry, then saves and refreshes.
        adapter = CameraAdapter(
            visibleCameras,
            { openPlayer(it) },
            { openPlayback(it) },
            { c, l -> testCamera(c, l) },
            { c, l -> autoOnvif(c, l) },
            { c -> if (RoleGuard.canConfigure(CloudSession(this).state().role)) showCameraDialog(c) else Toast.makeText(this, "Rol VIEWER: modificările sunt blocate.", Toast.LENGTH_SHORT).show() },
            { c -> if (!RoleGuard.canConfigure(CloudSession(this).state().role)) Toast.makeText(this, "Rol VIEWER: ștergerea este blocată.", Toast.LENGTH_SHORT).show() else { allCameras.removeAll { it.id == c.id }; AuditStore(this).add("CAMERA_DELETE", c.name); saveAndRefresh() } }
        )
        list.adapter = adapter
        // Installing the spinner adapter can make Android fire onItemSelected once, which also
        // calls refreshVisible.
        bindLocationFilter()

        findViewById<View>(R.id.btnSmartAlerts).setOnClickListener { startActivity(Intent(this, SmartAlertsActivity::class.java)) }
        findViewById<View>(R.id.btnAudit).setOnClickListener { startActivity(Intent(this, AuditActivity::class.java)) }
        findViewById<View>(R.id.btnAccount).setOnClickListener { startActivity(Intent(this, CloudAccountActivity::class.java)) }
        findViewById<View>(R.id.btnWatch).setOnClickListener { startActivity(Intent(this, WatchModeActivity::class.java)) }
        findViewById<View>(R.id.btnShare).setOnClickListener { startActivity(Intent(this, ShareActivity::class.java)) }
        findViewById<View>(R.id.btnEvents).setOnClickListener { startActivity(Intent(this, EventsActivity::class.java)) }
        findViewById<View>(R.id.btnHealth).setOnClickListener { startActivity(Intent(this, HealthActivity::class.java)) }
        findViewById<View>(R.id.btnCloud).setOnClickListener { startActivity(Intent(this, CloudAccessActivity::class.java)) }
        findViewById<View>(R.id.btnLocations).setOnClickListener { startActivity(Intent(this, LocationsActivity::class.java)) }
        findViewById<View>(R.id.btnBackup).setOnClickListener { startActivity(Intent(this, BackupActivity::class.java)) }
        findViewById<View>(R.id.btnSecurity).setOnClickListener { startActivity(Intent(this, SecuritySettingsActivity::class.java)) }
        findViewById<View>(R.id.btnImportNvr).setOnClickListener { importNvr() }
        findViewById<View>(R.id.btnExternal).setOnClickListener { startActivity(Intent(this, ExternalAccessActivity::class.java)) }
        findViewById<View>(R.id.btnScan).setOnClickListener { scanOnvif() }
        findViewById<View>(R.id.btnSubnet).setOnClickListener { scanSubnet() }
        findViewById<View>(R.id.btnAdd).setOnClickListener { showCameraDialog(null) }
        findViewById<View>(R.id.btnGrid).setOnClickListener { startActivity(Intent(this, GridActivity::class.java)) }
        // Fills the list and status line once. applyRoleUi is not needed here because onResume
        // always follows onCreate.
        refreshVisible()
    }

    override fun onResume() {
        super.onResume()
        // Reloads from storage so this screen shows whatever is stored now.
        allCameras = store.load()
        locations = LocationStore(this).load()
        // true keeps the previously chosen location if it still exists. selectedLocationId itself
        // only changes when the spinner listener fires.
        bindLocationFilter(true)
        refreshVisible()
        applyRoleUi()
    }

    private fun applyRoleUi() {
        val can = RoleGuard.canConfigure(CloudSession(this).state().role)
        findViewById<View>(R.id.btnAdd).isEnabled = can
        findViewById<View>(R.id.btnImportNvr).isEnabled = can
        findViewById<View>(R.id.btnSubnet).isEnabled = can
        findViewById<View>(R.id.btnScan).isEnabled = can
    }

    /**
     * Spinner position 0 is the all-locations entry, so locations[i] sits at position i + 1.
     * Example: if previousId matches locations[2], setSelection(3) is called.
     */
    private fun bindLocationFilter(keepSelection: Boolean = false) {
        val previousId = selectedLocationId
        val names = listOf("Toate locațiile") + locations.map { it.name }
        locationSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
        if (keepSelection && previousId != null) {
            val idx = locations.indexOfFirst { it.id == previousId }
            if (idx >= 0) locationSpinner.setSelection(idx + 1)
        }
        locationSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0, or a position past the end of locations (getOrNull), both give null,
                // which means no filtering.
                selectedLocationId = if (position == 0) null else locations.getOrNull(position - 1)?.id
                refreshVisible()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Example: with 5 cameras, 2 of them in the selected location, visibleCameras holds 2 and the
     * status reads 2/5.
     */
    fun refreshVisible() {
        visibleCameras.clear()
        visibleCameras.addAll(allCameras.filter { selectedLocationId == null || it.locationId == selectedLocationId })
        // A full notify is used because the whole contents are replaced.
        adapter.notifyDataSetChanged()
        updateStatus()
    }

    private fun saveAndRefresh() {
        store.save(allCameras)
        refreshVisible()
    }

    /**
     * extra replaces the normal text for progress messages; calling with no argument restores the
     * count line. A selected id that is no longer in locations shows a generic location label.
     */
    private fun updateStatus(extra: String? = null) {
        val locationName = if (selectedLocationId == null) "toate locațiile" else locations.firstOrNull { it.id == selectedLocationId }?.name ?: "locație"
        status.text = extra ?: "${visibleCameras.size}/${allCameras.size} camere • $locationName • Smart Alerts + Cloud V2"
    }

    /**
     * The camera reaches the next screen through the shared CameraSession.current field, not
     * through Intent extras.
     */
    private fun openPlayer(c: Camera) { CameraSession.current = c; startActivity(Intent(this, PlayerActivity::class.java)) }
    private fun openPlayback(c: Camera) { CameraSession.current = c; startActivity(Intent(this, PlaybackActivity::class.java)) }

    /**
     * l is the row's status label. The host and port come from the resolved RTSP URL. Uri.port is
     * -1 when the URL has no port, so 554 is used, and a URL without a host falls back to the
     * camera's local host. Any exception is shown as OFFLINE.
     */
    private fun testCamera(c: Camera, l: TextView) {
        l.text = "TEST..."
        lifecycleScope.launch {
            try {
                val r = RtspResolver.resolve(c)
                val u = Uri.parse(r.url)
                val host = u.host ?: c.localHost
                val port = if (u.port > 0) u.port else 554
                val ok = RtspResolver.isReachable(host, port, 1600)
                l.text = if (ok) "ONLINE • ${r.source}" else "OFFLINE"
            } catch (_: Exception) { l.text = "OFFLINE" }
        }
    }

    /**
     * Runs ONVIF setup for one camera and, on success, switches it to ONVIF_AUTO with the
     * discovered stream URI and device endpoint.
     */
    private fun autoOnvif(c: Camera, l: TextView) {
        l.text = "ONVIF..."
        lifecycleScope.launch {
            try {
                // Cached ONVIF state for this id is invalidated before resolving.
                OnvifClient.invalidate(c.id)
                val r = OnvifClient.resolveStream(c, true)
                val result = if (r.ptzEndpoint != null) "ONVIF + PTZ" else "ONVIF OK"
                // The camera is looked up by id because allCameras may have been reloaded or
                // edited while resolveStream was suspended. If the camera was deleted in the
                // meantime, the index is -1 and only the label is updated.
                val index = allCameras.indexOfFirst { it.id == c.id }
                if (index >= 0) {
                    allCameras[index] = allCameras[index].copy(profile = CameraProfile.ONVIF_AUTO, localRtspOverride = r.streamUri, onvifUrl = r.deviceEndpoint)
                    // The adapter's status map is keyed by camera id, so the result text survives
                    // the rebind that refreshVisible causes.
                    adapter.status[c.id] = result
                    store.save(allCameras)
                    refreshVisible()
                }
                l.text = result
            } catch (e: Exception) {
                l.text = "ONVIF FAIL"
                Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The chosen camera is treated as a recorder. Each ONVIF Media profile it reports that is not
     * already stored becomes a new camera copied from it.
     */
    private fun importNvr() {
        if (allCameras.isEmpty()) {
            Toast.makeText(this, "Adaugă mai întâi NVR/DVR-ul.", Toast.LENGTH_LONG).show()
            return
        }
        // which indexes allCameras as it was when the dialog was built.
        AlertDialog.Builder(this).setTitle("Import automat canale ONVIF").setItems(allCameras.map { it.name }.toTypedArray()) { _, which ->
            val nvr = allCameras[which]
            updateStatus("Citesc profilele ONVIF din ${nvr.name}...")
            lifecycleScope.launch {
                try {
                    val profiles = OnvifClient.listProfiles(nvr)
                    // An empty profile list is raised as an error so that the catch restores the
                    // status line and shows a message.
                    if (profiles.isEmpty()) throw IllegalStateException("Recorderul nu a returnat profile Media.")
                    var added = 0
                    profiles.forEachIndexed { idx, p ->
                        val already = allCameras.any { it.localRtspOverride.substringAfter("@", it.localRtspOverride) == p.streamUri.substringAfter("@", p.streamUri) }
                        if (!already) {
                            // The channel is the first run of 1–3 digits in the profile name, for
                            // example 12 from Profile_12. When the name has no digits, idx / 2 + 1
                            // pairs profiles into channels, so idx 3 gives channel 2.
                            val channel = Regex("(\\d{1,3})").find(p.name)?.groupValues?.get(1)?.toIntOrNull() ?: (idx / 2 + 1)
                            // The copy keeps the recorder's host, credentials and location but
                            // gets a new id. A profile name containing "sub", in any case, becomes
                            // the SUB stream. Event monitoring is off for imported cameras.
                            allCameras.add(nvr.copy(id = UUID.randomUUID().toString(), name = "${nvr.name} • ${p.name}", profile = CameraProfile.ONVIF_AUTO, localRtspOverride = p.streamUri, streamType = if (p.name.contains("sub", true)) StreamType.SUB else StreamType.MAIN, channel = channel, eventMonitor = false, adaptiveStream = true))
                            added++
                        }
                    }
                    // Saves even when nothing was added; the toast reports added versus detected
                    // counts.
                    store.save(allCameras)
                    refreshVisible()
                    Toast.makeText(this@MainActivity, "Import: $added profile/canale noi din ${profiles.size} detectate.", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    updateStatus()
                    Toast.makeText(this@MainActivity, "Import NVR: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.setNegativeButton("Renunță", null).show()
    }

    /**
     * Each host found becomes a prefilled new camera in the edit dialog. Nothing is stored until
     * the user saves there. Without a location filter, the location id is "default".
     */
    private fun scanSubnet() {
        updateStatus("Scanare subnet...")
        lifecycleScope.launch {
            val found = SubnetScanner.scan()
            updateStatus()
            if (found.isEmpty()) {
                Toast.makeText(this@MainActivity, "Niciun dispozitiv găsit.", Toast.LENGTH_SHORT).show()
                return@launch
            }
            AlertDialog.Builder(this@MainActivity).setTitle("Dispozitive găsite").setItems(found.map { "${it.ip} • ${it.openPorts.joinToString()}" }.toTypedArray()) { _, which -> showCameraDialog(Camera(id = UUID.randomUUID().toString(), name = "Cameră ${found[which].ip}", localHost = found[which].ip, locationId = selectedLocationId ?: "default")) }.show()
        }
    }

    /**
     * Works like scanSubnet but also fills onvifUrl from the discovered xAddr. Discovery errors
     * restore the status line and show the exception message.
     */
    private fun scanOnvif() {
        updateStatus("Scanare ONVIF...")
        lifecycleScope.launch {
            try {
                val found = OnvifDiscovery.scan(this@MainActivity)
                updateStatus()
                if (found.isEmpty()) {
                    Toast.makeText(this@MainActivity, "Nicio cameră ONVIF. Încearcă SCAN IP.", Toast.LENGTH_LONG).show()
                    return@launch
                }
                AlertDialog.Builder(this@MainActivity).setTitle("ONVIF găsit").setItems(found.map { "${it.ip}\n${it.xAddr}" }.toTypedArray()) { _, which -> showCameraDialog(Camera(id = UUID.randomUUID().toString(), name = "Cameră ${found[which].ip}", localHost = found[which].ip, onvifUrl = found[which].xAddr, locationId = selectedLocationId ?: "default")) }.show()
            } catch (e: Exception) {
                updateStatus()
                Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Locations are reloaded so the spinner lists the current ones. This also replaces the list
     * that the main filter's listener indexes into.
     */
    private fun showCameraDialog(existing: Camera?) {
        locations = LocationStore(this).load()
        val c = existing ?: Camera(id = UUID.randomUUID().toString(), name = "", locationId = selectedLocationId ?: "default")
        // 18 dp converted to pixels; at density 2.0 this gives 36.
        val pad = (18 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, 0, pad, 0) }
        val name = edit("Nume cameră / NVR", c.name)
        val user = edit("Utilizator", c.username)
        val pass = edit("Parolă", c.password, true)
        val localHost = edit("IP local", c.localHost)
        val localPort = edit("Port RTSP", c.localPort.toString())
        val channel = edit("Canal NVR", c.channel.toString())
        val onvifUrl = edit("ONVIF URL", c.onvifUrl.orEmpty())
        val remoteHost = edit("Host remote/DDNS", c.remoteHost)
        val remotePort = edit("Port remote", if (c.remotePort > 0) c.remotePort.toString() else "")
        val localRtsp = edit("RTSP local manual", c.localRtspOverride)
        val remoteRtsp = edit("RTSP remote manual", c.remoteRtspOverride)
        val talkEndpoint = edit("Talk Endpoint / bridge URL (opțional)", c.talkEndpoint)
        // Each spinner lists the enum values in declaration order, so the save handler maps
        // selectedItemPosition back with values()[position].
        val (profileLabel, profile) = spinnerRow(pad, "Profil", CameraProfile.values().map { it.name }, CameraProfile.values().indexOf(c.profile))
        val (modeLabel, mode) = spinnerRow(pad, "Acces", AccessMode.values().map { it.name }, AccessMode.values().indexOf(c.accessMode))
        val (streamLabel, stream) = spinnerRow(pad, "Stream", StreamType.values().map { it.name }, StreamType.values().indexOf(c.streamType))
        // An unknown locationId gives -1, which is clamped to 0, so the first location is
        // preselected and will be saved unless changed.
        val (locLabel, location) = spinnerRow(pad, "Locație", locations.map { it.name }, locations.indexOfFirst { it.id == c.locationId }.coerceAtLeast(0))
        val monitor = CheckBox(this).apply { text = "Monitorizează evenimente ONVIF + Smart Events"; isChecked = c.eventMonitor }
        val adaptive = CheckBox(this).apply { text = "Adaptive Streaming MAIN ↔ SUB"; isChecked = c.adaptiveStream }
        val favorite = CheckBox(this).apply { text = "★ Cameră favorită (Watch Mode o prioritizează)"; isChecked = c.favorite }
        val privacy = CheckBox(this).apply { text = "Privacy Mode (exclude Watch/Share)"; isChecked = c.privacyMode }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        listOf<View>(name, locLabel, location, profileLabel, profile, user, pass, localHost, localPort, channel, onvifUrl, remoteHost, remotePort, modeLabel, mode, streamLabel, stream, adaptive, favorite, privacy, monitor, talkEndpoint, localRtsp, remoteRtsp).forEach { box.addView(it, -1, -2) }
        // The positive button gets a null listener here and a real one in onShowListener, because
        // a builder-set button always dismisses the dialog. This way the dialog stays open when
        // validation fails.
        val dialog = AlertDialog.Builder(this).setTitle(if (existing == null) "Adaugă cameră / NVR" else "Editează dispozitiv").setView(ScrollView(this).apply { addView(box) }).setPositiveButton("Salvează", null).setNegativeButton("Renunță", null).create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Parsing rules: a blank name gets a default; an unparsable local port becomes 554
                // and a remote port 0; the channel is at least 1 and defaults to 1; a blank ONVIF
                // URL becomes null; the password is not trimmed; with no locations the id is
                // "default".
                val updated = c.copy(
                    name = name.text.toString().trim().ifBlank { "Cameră" },
                    profile = CameraProfile.values()[profile.selectedItemPosition],
                    username = user.text.toString().trim(),
                    password = pass.text.toString(),
                    localHost = localHost.text.toString().trim(),
                    localPort = localPort.text.toString().toIntOrNull() ?: 554,
                    remoteHost = remoteHost.text.toString().trim(),
                    remotePort = remotePort.text.toString().toIntOrNull() ?: 0,
                    localRtspOverride = localRtsp.text.toString().trim(),
                    remoteRtspOverride = remoteRtsp.text.toString().trim(),
                    onvifUrl = onvifUrl.text.toString().trim().ifBlank { null },
                    accessMode = AccessMode.values()[mode.selectedItemPosition],
                    streamType = StreamType.values()[stream.selectedItemPosition],
                    channel = channel.text.toString().toIntOrNull()?.coerceAtLeast(1) ?: 1,
                    eventMonitor = monitor.isChecked,
                    locationId = locations.getOrNull(location.selectedItemPosition)?.id ?: "default",
                    adaptiveStream = adaptive.isChecked,
                    talkEndpoint = talkEndpoint.text.toString().trim(),
                    favorite = favorite.isChecked,
                    privacyMode = privacy.isChecked
                )
                // At least one of local host, remote host or manual local RTSP URL is required.
                if (updated.localHost.isBlank() && updated.remoteHost.isBlank() && updated.localRtspOverride.isBlank()) {
                    Toast.makeText(this, "Configurează o adresă.", Toast.LENGTH_SHORT).show(); return@setOnClickListener
                }
                // Upsert by id: an existing entry is replaced in place, otherwise the camera is
                // appended.
                val idx = allCameras.indexOfFirst { it.id == updated.id }
                if (idx >= 0) allCameras[idx] = updated else allCameras.add(updated)
                // Cached ONVIF data is invalidated because the addresses or credentials may have
                // changed.
                OnvifClient.invalidate(updated.id)
                saveAndRefresh(); dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Single-line text field; pw masks the input as a password.
     */
    private fun edit(hint: String, value: String?, pw: Boolean = false) = EditText(this).apply {
        this.hint = hint; setText(value); inputType = if (pw) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
    }

    /**
     * Returns a label and spinner pair for the dialog. A negative selected index is clamped to 0.
     */
    private fun spinnerRow(pad: Int, label: String, values: List<String>, selected: Int): Pair<TextView, Spinner> {
        val l = TextView(this).apply { text = label; setPadding(0, pad / 2, 0, 0) }
        val s = Spinner(this).apply { adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, values); setSelection(selected.coerceAtLeast(0)) }
        return l to s
    }
}
