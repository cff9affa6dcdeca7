/*
 * Shows the saved cameras as a live n×n grid of tiles without playback controls, switchable
 * between 2×2, 3×3 and 4×4 by three buttons and starting at 2×2. render first frees the previous
 * layout through releaseTiles. It then builds one frame per cell, and for each cell that has a
 * camera it launches a coroutine that resolves the stream address and attaches a new ExoPlayer.
 * The players and lookups lists are shared by render, releaseTiles and onStop. onRestart rebuilds
 * the layout because onStop has already released every player.
 */
package ro.alrezo.wificamlocal

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class GridActivity : AppCompatActivity() {
    private lateinit var cameras: List<Camera>
    private lateinit var grid: GridLayout
    /**
     * Filled by the tile coroutines once a stream resolves; only releaseTiles releases and empties
     * it.
     */
    private val players = mutableListOf<ExoPlayer>()
    /**
     * Holds one Job per camera tile of the current layout, so a layout switch or onStop can cancel
     * lookups that are still running.
     */
    private val lookups = mutableListOf<Job>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_grid)
        // Loaded once; list order decides tile order, and cameras past n×n get no tile, so 5
        // cameras in 2×2 show only the first 4.
        cameras = CameraStore(this).load()
        grid = findViewById(R.id.grid)
        findViewById<View>(R.id.btn2x2).setOnClickListener { render(2) }
        findViewById<View>(R.id.btn3x3).setOnClickListener { render(3) }
        findViewById<View>(R.id.btn4x4).setOnClickListener { render(4) }
        render(2)
    }

    private fun render(n: Int) {
        // Old players are released and pending lookups cancelled before their views are removed,
        // so switching layout does not keep the previous layout's decoders running.
        releaseTiles()
        grid.removeAllViews()
        grid.columnCount = n
        grid.rowCount = n
        findViewById<TextView>(R.id.txtGridTitle).text = "GRID LIVE ${n}×${n} • AUTO"
        val total = n * n
        // Cells are filled row by row: with n = 3, index 5 goes to row 5 / 3 = 1 and column 5 % 3
        // = 2.
        for (index in 0 until total) {
            val frame = FrameLayout(this).apply {
                setBackgroundColor(Color.BLACK)
                val params = GridLayout.LayoutParams(
                    GridLayout.spec(index / n, 1f),
                    GridLayout.spec(index % n, 1f)
                )
                // A zero size with weight 1f on both specs makes GridLayout share the space
                // equally among cells.
                params.width = 0
                params.height = 0
                params.setMargins(2, 2, 2, 2)
                layoutParams = params
            }

            // Cells past the end of the camera list stay as empty black frames.
            if (index < cameras.size) {
                val c = cameras[index]
                val pv = PlayerView(this).apply {
                    useController = false
                    layoutParams = FrameLayout.LayoutParams(-1, -1)
                }
                val label = TextView(this).apply {
                    text = c.name
                    setTextColor(Color.WHITE)
                    // A semi-transparent black strip keeps the white name readable over the video.
                    setBackgroundColor(0x66000000)
                    setPadding(8, 4, 8, 4)
                }
                frame.addView(pv)
                frame.addView(label)
                lookups += lifecycleScope.launch {
                    try {
                        // Adaptive cameras are shown with their sub-stream in the grid
                        val adaptive = if (c.adaptiveStream) c.copy(streamType = StreamType.SUB) else c
                        val resolved = RtspResolver.resolve(adaptive)
                        // A lookup cancelled by a layout switch or onStop stops here, as a slow
                        // ONVIF lookup may still return.
                        ensureActive()
                        // The label gains the source reported by the resolver once the address is
                        // known.
                        label.text = "${c.name} • ${resolved.source}"
                        ExoPlayer.Builder(this@GridActivity).build().also { exo ->
                            players.add(exo)
                            pv.player = exo
                            exo.setMediaItem(MediaItem.fromUri(resolved.url))
                            exo.prepare()
                            exo.playWhenReady = true
                        }
                    } catch (e: Exception) {
                        // A failure in resolving or setting up the player leaves the tile without
                        // video and marks it OFFLINE.
                        label.text = "${c.name} • OFFLINE"
                    }
                }
            }
            grid.addView(frame)
        }
    }

    override fun onStop() {
        super.onStop()
        releaseTiles()
    }

    /**
     * Lists are emptied after use, so a second call does nothing.
     */
    private fun releaseTiles() {
        players.forEach { it.release() }
        players.clear()
        lookups.forEach { it.cancel() }
        lookups.clear()
    }

    /** Coming back after onStop builds the same layout's players again. */
    override fun onRestart() {
        super.onRestart()
        // columnCount still holds the n of the last render, so the same layout comes back.
        render(grid.columnCount)
    }
}
