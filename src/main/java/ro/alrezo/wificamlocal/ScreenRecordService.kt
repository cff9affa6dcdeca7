/*
 * Foreground service that records the screen into an MP4 after the user's screen-capture consent.
 * START (extras result_code and data, the consent result) gets the MediaProjection, mirrors the
 * screen into a VirtualDisplay whose surface feeds a MediaRecorder (H.264 in MP4) and writes
 * WifiCam_yyyyMMdd_HHmmss.mp4 under Movies/WifiCam: through MediaStore on API 29+, in the app's
 * own Movies/WifiCam folder before. A second START while recording does nothing. STOP, or the
 * projection ending, stops and releases everything, keeps the file and stops the service.
 */
package ro.alrezo.wificamlocal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScreenRecordService : Service() {
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var recorder: MediaRecorder? = null
    private var pfd: ParcelFileDescriptor? = null
    private var uri: Uri? = null
    private var fileName = ""

    // The system ends the projection, e.g. from the status bar; the recording ends with it.
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() { finishRecording(); stopSelf() }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CH, "Înregistrare ecran", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) { finishRecording(); stopSelf(); return START_NOT_STICKY }
        if (intent?.action != ACTION_START || recorder != null) return START_NOT_STICKY
        val n = NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_camera)
            .setContentTitle("WiFi Cam PRO V2.0")
            .setContentText("Înregistrare ecran în curs")
            .setOngoing(true).build()
        // The projection may only be taken once the service is in the foreground with this type.
        if (Build.VERSION.SDK_INT >= 29) startForeground(STATUS, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        else startForeground(STATUS, n)
        @Suppress("DEPRECATION")
        val data = intent.getParcelableExtra<Intent>("data")
        try {
            val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val p = data?.let { mgr.getMediaProjection(intent.getIntExtra("result_code", 0), it) }
                ?: throw IllegalStateException("Fără acord de captură")
            projection = p
            p.registerCallback(projectionCallback, Handler(Looper.getMainLooper()))
            start(p)
            AuditStore(this).add("SCREEN_RECORD", "Înregistrare pornită: $fileName")
        } catch (e: Exception) {
            AuditStore(this).add("SCREEN_RECORD", "Înregistrare eșuată: ${e.message ?: e.javaClass.simpleName}")
            finishRecording(); stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun start(p: MediaProjection) {
        val dm = resources.displayMetrics
        // The encoder needs even dimensions.
        val w = dm.widthPixels / 2 * 2; val h = dm.heightPixels / 2 * 2
        fileName = "WifiCam_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.mp4"
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else MediaRecorder()
        recorder = r
        r.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        r.setVideoSize(w, h)
        r.setVideoFrameRate(30)
        r.setVideoEncodingBitRate(6_000_000)
        if (Build.VERSION.SDK_INT >= 29) {
            // Marked pending until the recording ends, so other apps do not see a partial file.
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName); put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/WifiCam"); put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val u = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
                ?: throw IllegalStateException("Nu pot crea fișierul video")
            uri = u
            val fd = contentResolver.openFileDescriptor(u, "w") ?: throw IllegalStateException("Nu pot scrie fișierul video")
            pfd = fd
            r.setOutputFile(fd.fileDescriptor)
        } else {
            val dir = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "WifiCam").apply { mkdirs() }
            r.setOutputFile(File(dir, fileName).absolutePath)
        }
        r.prepare()
        display = p.createVirtualDisplay("WifiCamRecord", w, h, dm.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, null)
        r.start()
    }

    /**
     * Safe to call more than once: each resource is taken out of its field before it is released.
     */
    private fun finishRecording() {
        val r = recorder; recorder = null
        val started = r != null && display != null
        // stop() throws when nothing was recorded; the file is kept either way.
        r?.let { runCatching { if (started) it.stop() }; it.release() }
        display?.release(); display = null
        projection?.let { projection = null; it.unregisterCallback(projectionCallback); it.stop() }
        pfd?.let { pfd = null; runCatching { it.close() } }
        // A finished recording is published; the entry of one that never started is removed.
        uri?.let { u ->
            uri = null
            runCatching {
                if (started) contentResolver.update(u, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                else contentResolver.delete(u, null, null)
            }
        }
        if (started) AuditStore(this).add("SCREEN_RECORD", "Înregistrare salvată: Movies/WifiCam/$fileName")
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    companion object {
        private const val CH = "screen_record"; private const val STATUS = 1601
        const val ACTION_START = "ro.alrezo.wificamlocal.START_RECORD"; const val ACTION_STOP = "ro.alrezo.wificamlocal.STOP_RECORD"
    }

    override fun onDestroy() { finishRecording(); super.onDestroy() }
}
