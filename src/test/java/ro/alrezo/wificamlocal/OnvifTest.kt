package ro.alrezo.wificamlocal

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.InetAddress
import java.net.URL
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/** Jobs 8-13 and 19 against stubs/onvif_camera.py, each instance on its own 127.0.0.x. */
@RunWith(RobolectricTestRunner::class)
class OnvifTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** Starts the stand-in (user admin, password secret) and returns it with its device service URL. */
    private fun onvif(host: String, vararg extra: String, port: Int = freePort(host), rtsp: Int = freePort(host)): Pair<Stub, String> =
        Stub("onvif_camera.py", host, port, "--host", host, "--port", "$port", "--rtsp-port", "$rtsp", "--user", "admin", "--password", "secret", *extra) to
            "http://$host:$port/onvif/device_service"

    private fun camera(url: String, name: String = "Cam", pass: String = "secret", monitor: Boolean = false) =
        Camera(UUID.randomUUID().toString(), name, username = "admin", password = pass, localHost = URL(url).host, onvifUrl = url, eventMonitor = monitor)

    private fun main(vararg cams: Camera): MainActivity {
        CameraStore(app).save(cams.toList())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Picks list item [i] of [d] and confirms the add dialog it opens; returns the saved cameras. */
    private fun pickAndSave(d: AlertDialog, i: Int): List<Camera> {
        d.listView.performItemClick(null, i, i.toLong())
        newDialog(d).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return CameraStore(app).load()
    }

    @Test
    fun job8_onvifRowSavesStreamAndReportsFailures() {
        val (cam, url) = onvif("127.0.0.41")
        cam.use { val (noPtz, noPtzUrl) = onvif("127.0.0.42", "--no-ptz")
        noPtz.use { val (empty, emptyUrl) = onvif("127.0.0.43", "--channels", "0")
        empty.use {
            val ok = camera(url)
            val a = main(ok, camera(url, pass = "gresit"), camera(noPtzUrl), camera(emptyUrl))
            // One row after the other: each result shows in its row (row 0 keeps it through the rebind after saving).
            listOf("ONVIF + PTZ", "ONVIF FAIL", "ONVIF OK", "ONVIF FAIL").forEachIndexed { i, want ->
                cameraRow(a, i).findViewById<Button>(R.id.btnOnvif).performClick()
                waitUntil { cameraRow(a, i).findViewById<TextView>(R.id.txtOnline).text == want }
                assertEquals(want, cameraRow(a, i).findViewById<TextView>(R.id.txtOnline).text)
            }
            val saved = CameraStore(app).load().first { it.id == ok.id }
            assertTrue(saved.localRtspOverride, saved.localRtspOverride.matches(Regex("rtsp://admin:secret@127\\.0\\.0\\.41:\\d+/Streaming/Channels/101")))
            assertEquals(url, saved.onvifUrl)
            // Wrong password: the stand-in's SOAP Fault reason; no profiles: the client's message.
            assertTrue(ShadowToast.showedToast("Sender not authorized"))
            assertTrue(ShadowToast.showedToast("Camera nu a returnat profile Media."))
            assertTrue(cam.log().contains("FAULT /onvif/device_service Sender not authorized"))
        } } }
    }

    @Test
    fun job9_importNvrAddsOneCameraPerNewProfile() {
        val (nvr, url) = onvif("127.0.0.44", "--channels", "2")
        nvr.use {
            val a = main(camera(url, name = "NVR"))
            repeat(2) { pass ->
                val old = ShadowDialog.getLatestDialog()
                a.findViewById<View>(R.id.btnImportNvr).performClick()
                val d = newDialog(old)
                assertEquals("NVR", dialogItems(d)[0])
                d.listView.performItemClick(null, 0, 0)
                val done = "Import: ${if (pass == 0) 4 else 0} profile/canale noi din 4 detectate."
                assertTrue(waitUntil { ShadowToast.showedToast(done) })
            }
            val added = CameraStore(app).load().drop(1)
            assertEquals(listOf("NVR • CH1 Main", "NVR • CH1 Sub", "NVR • CH2 Main", "NVR • CH2 Sub"), added.map { it.name })
            assertEquals(listOf(1, 1, 2, 2), added.map { it.channel })
            assertEquals(listOf(StreamType.MAIN, StreamType.SUB, StreamType.MAIN, StreamType.SUB), added.map { it.streamType })
            assertTrue(added[3].localRtspOverride.matches(Regex("rtsp://admin:secret@127\\.0\\.0\\.44:\\d+/Streaming/Channels/202")))
        }
    }

    @Test
    fun job12_subCopyOfCameraResolvedOnMainGetsSubProfile() {
        val (cam, url) = onvif("127.0.0.49")
        cam.use {
            val c = camera(url)
            runBlocking {
                assertTrue(RtspResolver.resolve(c).url.endsWith("/Streaming/Channels/101"))
                assertTrue(RtspResolver.resolve(c.copy(streamType = StreamType.SUB)).url.endsWith("/Streaming/Channels/102"))
            }
        }
    }

    @Suppress("DEPRECATION")
    @Test
    fun job10_subnetScanListsHostWithOpenPorts() {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.47")) })
        onvif("127.0.0.47", port = 8000, rtsp = 8554).first.use {
            val a = main()
            a.findViewById<View>(R.id.btnSubnet).performClick()
            val d = newDialog(ms = 20000)
            val i = dialogItems(d).indexOf("127.0.0.47 • 8000, 8554")
            assertTrue(dialogItems(d).toString(), i >= 0)
            assertEquals("127.0.0.47", pickAndSave(d, i).single().localHost)
        }
    }

    @Test
    fun job11_onvifDiscoveryListsXAddr() {
        OnvifDiscovery.probeAddress = "127.0.0.48"
        val (cam, url) = onvif("127.0.0.48")
        cam.use {
            val a = main()
            a.findViewById<View>(R.id.btnScan).performClick()
            val d = newDialog()
            assertEquals(listOf("127.0.0.48\n$url"), dialogItems(d))
            val saved = pickAndSave(d, 0).single()
            assertEquals("127.0.0.48", saved.localHost)
            assertEquals(url, saved.onvifUrl)
        }
    }

    @Test
    fun job13_playerPtzPresetsAndPatrol() {
        val (cam, url) = onvif("127.0.0.45")
        cam.use { val (noPtz, noPtzUrl) = onvif("127.0.0.42", "--no-ptz")
        noPtz.use {
            val looper = shadowOf(Looper.getMainLooper())
            CameraSession.current = camera(url)
            val p = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
            p.findViewById<Button>(R.id.ptzRight).performClick()
            assertTrue(waitUntil { cam.log().contains("PTZ ContinuousMove prof_1_main velocity=[0.55, 0.0, 0.0]") })
            looper.idleFor(Duration.ofMillis(500))
            assertTrue(waitUntil { cam.log().contains("PTZ Stop prof_1_main") })
            // Presets: list (Home), save the current position (blank name -> "Preset"), list again, goto it.
            p.findViewById<Button>(R.id.btnPreset).performClick()
            var d = newDialog()
            assertEquals(listOf("Home"), dialogItems(d))
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            newDialog(d).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(waitUntil { cam.log().contains("PTZ SetPreset prof_1_main preset=2 name=Preset") })
            p.findViewById<Button>(R.id.btnPreset).performClick()
            d = newDialog()
            assertEquals(listOf("Home", "Preset"), dialogItems(d))
            d.listView.performItemClick(null, 1, 1)
            assertTrue(waitUntil { cam.log().contains("PTZ GotoPreset prof_1_main preset=2") })
            // Patrol starts with the first preset and stops on the second press.
            val patrol = p.findViewById<Button>(R.id.btnPatrol)
            patrol.performClick()
            assertTrue(waitUntil { patrol.text == "STOP PATROL" && cam.log().contains("PTZ GotoPreset prof_1_main preset=1") })
            patrol.performClick()
            looper.idle()
            assertEquals("PATROL", patrol.text)
            // A device without a PTZ service.
            CameraSession.current = camera(noPtzUrl)
            val q = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
            q.findViewById<Button>(R.id.ptzUp).performClick()
            assertTrue(waitUntil { ShadowToast.showedToast("PTZ: Camera nu are serviciu PTZ.") })
            q.findViewById<Button>(R.id.btnPatrol).performClick()
            assertTrue(waitUntil { ShadowToast.showedToast("Patrol: Camera nu are serviciu PTZ.") && q.findViewById<Button>(R.id.btnPatrol).text == "PATROL" })
        } }
    }

    @Test
    fun job19_eventMonitorStoresTriggeredMotion() {
        val (cam, url) = onvif("127.0.0.46")
        cam.use {
            val c = camera(url, monitor = true)
            CameraStore(app).save(listOf(c))
            val service = Robolectric.buildService(EventMonitorService::class.java, Intent(app, EventMonitorService::class.java).setAction(EventMonitorService.ACTION_START)).create().startCommand(0, 1)
            try {
                assertTrue(waitUntil(10000) { cam.log().contains("EVENTS CreatePullPointSubscription") })
                URL(url.replace("/onvif/device_service", "/trigger?topic=tns1:RuleEngine/CellMotionDetector/Motion&IsMotion=true")).readText()
                assertTrue(waitUntil(10000) { EventStore(app).load().any { it.cameraId == c.id && it.category == EventClass.MOTION && it.detail.contains("IsMotion=true") } })
            } finally { service.destroy() }
        }
    }
}
