/*
 * Lists stored events filtered by camera and event type, and starts, stops or clears event
 * monitoring. Cameras are loaded from CameraStore once in onCreate and feed a spinner whose
 * position 0 means all cameras, like the type spinner. Every spinner selection, every resume and
 * the clear button call refresh, which reloads EventStore, applies both filters and rebuilds the
 * list adapter. Start and stop send intents carrying an action constant to EventMonitorService.
 */
package ro.alrezo.wificamlocal

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EventsActivity : AppCompatActivity() {
    private lateinit var store: EventStore
    private lateinit var cameras: List<Camera>
    private lateinit var cameraSpinner: Spinner
    private lateinit var typeSpinner: Spinner
    private lateinit var list: ListView

    /**
     * The result callback is empty, so a denial changes nothing here, and the service start that
     * follows the launch does not wait for the answer.
     */
    private val askNotif = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)
        store = EventStore(this)
        cameras = CameraStore(this).load()
        cameraSpinner = findViewById(R.id.spinnerEventCamera)
        typeSpinner = findViewById(R.id.spinnerEventType)
        list = findViewById(R.id.listEvents)

        // The "all" entry goes first so spinner position n maps to cameras[n - 1], the mapping
        // refresh depends on.
        val camList = listOf("Toate camerele") + cameras.map { it.name }
        cameraSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            camList
        )
        val types = listOf("Toate tipurile") + EventClass.values().map { "${it.symbol} ${it.label}" }
        typeSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            types
        )

        // One listener serves both spinners because a change to either filter needs the same full
        // rebuild.
        val listener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = refresh()
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        cameraSpinner.onItemSelectedListener = listener
        typeSpinner.onItemSelectedListener = listener

        findViewById<Button>(R.id.btnStartEvents).setOnClickListener {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
            // devices skip the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // Start uses startForegroundService, whereas stop below sends ACTION_STOP through
            // plain startService.
            val i = Intent(this, EventMonitorService::class.java)
            i.action = EventMonitorService.ACTION_START
            // The action selects the behaviour inside EventMonitorService.
            startForegroundService(i)
            Toast.makeText(this, "Monitorizare evenimente pornită.", Toast.LENGTH_LONG).show()
        }

        findViewById<Button>(R.id.btnStopEvents).setOnClickListener {
            val i = Intent(this, EventMonitorService::class.java)
            i.action = EventMonitorService.ACTION_STOP
            startService(i)
            Toast.makeText(this, "Monitorizare oprită.", Toast.LENGTH_SHORT).show()
        }

        findViewById<Button>(R.id.btnClearEvents).setOnClickListener {
            // Redraws straight after clearing so the placeholder row appears at once.
            store.clear()
            refresh()
        }
        refresh()
    }

    /**
     * onResume always follows onCreate, so refresh runs again on first display and also picks up
     * events recorded while the screen was hidden.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        // Position 0 in both spinners is the "all" entry, so real items start at index 1
        val selectedCam = if (cameraSpinner.selectedItemPosition <= 0)
            // getOrNull turns an out-of-range position into null, which switches the camera filter
            // off; camera position 2 selects cameras[1].id.
            null else cameras.getOrNull(cameraSpinner.selectedItemPosition - 1)?.id
        val selectedType = if (typeSpinner.selectedItemPosition <= 0)
            null else EventClass.values().getOrNull(typeSpinner.selectedItemPosition - 1)
        // Timestamps go into Date, so they are read as epoch milliseconds and shown in the device
        // locale.
        val df = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
        val items = store.load()
            .filter { selectedCam == null || it.cameraId == selectedCam }
            .filter { selectedType == null || it.category == selectedType }
            .map {
                "${it.category.symbol} ${df.format(Date(it.timestamp))} • ${it.cameraName}\n" +
                    "${it.category.label} • ${it.topic}\n${it.detail}"
            }
        // An empty store and a filter with no match both end here with one placeholder row.
        list.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            if (items.isEmpty()) listOf("Nu există evenimente pentru filtrul selectat.") else items
        )
    }
}
