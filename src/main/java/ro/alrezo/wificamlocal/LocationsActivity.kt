/*
 * Lets the user list, add, rename and delete camera locations, saving them through LocationStore
 * and showing how many cameras from CameraStore belong to each. onCreate wires the add button,
 * tap-to-edit and long-press-to-delete, then refresh reloads items from the store and rebuilds the
 * adapter. Every change saves the whole items list and then calls refresh, so list positions stay
 * aligned with items. Deleting a location first moves its cameras to the "default" location, then
 * saves the shortened location list.
 */
package ro.alrezo.wificamlocal

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID

class LocationsActivity : AppCompatActivity() {
    private lateinit var store: LocationStore
    private lateinit var list: ListView
    /**
     * Rows in the adapter match this list one-to-one by position, and click handlers index into it
     * by pos; refresh replaces it with a fresh list each time.
     */
    private var items = mutableListOf<CameraLocation>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locations)
        store = LocationStore(this)
        list = findViewById(R.id.listLocations)
        findViewById<Button>(R.id.btnAddLocation).setOnClickListener { edit(null) }
        list.setOnItemClickListener { _, _, pos, _ -> edit(items[pos]) }
        list.setOnItemLongClickListener { _, _, pos, _ ->
            val x = items[pos]
            // The "default" location is where cameras go when their location is deleted, so it
            // cannot itself be deleted; returning true consumes the long press.
            if (x.id == "default") {
                Toast.makeText(this, "Locația implicită nu poate fi ștearsă.", Toast.LENGTH_SHORT).show()
                return@setOnItemLongClickListener true
            }
            AlertDialog.Builder(this)
                .setTitle("Șterge locația?")
                .setMessage(x.name)
                .setPositiveButton("Șterge") { _, _ ->
                    // Cameras of the deleted location move back to the default location
                    val cams = CameraStore(this).load().map { if (it.locationId == x.id) it.copy(locationId="default") else it }
                    CameraStore(this).save(cams)
                    // Removes by the position captured at long-press time, then saves the whole
                    // list and reloads it from the store.
                    items.removeAt(pos)
                    store.save(items)
                    refresh()
                }
                .setNegativeButton("Renunță", null)
                .show()
            true
        }
        refresh()
    }

    private fun refresh() {
        items = store.load().toMutableList()
        val cams = CameraStore(this).load()
        // Each row shows the name, then on a second line the count of cameras whose locationId
        // matches, plus the note after a bullet when it is not blank, e.g. "Hall\n2 camere • front
        // door".
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map { loc ->
            val n = cams.count { it.locationId == loc.id }
            "${loc.name}\n$n camere" + if (loc.note.isNotBlank()) " • ${loc.note}" else ""
        })
    }

    /**
     * A null existing means create; otherwise copy keeps the existing id, so the save step
     * replaces that entry.
     */
    private fun edit(existing: CameraLocation?) {
        val name = EditText(this).apply { hint = "Nume locație"; setText(existing?.name ?: "") }
        val note = EditText(this).apply { hint = "Notă (opțional)"; setText(existing?.note ?: "") }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 18 dp of side padding to pixels, e.g. 18 × 2.0 density = 36 px.
            setPadding((18 * resources.displayMetrics.density).toInt(), 0, (18 * resources.displayMetrics.density).toInt(), 0)
            addView(name); addView(note)
        }
        AlertDialog.Builder(this)
            .setTitle(if (existing == null) "Locație nouă" else "Editează locația")
            .setView(box)
            .setPositiveButton("Salvează") { _, _ ->
                val n = name.text.toString().trim()
                // A blank name closes the dialog without saving anything.
                if (n.isBlank()) return@setPositiveButton
                val item = existing?.copy(name=n,note=note.text.toString().trim()) ?: CameraLocation(UUID.randomUUID().toString(), n, note.text.toString().trim())
                // Updates by id: an edited location replaces its entry, and a new one with a
                // random UUID is appended.
                val idx = items.indexOfFirst { it.id == item.id }
                if (idx >= 0) items[idx] = item else items.add(item)
                store.save(items); refresh()
            }
            .setNegativeButton("Renunță", null)
            .show()
    }
}
