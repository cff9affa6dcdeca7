/*
 * Rotates through saved cameras, playing one stream at a time and advancing on a timer. onCreate
 * builds the camera list and controls, and the arrows, spinner and pause button all end in show
 * and restartRotation. show updates the labels at once, then resolves the stream in a coroutine
 * and swaps in a new ExoPlayer. restartRotation replaces the timer coroutine, so every manual
 * action restarts the countdown. index, player, showJob and rotateJob are changed from UI
 * callbacks and lifecycleScope coroutines, which both run on the main thread.
 */
package ro.alrezo.wificamlocal

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class WatchModeActivity : AppCompatActivity() {
    private lateinit var view: PlayerView
    private lateinit var name: TextView
    private lateinit var info: TextView
    private lateinit var cameras: List<Camera>
    private var player: ExoPlayer? = null
    /**
     * Position in cameras; move and the rotation loop both wrap it into range.
     */
    private var index = 0
    private var rotateJob: Job? = null
    private var showJob: Job? = null
    private var paused = false
    private var intervalSec = 15

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_mode)
        view = findViewById(R.id.watchPlayer)
        name = findViewById(R.id.txtWatchName)
        info = findViewById(R.id.txtWatchInfo)

        // Favourites are preferred; otherwise all non-private cameras rotate.
        val all = CameraStore(this).load().filter { !it.privacyMode }
        // ifEmpty returns all when no camera is a favourite, so the list is empty only if every
        // camera is private.
        cameras = all.filter { it.favorite }.ifEmpty { all }

        findViewById<Spinner>(R.id.spnWatchInterval).apply {
            adapter = ArrayAdapter(this@WatchModeActivity, android.R.layout.simple_spinner_dropdown_item, listOf("10 sec", "15 sec", "30 sec", "60 sec"))
            setSelection(1)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The position maps into the same order as the labels, so the default
                    // selection 1 gives 15, matching intervalSec's initial value.
                    intervalSec = listOf(10, 15, 30, 60)[position]
                    restartRotation()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        findViewById<Button>(R.id.btnWatchPrev).setOnClickListener { move(-1) }
        findViewById<Button>(R.id.btnWatchNext).setOnClickListener { move(1) }
        findViewById<Button>(R.id.btnWatchPause).setOnClickListener {
            paused = !paused
            (it as Button).text = if (paused) "PLAY" else "PAUSE"
            restartRotation()
        }

        if (cameras.isEmpty()) {
            name.text = "Watch Mode"
            info.text = "Nu există camere disponibile. Camerele Privacy sunt excluse."
        } else {
            show(index)
            restartRotation()
        }
    }

    private fun move(delta: Int) {
        if (cameras.isEmpty()) return
        // Adding size keeps the result non-negative, because Kotlin's % keeps the sign: index 0,
        // delta -1, size 3 gives (0-1+3)%3 = 2.
        index = (index + delta + cameras.size) % cameras.size
        show(index)
        restartRotation()
    }

    private fun show(i: Int) {
        val camera = cameras[i]
        name.text = (if (camera.favorite) "★ " else "") + camera.name
        info.text = "${i + 1}/${cameras.size} • ${camera.locationId} • ${camera.streamType}"
        // Only the latest camera's lookup may replace the player: a slower one for the camera
        // before it is cancelled.
        showJob?.cancel()
        showJob = lifecycleScope.launch {
            try {
                val resolved = RtspResolver.resolve(camera)
                // Throws CancellationException if this lookup was superseded while resolving, so a
                // stale result never reaches the player.
                ensureActive()
                // The old player is released before a new one is attached, so only one is alive at
                // a time.
                player?.release()
                player = ExoPlayer.Builder(this@WatchModeActivity).build().also {
                    view.player = it
                    it.setMediaItem(MediaItem.fromUri(resolved.url))
                    it.prepare()
                    it.playWhenReady = true
                }
                // Replaces the location shown earlier with the source the resolver reported.
                info.text = "${i + 1}/${cameras.size} • ${resolved.source} • ${camera.streamType}"
            } catch (e: Exception) {
                // Cancellation is expected when a newer camera is shown, so only real failures are
                // reported as OFFLINE.
                if (e !is CancellationException) info.text = "${camera.name} • OFFLINE • ${e.message}"
            }
        }
    }

    private fun restartRotation() {
        rotateJob?.cancel()
        // The previous timer is already cancelled, so pausing, or having fewer than two cameras,
        // simply leaves no rotation running.
        if (paused || cameras.size < 2) return
        rotateJob = lifecycleScope.launch {
            while (true) {
                // The wait comes first, so each camera stays for a full interval, and intervalSec
                // is read again on every pass.
                delay(intervalSec * 1000L)
                index = (index + 1) % cameras.size
                show(index)
            }
        }
    }

    /**
     * Releases the player that the last completed show created.
     */
    override fun onDestroy() {
        rotateJob?.cancel()
        player?.release()
        super.onDestroy()
    }
}
