package ro.alrezo.wificamlocal

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.MotionEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** Jobs 12 (RELAY fallback), 15, 28 and 29 against stubs/relay_server.py. */
@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val host = "127.0.0.1"
    private val port = freePort(host)
    private val streamPort = freePort(host)
    private val base = "http://$host:$port"
    private fun relay() = Stub("relay_server.py", host, port, "--host", host, "--port", "$port", "--stream-port", "$streamPort", "--token", "t0k")

    @Test fun cloudAccessSavesRelayAndTestsHealth() {
        val b = relay().use {
            val a = Robolectric.buildActivity(CloudAccessActivity::class.java).setup().get()
            a.findViewById<CheckBox>(R.id.chkRelayEnabled).isChecked = true
            a.findViewById<EditText>(R.id.edtRelayUrl).setText("$base/")
            a.findViewById<EditText>(R.id.edtRelayToken).setText("t0k")
            a.findViewById<Button>(R.id.btnRelaySave).performClick()
            assertEquals("Relay: configurația a fost salvată.", a.findViewById<TextView>(R.id.txtRelayStatus).text.toString())
            // Reopened, the screen shows what was saved and its TEST reaches the relay's health.
            val b = Robolectric.buildActivity(CloudAccessActivity::class.java).setup().get()
            assertTrue(b.findViewById<CheckBox>(R.id.chkRelayEnabled).isChecked)
            assertEquals(base, b.findViewById<EditText>(R.id.edtRelayUrl).text.toString())
            assertEquals("t0k", b.findViewById<EditText>(R.id.edtRelayToken).text.toString())
            assertEquals("Relay ONLINE • ok • relay-stub 1.0", test(b))
            b.findViewById<EditText>(R.id.edtRelayToken).setText("wrong")
            assertEquals("Relay indisponibil • HTTP 401: token invalid", test(b))
            b.findViewById<CheckBox>(R.id.chkRelayEnabled).isChecked = false
            assertEquals("Relay indisponibil • Relay dezactivat.", test(b))
            b.findViewById<CheckBox>(R.id.chkRelayEnabled).isChecked = true
            b.findViewById<EditText>(R.id.edtRelayToken).setText("t0k")
            b
        }
        val down = test(b)
        assertTrue(down, down.startsWith("Relay indisponibil • Connection refused"))
    }

    private fun test(a: CloudAccessActivity): String {
        val status = a.findViewById<TextView>(R.id.txtRelayStatus)
        a.findViewById<Button>(R.id.btnRelayTest).performClick()
        waitUntil { !status.text.startsWith("Relay: test") }
        return status.text.toString()
    }

    @Test fun shareActivityCreatesExpiringLinks() {
        val none = Robolectric.buildActivity(ShareActivity::class.java).setup().get()
        none.findViewById<Button>(R.id.btnCreateShare).performClick()
        assertEquals("Nu există camere disponibile.", none.findViewById<TextView>(R.id.txtShareResult).text.toString())

        CameraStore(WifiCamApp.appContext).save(listOf(Camera("cam1", "Poarta", localHost = "127.0.0.1")))
        RelayClient.save(WifiCamApp.appContext, true, base, "t0k")
        relay().use {
            val a = Robolectric.buildActivity(ShareActivity::class.java).setup().get()
            val result = a.findViewById<TextView>(R.id.txtShareResult)
            for ((pos, minutes) in listOf(0 to 15, 3 to 1440)) {
                a.findViewById<Spinner>(R.id.spnShareTtl).setSelection(pos)
                val before = System.currentTimeMillis()
                a.findViewById<Button>(R.id.btnCreateShare).performClick()
                assertTrue(waitUntil { result.text.startsWith("Link:") })
                val url = result.text.lines()[1]
                // The link the screen shows is served by the relay, with the expiry the screen shows.
                val served = (URL(url).openConnection() as HttpURLConnection).inputStream.bufferedReader().use { JSONObject(it.readText()) }
                assertEquals("cam1", served.getString("cameraId"))
                val expires = served.getLong("expiresAt")
                assertTrue(expires - before in minutes * 60_000L..minutes * 60_000L + 5_000)
                assertTrue(result.text.endsWith("Expiră: ${DateFormat.getDateTimeInstance().format(Date(expires))}"))
                a.findViewById<Button>(R.id.btnShareLink).performClick()
                val chooser = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                assertEquals(url, chooser.getStringExtra(Intent.EXTRA_TEXT))
            }
            RelayClient.save(WifiCamApp.appContext, true, base, "wrong")
            a.findViewById<Button>(R.id.btnCreateShare).performClick()
            assertTrue(waitUntil { result.text == "Partajare nereușită: HTTP 401: token invalid" })
        }
    }

    @Test fun autoCameraFallsBackToRelay() = runBlocking {
        val closed = freePort(host)
        val cam = Camera("cam 2", "Curte", CameraProfile.HIKVISION, localHost = host, localPort = closed, remoteHost = host, remotePort = closed, streamType = StreamType.SUB)
        relay().use {
            RelayClient.save(WifiCamApp.appContext, true, base, "t0k")
            val r = RtspResolver.resolve(cam)
            assertEquals(ResolvedStream("rtsp://$host:$streamPort/live/cam%202/sub", "RELAY"), r)
            assertTrue(RtspResolver.isReachable(host, streamPort))
            RelayClient.save(WifiCamApp.appContext, false, base, "t0k")
            assertEquals("LOCAL/VPN", RtspResolver.resolve(cam).source)
        }
        // A relay that is on but down leaves the resolver its LOCAL/VPN fallback.
        RelayClient.save(WifiCamApp.appContext, true, base, "t0k")
        assertEquals("LOCAL/VPN", RtspResolver.resolve(cam).source)
    }

    @Test fun playerTalkStreamsMicrophoneToRelay() {
        val fed = AtomicLong()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until size) data[offset + i] = (i * 7).toByte()
                fed.addAndGet(size.toLong())
                return size
            }
        })
        relay().use { stub ->
            CameraSession.current = Camera("cam3", "Hol", localHost = host, localPort = freePort(host))
            shadowOf(WifiCamApp.appContext as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            val talk = Robolectric.buildActivity(PlayerActivity::class.java).setup().get().findViewById<Button>(R.id.btnTalk)
            fun touch(action: Int) = talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
            // Without a talk endpoint or relay the press only explains what is missing.
            touch(MotionEvent.ACTION_DOWN); touch(MotionEvent.ACTION_UP)
            assertEquals("Push-to-Talk necesită Talk Endpoint în cameră sau Relay Server configurat.", ShadowToast.getTextOfLatestToast())
            RelayClient.save(WifiCamApp.appContext, true, base, "t0k")
            touch(MotionEvent.ACTION_DOWN)
            assertTrue(waitUntil { fed.get() > 8000 })
            touch(MotionEvent.ACTION_UP)
            assertTrue(stub.log(), waitUntil { stub.log().contains("talk cam3: ${fed.get()} bytes received") })
        }
    }
}
