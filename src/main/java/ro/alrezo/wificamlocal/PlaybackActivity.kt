/*
 * Plays back one camera's recordings over a chosen time window. A date, a start minute taken from
 * the seek bar, and a duration from the spinner combine in interval() into a start and end time in
 * milliseconds. Every control change calls refreshTimelineText(), which shows that window and the
 * number of stored events inside it. play() turns the window into a URL through PlaybackResolver
 * and rebuilds the player. The export button uses a screen-capture consent result to start or stop
 * ScreenRecordService, and the exporting flag tracks which of the two it will do next.
 */
package ro.alrezo.wificamlocal

import android.app.DatePickerDialog
import android.app.PictureInPictureParams
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.util.Rational
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class PlaybackActivity : AppCompatActivity() {
    private lateinit var camera: Camera
    private lateinit var view: PlayerView
    private lateinit var seek: SeekBar
    private lateinit var durationSpinner: Spinner
    private lateinit var eventText: TextView
    private lateinit var timeText: TextView
    private var player: ExoPlayer? = null
    /**
     * Only the date fields of this calendar are used. interval() works on a clone and replaces the
     * hour, minute, second and millisecond.
     */
    private val day = Calendar.getInstance()
    private var durationMinutes = 30
    /**
     * Set only after consent succeeds. If the user cancels the consent dialog, the button stays in
     * its start state.
     */
    private var exporting = false

    /**
     * The result code and consent Intent are passed to the service as extras. Nothing changes
     * unless the result is OK and carries data.
     */
    private val exportConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == RESULT_OK && data != null) {
            val i = Intent(this, ScreenRecordService::class.java).apply { action = ScreenRecordService.ACTION_START; putExtra("result_code", result.resultCode); putExtra("data", data) }
            startForegroundService(i); exporting = true; findViewById<Button>(R.id.btnExportClip).text = "STOP EXPORT"; Toast.makeText(this, "Export-record pornit. Oprește când ai capturat secvența dorită.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_playback)
        // Closes the screen when no camera session exists. The return stops the lateinit fields
        // from being used before they are set.
        camera = CameraSession.current ?: run { finish(); return }
        val marker = findViewById<TimelineEventView>(R.id.timelineEventView)
        // Draws markers for this camera's event timestamps only. The markers are loaded once here
        // and are not refreshed later.
        marker.setEvents(EventStore(this).load().filter { it.cameraId == camera.id }.map { it.timestamp })
        view = findViewById(R.id.playbackView); seek = findViewById(R.id.timelineSeek); durationSpinner = findViewById(R.id.spnDuration); eventText = findViewById(R.id.txtTimelineEvents); timeText = findViewById(R.id.txtTimelineTime)
        findViewById<TextView>(R.id.txtPlaybackTitle).text = "Playback Timeline • ${camera.name} • CH ${camera.channel}"
        durationSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("5 min","10 min","30 min","60 min","120 min"))
        // The index of the minutes list must match the order of the labels. Selection 2 gives 30,
        // which matches the initial durationMinutes.
        durationSpinner.setSelection(2); durationSpinner.onItemSelectedListener = object:AdapterView.OnItemSelectedListener{override fun onItemSelected(parent:AdapterView<*>?,v:View?,pos:Int,id:Long){durationMinutes=listOf(5,10,30,60,120)[pos];refreshTimelineText()};override fun onNothingSelected(parent:AdapterView<*>?){}}
        // Seek bar progress is the start time as minutes since midnight
        val now = Calendar.getInstance(); day.timeInMillis = now.timeInMillis; seek.progress = now.get(Calendar.HOUR_OF_DAY)*60 + now.get(Calendar.MINUTE)
        seek.setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener{override fun onProgressChanged(s:SeekBar?,progress:Int,fromUser:Boolean){refreshTimelineText()};override fun onStartTrackingTouch(s:SeekBar?){};override fun onStopTrackingTouch(s:SeekBar?){}})
        findViewById<Button>(R.id.btnPlaybackDate).setOnClickListener { pickDate() }
        // Sets the window to the last hour, clamped at midnight. For example, at 00:30 the value
        // 30-60 gives -30, which becomes 0, so the window is 00:00–01:00 today.
        findViewById<Button>(R.id.btnLastHour).setOnClickListener { val n=Calendar.getInstance(); day.timeInMillis=n.timeInMillis; durationMinutes=60; durationSpinner.setSelection(3); seek.progress=(n.get(Calendar.HOUR_OF_DAY)*60+n.get(Calendar.MINUTE)-60).coerceAtLeast(0); refreshTimelineText(); play() }
        findViewById<Button>(R.id.btnPlaybackPlay).setOnClickListener { play() }
        findViewById<Button>(R.id.btnPlaybackPip).setOnClickListener { enterPip() }
        findViewById<Button>(R.id.btnExportClip).setOnClickListener { toggleExport() }
        refreshTimelineText()
    }
    /**
     * The end is found with Calendar.add, so it can pass midnight. For example, progress 1410
     * (23:30) plus 120 minutes ends at 01:30 the next day.
     */
    private fun interval(): Pair<Long,Long> { val start=day.clone() as Calendar; start.set(Calendar.HOUR_OF_DAY, seek.progress/60); start.set(Calendar.MINUTE, seek.progress%60); start.set(Calendar.SECOND,0); start.set(Calendar.MILLISECOND,0); val end=(start.clone() as Calendar).apply{add(Calendar.MINUTE,durationMinutes)}; return Pair(start.timeInMillis,end.timeInMillis) }
    /**
     * Reloads the event store on every refresh and counts timestamps within the range, including
     * both ends.
     */
    private fun refreshTimelineText(){ val (s,e)=interval(); val f=SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()); timeText.text="${f.format(Date(s))} → ${f.format(Date(e))}"; eventText.text="Evenimente ONVIF în interval: ${EventStore(this).load().count{it.cameraId==camera.id && it.timestamp in s..e}}"; findViewById<Button>(R.id.btnPlaybackDate).text=SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(day.time) }
    /**
     * DatePickerDialog gives a zero-based month, the same as Calendar.set, so the value is stored
     * without change.
     */
    private fun pickDate(){ DatePickerDialog(this,{_,y,m,d->day.set(y,m,d);refreshTimelineText()},day.get(Calendar.YEAR),day.get(Calendar.MONTH),day.get(Calendar.DAY_OF_MONTH)).show() }
    /**
     * The window is taken before the coroutine starts. The old player is released only after the
     * URL has been built, so a build failure keeps the current playback and shows a toast.
     */
    private fun play(){ val (s,e)=interval(); lifecycleScope.launch{ try { val url=PlaybackResolver.build(camera,s,e); player?.release(); player=ExoPlayer.Builder(this@PlaybackActivity).build(); view.player=player; player?.setMediaItem(MediaItem.fromUri(url)); player?.prepare(); player?.playWhenReady=true } catch(ex:Exception){ Toast.makeText(this@PlaybackActivity, ex.message ?: "Playback indisponibil", Toast.LENGTH_LONG).show() } } }
    private fun enterPip(){ val params=PictureInPictureParams.Builder().setAspectRatio(Rational(16,9)).build(); enterPictureInPictureMode(params) }
    /**
     * Stopping uses startService with the stop action and resets the button. Starting first asks
     * for consent through exportConsent.
     */
    private fun toggleExport(){ if(exporting){ startService(Intent(this, ScreenRecordService::class.java).apply{action=ScreenRecordService.ACTION_STOP}); exporting=false; findViewById<Button>(R.id.btnExportClip).text="EXPORT REC" } else { val mgr=getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager; exportConsent.launch(mgr.createScreenCaptureIntent()) } }
    /**
     * Switches to picture-in-picture on its own only while video is playing.
     */
    override fun onUserLeaveHint() { super.onUserLeaveHint(); if(player?.isPlaying == true && !isInPictureInPictureMode) enterPip() }
    /**
     * Keeps the player alive in picture-in-picture so playback goes on in the small window.
     * Otherwise the player is released.
     */
    override fun onStop() { super.onStop(); if(!isInPictureInPictureMode){ player?.release(); player=null } }
    override fun onDestroy(){ player?.release(); player=null; super.onDestroy() }
}
