/*
 * Shows a list of cameras as rows, each with its name, connection summary and status, and passes
 * each row's button taps to callbacks supplied by the caller. The list is fixed at construction.
 * Status text lives in the adapter's map keyed by camera id and is read on every bind, so a caller
 * that updates the map must have the row rebound to see it.
 */
package ro.alrezo.wificamlocal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * The test and ONVIF callbacks also receive the row's status TextView, so they can write a result
 * into it directly.
 */
class CameraAdapter(
    private val items: List<Camera>,
    private val onLive: (Camera) -> Unit,
    private val onPlayback: (Camera) -> Unit,
    private val onTest: (Camera, TextView) -> Unit,
    private val onOnvif: (Camera, TextView) -> Unit,
    private val onEdit: (Camera) -> Unit,
    private val onDelete: (Camera) -> Unit
) : RecyclerView.Adapter<CameraAdapter.VH>() {
    /** Last ONVIF result per camera id, so a rebind after saving keeps showing it. */
    val status = mutableMapOf<String, String>()

    /**
     * Looks up each row view once when the holder is created, so binds only set text and
     * listeners.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.txtName)
        val address: TextView = v.findViewById(R.id.txtAddress)
        val online: TextView = v.findViewById(R.id.txtOnline)
        val live: Button = v.findViewById(R.id.btnLive)
        val playback: Button = v.findViewById(R.id.btnPlayback)
        val onvif: Button = v.findViewById(R.id.btnOnvif)
        val test: Button = v.findViewById(R.id.btnTest)
        val edit: Button = v.findViewById(R.id.btnEdit)
        val delete: Button = v.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_camera, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(h: VH, pos: Int) {
        val c = items[pos]
        // Example: a favorite camera named Gate in privacy mode shows as "★ Gate • PRIVACY".
        h.name.text = (if (c.favorite) "★ " else "") + c.name + if (c.privacyMode) " • PRIVACY" else ""
        // Remote port falls back to the local port when not set
        val rp = if (c.remotePort > 0) c.remotePort else c.localPort
        // The remote part shows "-" when remoteHost is blank, whatever the port is set to.
        h.address.text = "${c.profile} • CH ${c.channel} • ${c.streamType} • ${c.accessMode} • EVENTS ${if (c.eventMonitor) "ON" else "OFF"}\nLocal ${c.localHost}:${c.localPort} • Remote ${if (c.remoteHost.isBlank()) "-" else c.remoteHost + ":" + rp}"
        // Status resets on every bind to this camera's kept ONVIF result, because a recycled row may
        // still show the previous camera's result.
        h.online.text = status[c.id] ?: "NEVERIFICAT"
        // Listeners are set again on each bind, so a recycled row acts on the camera it now shows.
        h.live.setOnClickListener { onLive(c) }
        h.playback.setOnClickListener { onPlayback(c) }
        h.onvif.setOnClickListener { onOnvif(c, h.online) }
        h.test.setOnClickListener { onTest(c, h.online) }
        h.edit.setOnClickListener { onEdit(c) }
        h.delete.setOnClickListener { onDelete(c) }
    }

    override fun getItemCount() = items.size
}
