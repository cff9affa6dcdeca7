package ro.alrezo.wificamlocal

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Button
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 14 (record) and 16 (export): consent result -> ScreenRecordService -> STOP. */
@RunWith(RobolectricTestRunner::class)
class RecordTest {
    /** Stands for the system media provider: keeps each insert's values and backs it with a temp file. */
    class Media : ContentProvider() {
        val rows = mutableMapOf<Long, ContentValues>()
        override fun onCreate() = true
        override fun insert(uri: Uri, v: ContentValues?): Uri { val id = rows.size + 1L; rows[id] = ContentValues(v); return ContentUris.withAppendedId(uri, id) }
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?): Int { rows[ContentUris.parseId(uri)]?.putAll(v); return 1 }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("rec", ".mp4"), ParcelFileDescriptor.parseMode(mode))
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = rows.remove(ContentUris.parseId(uri))?.let { 1 } ?: 0
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
    }

    private lateinit var media: Media
    private var projectionCallback: IMediaProjectionCallback? = null

    @Before fun setUp() {
        media = Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        CameraSession.current = Camera("r1", "Rec", profile = CameraProfile.MANUAL)
    }

    /** The consent Intent as the system gives it: it carries the projection's binder. */
    private fun consent(): Intent {
        lateinit var binder: Binder
        val impl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
            when (m.name) {
                "asBinder" -> binder
                "start" -> { projectionCallback = args[0] as IMediaProjectionCallback; null }
                "isValid", "canProjectVideo" -> true
                "applyVirtualDisplayFlags" -> args[0]
                "getTaskId" -> -1
                else -> null
            }
        } as IMediaProjection
        binder = object : Binder() { override fun queryLocalInterface(d: String) = impl }
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    private fun recordings() = WifiCamApp.appContext.getSystemService(DisplayManager::class.java).displays.count { it.name == "WifiCamRecord" }

    /** Clicks [button], answers the consent screen with [result] and runs what the screen starts. */
    private fun roundTrip(a: Activity, button: Int, on: String, off: String) {
        val btn = a.findViewById<Button>(button)
        val before = btn.text.toString()
        btn.performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(before, btn.text.toString())
        assertNull(shadowOf(a).nextStartedService)

        btn.performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, consent())
        assertEquals(on, btn.text.toString())
        val start = shadowOf(a).nextStartedService
        assertEquals(ScreenRecordService.ACTION_START, start.action)
        val controller = Robolectric.buildService(ScreenRecordService::class.java, start).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertNotNull(service.lastForegroundNotification)
        assertEquals(1, recordings())
        // A second START while recording changes nothing.
        controller.startCommand(0, 2)
        assertEquals(1, recordings())
        val row = media.rows.values.single()
        assertEquals("Movies/WifiCam", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("WifiCam_\\d{8}_\\d{6}\\.mp4")))

        btn.performClick()
        assertEquals(off, btn.text.toString())
        val stop = shadowOf(a).nextStartedService
        assertEquals(ScreenRecordService.ACTION_STOP, stop.action)
        controller.withIntent(stop).startCommand(0, 3)
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped)
        assertEquals(0, recordings())
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertTrue(AuditStore(a).load().any { it.detail.startsWith("Înregistrare salvată: Movies/WifiCam/WifiCam_") })
    }

    @Test fun playerRecordsLive() {
        roundTrip(Robolectric.buildActivity(PlayerActivity::class.java).setup().get(), R.id.btnRecord, "STOP", "REC")
    }

    @Test fun playbackExportsClip() {
        roundTrip(Robolectric.buildActivity(PlaybackActivity::class.java).setup().get(), R.id.btnExportClip, "STOP EXPORT", "EXPORT REC")
    }

    @Test fun projectionEndStopsRecording() {
        val controller = Robolectric.buildService(ScreenRecordService::class.java, Intent(ScreenRecordService.ACTION_START)
            .putExtra("result_code", Activity.RESULT_OK).putExtra("data", consent())).create().startCommand(0, 1)
        assertEquals(1, recordings())
        projectionCallback!!.onStop()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals(0, recordings())
        assertFalse(media.rows.isEmpty())
    }
}
