/*
 * Plays a camera's live stream in an ExoPlayer and adds controls around it: snapshots, screen
 * recording, PTZ nudges and presets, preset patrol, picture-in-picture, mute and push-to-talk.
 * onCreate takes the camera from CameraSession, wires the buttons and launches connect. connect
 * resolves the stream URL, rebuilds the player and attaches a listener that retries, falls back to
 * SUB or upgrades to MAIN by calling connect again. originalCamera stays fixed for PTZ, presets,
 * talk and file names, while activeCamera follows whichever stream variant is playing. Network
 * work runs in lifecycleScope coroutines, and onStop cancels the patrol and upgrade jobs, stops
 * talk and releases the player unless in picture-in-picture; onRestart then connects again.
 */
package ro.alrezo.wificamlocal

import android.Manifest
import android.app.PictureInPictureParams
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Rational
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {
    /**
     * The camera as handed over by CameraSession; adaptive decisions read its adaptiveStream and
     * streamType to know which stream the user configured.
     */
    private lateinit var originalCamera: Camera
    /**
     * Set by connect to the variant last attempted, which may be a SUB or MAIN copy of
     * originalCamera.
     */
    private lateinit var activeCamera: Camera
    private lateinit var playerView: PlayerView
    private lateinit var title: TextView
    private var player: ExoPlayer? = null
    private var recording = false
    /**
     * Consecutive reconnect attempts; reset to 0 whenever playback reaches STATE_READY and capped
     * at 3 in onPlayerError.
     */
    private var retries = 0
    private var audioEnabled = true
    private var patrolJob: Job? = null
    private var adaptiveUpgradeJob: Job? = null
    /**
     * Once set, the 45-second upgrade to MAIN is never scheduled again for this activity, so a
     * MAIN stream that fell back to SUB is tried again only once.
     */
    private var attemptedUpgrade = false
    private var talkEngine: TalkEngine? = null
    /**
     * Marks a talk press waiting on the microphone permission; the permission callback starts talk
     * only if this is still set, and releasing the button clears it.
     */
    private var pendingTalk = false

    /**
     * Registered as a property so the launcher exists before the activity starts, which
     * registerForActivityResult requires.
     */
    private val audioPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && pendingTalk) {
            pendingTalk = false
            startTalk()
        } else {
            pendingTalk = false
        }
    }

    /**
     * Only a granted consent with data starts ScreenRecordService, passing the result code and
     * projection intent as extras; a refusal leaves recording false and the button unchanged.
     */
    private val recordConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK && r.data != null) {
            startForegroundService(Intent(this, ScreenRecordService::class.java).apply {
                action = ScreenRecordService.ACTION_START
                putExtra("result_code", r.resultCode)
                putExtra("data", r.data)
            })
            recording = true; findViewById<Button>(R.id.btnRecord).text = "STOP"
            Toast.makeText(this, "Înregistrarea LIVE a început.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        title = findViewById(R.id.txtTitle); playerView = findViewById(R.id.playerView)
        // Without a current session camera the activity finishes at once and none of the later
        // wiring runs.
        originalCamera = CameraSession.current ?: return finish()
        activeCamera = originalCamera
        talkEngine = TalkEngine(originalCamera, lifecycleScope)

        findViewById<Button>(R.id.btnSnapshot).setOnClickListener { snapshot() }
        findViewById<Button>(R.id.btnRecord).setOnClickListener { toggleRecord() }
        findViewById<Button>(R.id.btnPreset).setOnClickListener { showPresets() }
        findViewById<Button>(R.id.btnPatrol).setOnClickListener { togglePatrol() }
        findViewById<Button>(R.id.btnPip).setOnClickListener { enterPip() }
        findViewById<Button>(R.id.btnAudio).setOnClickListener { toggleAudio() }
        // A touch listener instead of a click gives hold-to-talk: press requests talk, release or
        // cancel stops the engine; returning true consumes both events.
        findViewById<Button>(R.id.btnTalk).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> { (v as Button).text = "TALK..."; requestTalk(); true }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { pendingTalk = false; talkEngine?.stop(); (v as Button).text = "HOLD TALK"; true }
                else -> false
            }
        }
        // Each PTZ button sends a velocity of ±0.55 on one axis (x pans, y tilts, z zooms);
        // bindPtz turns it into a short nudge.
        bindPtz(R.id.ptzUp, 0f, .55f, 0f); bindPtz(R.id.ptzDown, 0f, -.55f, 0f)
        bindPtz(R.id.ptzLeft, -.55f, 0f, 0f); bindPtz(R.id.ptzRight, .55f, 0f, 0f)
        bindPtz(R.id.ptzZoomIn, 0f, 0f, .55f); bindPtz(R.id.ptzZoomOut, 0f, 0f, -.55f)
        findViewById<Button>(R.id.ptzStop).setOnClickListener { lifecycleScope.launch { runCatching { OnvifClient.stop(originalCamera) }.onFailure { Toast.makeText(this@PlayerActivity, it.message, Toast.LENGTH_SHORT).show() } } }
        lifecycleScope.launch { connect(originalCamera, "pornire") }
    }

    private fun requestTalk() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pendingTalk = true
            audioPermission.launch(Manifest.permission.RECORD_AUDIO)
        } else startTalk()
    }

    private fun startTalk() {
        val engine = talkEngine ?: return
        if (!engine.isConfigured()) {
            Toast.makeText(this, "Push-to-Talk necesită Talk Endpoint în cameră sau Relay Server configurat.", Toast.LENGTH_LONG).show()
            return
        }
        // The engine reports problems through this callback as text, shown in a long toast.
        engine.start { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
    }

    private fun toggleAudio() {
        audioEnabled = !audioEnabled
        // player may be null after onStop released it; the flag still flips and connect applies it
        // to the next player.
        player?.volume = if (audioEnabled) 1f else 0f
        findViewById<Button>(R.id.btnAudio).text = if (audioEnabled) "AUDIO ON" else "MUTE"
    }

    private fun enterPip() {
        // The minimums keep the Rational valid when the view is not laid out yet: a 0×0 view
        // yields 16:9.
        val w = playerView.width.coerceAtLeast(16); val h = playerView.height.coerceAtLeast(9)
        enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(w,h)).build())
    }

    override fun onUserLeaveHint() {
        // Enters PiP automatically when the user leaves the app while video plays, unless already
        // in PiP.
        super.onUserLeaveHint(); if (player?.isPlaying == true && !isInPictureInPictureMode) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Hides the playback controls in the small PiP window and restores them at full screen.
        playerView.useController = !isInPictureInPictureMode
    }

    private fun bindPtz(id: Int, x: Float, y: Float, z: Float) = findViewById<Button>(id).setOnClickListener {
        // Each press moves for 420 ms then sends stop; if the move throws, stop is skipped and the
        // error is shown.
        lifecycleScope.launch { try { OnvifClient.continuousMove(originalCamera,x,y,z); delay(420); OnvifClient.stop(originalCamera) } catch (e: Exception) { Toast.makeText(this@PlayerActivity, "PTZ: ${e.message}", Toast.LENGTH_LONG).show() } }
    }

    /**
     * Resolves the stream for c first; on failure it toasts and returns before touching the
     * current player, so the old stream keeps playing.
     */
    private suspend fun connect(c: Camera, reason: String) {
        activeCamera = c
        val resolved = try { RtspResolver.resolve(c) } catch (e: Exception) { Toast.makeText(this, e.message ?: "Nu se poate rezolva fluxul.", Toast.LENGTH_LONG).show(); return }
        val adaptive = if (c.adaptiveStream) " • ADAPTIVE" else ""
        title.text = "${c.name} • ${c.streamType} • ${resolved.source}$adaptive"
        // Releasing the old player and cancelling a pending upgrade keeps only one player and one
        // listener alive.
        player?.release(); adaptiveUpgradeJob?.cancel()
        val exo = ExoPlayer.Builder(this).build(); player = exo; playerView.player = exo
        exo.volume = if (audioEnabled) 1f else 0f
        // Adaptive mode: after SUB has played for a while try MAIN once; on MAIN errors fall back to SUB
        exo.addListener(object: Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    retries = 0
                    // Upgrade applies when the user chose MAIN with adaptive on but SUB is
                    // playing. Example: MAIN errors, falls back to SUB, SUB reaches READY, and 45
                    // s later MAIN is tried once.
                    if (originalCamera.adaptiveStream && originalCamera.streamType == StreamType.MAIN && c.streamType == StreamType.SUB && !attemptedUpgrade) {
                        adaptiveUpgradeJob?.cancel()
                        adaptiveUpgradeJob = lifecycleScope.launch { delay(45_000); attemptedUpgrade = true; connect(originalCamera.copy(streamType = StreamType.MAIN), "upgrade MAIN") }
                    }
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                // An adaptive MAIN failure drops to SUB after 500 ms without using a retry.
                if (originalCamera.adaptiveStream && c.streamType == StreamType.MAIN) {
                    lifecycleScope.launch { title.text = "${c.name} • MAIN instabil → SUB"; delay(500); connect(c.copy(streamType = StreamType.SUB), "fallback SUB") }
                } else if (retries < 3) {
                    retries += 1
                    // Backoff grows linearly: 1.5 s, 3 s and 4.5 s for retries 1 to 3; a fourth
                    // error stops retrying until a READY resets the counter.
                    lifecycleScope.launch { title.text = "${c.name} • reconectare $retries/3 • ${c.streamType}"; delay(1500L * retries); connect(c, "retry") }
                } else title.text = "${c.name} • flux indisponibil"
            }
        })
        // playWhenReady starts playback as soon as prepare has buffered enough.
        exo.setMediaItem(MediaItem.fromUri(resolved.url)); exo.prepare(); exo.playWhenReady = true
    }

    private fun snapshot() {
        // The bitmap matches the view size, with 2×2 as the floor for an unmeasured view.
        val w = playerView.width.coerceAtLeast(2); val h = playerView.height.coerceAtLeast(2); val bmp = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888)
        // PixelCopy from a window needs the rectangle in window coordinates, so the view's window
        // offset is added.
        val loc = IntArray(2); playerView.getLocationInWindow(loc); val rect = Rect(loc[0],loc[1],loc[0]+playerView.width, loc[1]+playerView.height)
        // The callback runs on the main looper so saving and toasts happen on the UI thread; a
        // failure code is shown in the toast.
        PixelCopy.request(window, rect, bmp, { res -> if (res == PixelCopy.SUCCESS) saveSnapshot(bmp) else Toast.makeText(this, "Snapshot nereușit ($res).", Toast.LENGTH_SHORT).show() }, Handler(mainLooper))
    }

    private fun saveSnapshot(bitmap: Bitmap) {
        // Name pattern is camera name, underscore, yyyyMMdd_HHmmss, .jpg; Locale.US keeps the
        // digits ASCII.
        val name = "${originalCamera.name}_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.jpg"
        // On API 29+ the entry goes under Pictures/WifiCam and is marked pending so other apps do
        // not see a partial file; older versions set neither column.
        val cv = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg"); if (Build.VERSION.SDK_INT >= 29) { put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/WifiCam"); put(MediaStore.MediaColumns.IS_PENDING, 1) } }
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return Toast.makeText(this, "Nu pot crea snapshot-ul.", Toast.LENGTH_SHORT).show()
        // JPEG at quality 92, written through the MediaStore URI; use closes the stream.
        contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        // Clearing IS_PENDING publishes the finished image.
        if (Build.VERSION.SDK_INT >= 29) { cv.clear(); cv.put(MediaStore.MediaColumns.IS_PENDING, 0); contentResolver.update(uri,cv,null,null) }
        Toast.makeText(this, "Snapshot salvat în Pictures/WifiCam.", Toast.LENGTH_SHORT).show()
    }

    private fun toggleRecord() {
        // Stop is sent with startService and the state flips immediately, without waiting for the
        // service.
        if (recording) { startService(Intent(this, ScreenRecordService::class.java).apply { action = ScreenRecordService.ACTION_STOP }); recording = false; findViewById<Button>(R.id.btnRecord).text = "REC"; return }
        val mgr = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Screen capture needs user consent first; the result lands in recordConsent.
        recordConsent.launch(mgr.createScreenCaptureIntent())
    }

    private fun showPresets() {
        lifecycleScope.launch {
            try {
                // Presets are fetched fresh on each open; dialog item indexes map directly into
                // this list.
                val presets = OnvifClient.getPresets(originalCamera)
                if (presets.isEmpty()) { Toast.makeText(this@PlayerActivity, "Nu există preseturi PTZ.", Toast.LENGTH_SHORT).show(); return@launch }
                AlertDialog.Builder(this@PlayerActivity).setTitle("Preseturi PTZ").setItems(presets.map { it.name }.toTypedArray()) { _, i -> lifecycleScope.launch { runCatching { OnvifClient.gotoPreset(originalCamera, presets[i].token) }.onFailure { Toast.makeText(this@PlayerActivity, it.message, Toast.LENGTH_LONG).show() } } }.setPositiveButton("Salvează poziția curentă") { _, _ ->
                    val input = EditText(this@PlayerActivity); input.hint = "Nume preset"
                    // A blank name is saved as "Preset".
                    AlertDialog.Builder(this@PlayerActivity).setTitle("Preset nou").setView(input).setPositiveButton("Salvează"){ _,_ -> lifecycleScope.launch { runCatching { OnvifClient.setPreset(originalCamera, input.text.toString().ifBlank{"Preset"}) }.onFailure { Toast.makeText(this@PlayerActivity, it.message, Toast.LENGTH_LONG).show() } } }.setNegativeButton("Renunță", null).show()
                }.setNegativeButton("Închide", null).show()
            } catch (e: Exception) { Toast.makeText(this@PlayerActivity, "Preseturi: ${e.message}", Toast.LENGTH_LONG).show() }
        }
    }

    private fun togglePatrol() {
        // A non-null patrolJob means a patrol is starting or running, so a second press cancels
        // it.
        if (patrolJob != null) { patrolJob?.cancel(); patrolJob = null; findViewById<Button>(R.id.btnPatrol).text = "PATROL"; return }
        patrolJob = lifecycleScope.launch {
            try {
                val presets = OnvifClient.getPresets(originalCamera)
                if (presets.size < 2) { Toast.makeText(this@PlayerActivity, "Sunt necesare cel puțin 2 preseturi.", Toast.LENGTH_LONG).show(); patrolJob = null; return@launch }
                findViewById<Button>(R.id.btnPatrol).text = "STOP PATROL"
                // Visits presets in order, 7 s each, looping until cancelled; the isActive checks
                // and delay let cancellation stop between moves. An error from getPresets or
                // gotoPreset ends the patrol with a toast (a cancellation shows none), and finally
                // restores the label and clears the job either way, unless a newer patrol has
                // taken its place.
                while (isActive) for (p in presets) { if (!isActive) break; OnvifClient.gotoPreset(originalCamera,p.token); delay(7000) }
            } catch (e: Exception) { if (e !is CancellationException) Toast.makeText(this@PlayerActivity, "Patrol: ${e.message}", Toast.LENGTH_LONG).show()
            } finally { if (patrolJob === coroutineContext[Job]) { findViewById<Button>(R.id.btnPatrol).text = "PATROL"; patrolJob = null } }
        }
    }

    /**
     * In PiP the player is kept so video continues in the small window; otherwise it is released.
     */
    override fun onStop() { super.onStop(); talkEngine?.stop(); patrolJob?.cancel(); adaptiveUpgradeJob?.cancel(); if (!isInPictureInPictureMode) { player?.release(); player = null } }
    /**
     * Coming back after onStop released the player reconnects the stream variant last played.
     */
    override fun onRestart() { super.onRestart(); if (player == null) lifecycleScope.launch { connect(activeCamera, "reluare") } }
    /**
     * Releasing again covers the PiP case where onStop kept the player.
     */
    override fun onDestroy() { talkEngine?.stop(); player?.release(); player = null; super.onDestroy() }
}
