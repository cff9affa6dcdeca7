package ro.alrezo.wificamlocal

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs of the first commit's own screens (4, 6, 7, 12, 14, 16-18, 20, 23-28, 30). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /** A port on 127.0.0.1 that answers, and one that does not. */
    private lateinit var open: ServerSocket
    private val closed = freePort()

    @Before fun listen() { open = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) }
    @After fun close() = open.close()

    private fun cam(id: String, port: Int = open.localPort, profile: CameraProfile = CameraProfile.MANUAL, favorite: Boolean = false, privacy: Boolean = false) =
        Camera(id, id, profile, localHost = "127.0.0.1", localPort = port, accessMode = AccessMode.LOCAL, favorite = favorite, privacyMode = privacy)

    private fun <T : Activity> start(c: Class<T>): T = Robolectric.buildActivity(c).setup().get()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); looper.idle() }
    private fun playing(v: PlayerView) = v.player?.currentMediaItem?.localConfiguration?.uri.toString()
    private fun live(v: PlayerView) = (v.player as ExoPlayer?)?.isReleased == false
    /** An ONVIF camera whose lookup hangs on the silent port until the 5 s SOAP timeout. */
    private fun slowOnvif(id: String) = cam(id, profile = CameraProfile.ONVIF_AUTO).copy(onvifUrl = "http://127.0.0.1:${open.localPort}/onvif")

    @Test
    fun job4_camerasAddEditDelete() {
        val a = start(MainActivity::class.java)
        click(a, R.id.btnAdd)
        var d = newDialog(null)
        editTexts(d).zip(listOf("Poartă", "admin", "p@ss")).forEach { (e, v) -> e.setText(v) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Configurează o adresă.", ShadowToast.getTextOfLatestToast())
        editTexts(d)[3].setText("127.0.0.1")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val saved = CameraStore(app).load().single()
        assertEquals(listOf("Poartă", "admin", "p@ss", "127.0.0.1"), listOf(saved.name, saved.username, saved.password, saved.localHost))
        cameraRow(a, 0).findViewById<Button>(R.id.btnEdit).performClick()
        d = newDialog(d)
        editTexts(d)[0].setText("Curte")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(saved.copy(name = "Curte"), CameraStore(app).load().single())
        cameraRow(a, 0).findViewById<Button>(R.id.btnDelete).performClick()
        assertTrue(CameraStore(app).load().isEmpty())
        assertEquals("CAMERA_DELETE" to "Curte", AuditStore(app).load().first().let { it.action to it.detail })
    }

    @Test
    fun job6_locationFilterShowsOnlyThatLocation() {
        LocationStore(app).save(listOf(CameraLocation("default", "Principal"), CameraLocation("casa", "Casa")))
        CameraStore(app).save(listOf(cam("A"), cam("B").copy(locationId = "casa")))
        val a = start(MainActivity::class.java)
        a.findViewById<Spinner>(R.id.spnMainLocation).setSelection(2)
        looper.idle()
        assertEquals("1/2 camere • Casa • Smart Alerts + Cloud V2", text(a, R.id.txtStatus))
        assertEquals(1, a.findViewById<RecyclerView>(R.id.listCameras).adapter!!.itemCount)
        assertEquals("B", cameraRow(a, 0).findViewById<TextView>(R.id.txtName).text.toString())
    }

    @Test
    fun job7_testRowProbesTheRtspPort() {
        CameraStore(app).save(listOf(cam("on"), cam("off", closed)))
        val a = start(MainActivity::class.java)
        val status = (0..1).map { i -> cameraRow(a, i).let { it.findViewById<Button>(R.id.btnTest).performClick(); it.findViewById<TextView>(R.id.txtOnline) } }
        assertTrue(waitUntil { status.map { it.text.toString() } == listOf("ONLINE • LOCAL", "OFFLINE") })
    }

    @Test
    fun job12_liveViewResolvesByAccessModeAndFallsBackToSub() = runBlocking<Unit> {
        val hik = Camera("h", "H", CameraProfile.HIKVISION, "ad min", "p w", localHost = "127.0.0.1", localPort = closed, remoteHost = "127.0.0.1", remotePort = open.localPort, streamType = StreamType.SUB)
        assertEquals(ResolvedStream("rtsp://ad%20min:p%20w@127.0.0.1:$closed/Streaming/Channels/102", "LOCAL"), RtspResolver.resolve(hik.copy(accessMode = AccessMode.LOCAL)))
        assertEquals("REMOTE", RtspResolver.resolve(hik.copy(accessMode = AccessMode.REMOTE, remoteHost = "cam.invalid")).source)
        // AUTO: local, else remote, else (relay off) the unprobed local address.
        assertEquals("LOCAL", RtspResolver.resolve(hik.copy(localPort = open.localPort)).source)
        assertEquals(ResolvedStream("rtsp://ad%20min:p%20w@127.0.0.1:${open.localPort}/Streaming/Channels/102", "REMOTE"), RtspResolver.resolve(hik))
        assertEquals("LOCAL/VPN", RtspResolver.resolve(hik.copy(remotePort = closed)).source)

        CameraSession.current = cam("Cam", profile = CameraProfile.HIKVISION)
        val player = Robolectric.buildActivity(PlayerActivity::class.java).create()
        val p = player.get()
        assertEquals("Cam • MAIN • LOCAL • ADAPTIVE", text(p, R.id.txtTitle))
        assertEquals("rtsp://127.0.0.1:${open.localPort}/Streaming/Channels/101", playing(p.findViewById(R.id.playerView)))
        // The RTSP stream fails in this host: the adaptive MAIN stream falls back to SUB, then retries.
        player.start().resume()
        assertTrue(waitUntil(15000) { looper.idleFor(Duration.ofMillis(100)); text(p, R.id.txtTitle) == "Cam • reconectare 1/3 • SUB" })
        assertEquals("rtsp://127.0.0.1:${open.localPort}/Streaming/Channels/102", playing(p.findViewById(R.id.playerView)))
        // Back from the background (no PiP), the player released at onStop is rebuilt.
        assertTrue(waitUntil(15000) { looper.idleFor(Duration.ofSeconds(1)); text(p, R.id.txtTitle) == "Cam • flux indisponibil" })
        player.pause().stop().restart().resume()
        assertTrue(waitUntil { live(p.findViewById(R.id.playerView)) })
        CameraSession.current = null
        assertTrue(start(PlayerActivity::class.java).isFinishing)
    }

    @Test
    fun job14_snapshotPipAndMute() {
        CameraSession.current = cam("Cam", closed)
        val p = start(PlayerActivity::class.java)
        click(p, R.id.btnSnapshot)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() != null })
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Snapshot"))
        assertTrue(waitUntil { p.findViewById<PlayerView>(R.id.playerView).player != null })
        click(p, R.id.btnAudio)
        assertEquals("MUTE", text(p, R.id.btnAudio))
        assertEquals(0f, p.findViewById<PlayerView>(R.id.playerView).player!!.volume)
        click(p, R.id.btnPip)
        assertTrue(p.isInPictureInPictureMode)
    }

    @Test
    fun job16_playbackCountsWindowEventsAndPlaysRecorderUrl() {
        val nvr = cam("NVR", profile = CameraProfile.HIKVISION_NVR).copy(username = "admin", password = "pw", channel = 2)
        EventStore(app).add(EventStore.create(nvr, OnvifEvent("tns1:VideoSource/MotionAlarm", "State=true", "")).copy(timestamp = System.currentTimeMillis() + 60_000))
        CameraSession.current = nvr
        val a = start(PlaybackActivity::class.java)
        assertEquals("Evenimente ONVIF în interval: 1", text(a, R.id.txtTimelineEvents))
        click(a, R.id.btnPlaybackPlay)
        assertTrue(waitUntil { playing(a.findViewById(R.id.playbackView)).startsWith("rtsp://admin:pw@127.0.0.1:${open.localPort}/Streaming/tracks/201?starttime=") })
        CameraSession.current = cam("Plain", closed, CameraProfile.ONVIF_AUTO)
        click(start(PlaybackActivity::class.java), R.id.btnPlaybackPlay)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Playback automat este disponibil") == true })
    }

    @Test
    fun job17_gridShowsEachCamerasSubStream() {
        CameraStore(app).save((1..3).map { cam("C$it", profile = CameraProfile.HIKVISION) } + slowOnvif("O"))
        val c = Robolectric.buildActivity(GridActivity::class.java).setup()
        val a = c.get()
        val grid = a.findViewById<GridLayout>(R.id.grid)
        fun tile(i: Int) = grid.getChildAt(i) as FrameLayout
        fun view(i: Int) = tile(i).getChildAt(0) as PlayerView
        fun label(i: Int) = (tile(i).getChildAt(1) as TextView).text.toString()
        assertEquals(4, grid.childCount)
        assertTrue(waitUntil { label(0) == "C1 • LOCAL" })
        assertEquals("rtsp://127.0.0.1:${open.localPort}/Streaming/Channels/102", playing(view(0)))
        val pending = view(3)
        for ((id, n) in listOf(R.id.btn3x3 to 3, R.id.btn4x4 to 4)) {
            click(a, id)
            assertEquals(n * n to n, grid.childCount to grid.columnCount)
            assertEquals("GRID LIVE $n×$n • AUTO", text(a, R.id.txtGridTitle))
        }
        // The 2×2 layout's lookup for O was dropped with it: no player for its detached tile.
        assertTrue(waitUntil(12000) { label(3) == "O • LOCAL" })
        assertEquals(null, pending.player)
        // Back from the background, the tiles that onStop released play again.
        c.pause().stop().restart().resume()
        assertTrue(waitUntil { live(view(0)) })
    }

    @Test
    fun job18_watchModeRotatesNonPrivateFavourites() {
        CameraStore(app).save(listOf(cam("A", favorite = true), cam("B"), cam("C", favorite = true, privacy = true), cam("D", favorite = true)))
        val a = start(WatchModeActivity::class.java)
        assertEquals("★ A", text(a, R.id.txtWatchName))
        looper.idleFor(Duration.ofSeconds(15))
        assertEquals("★ D", text(a, R.id.txtWatchName))
        click(a, R.id.btnWatchNext)
        assertEquals("★ A", text(a, R.id.txtWatchName))
        click(a, R.id.btnWatchPrev)
        assertEquals("★ D", text(a, R.id.txtWatchName))
        click(a, R.id.btnWatchPause)
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals("PLAY" to "★ D", text(a, R.id.btnWatchPause) to text(a, R.id.txtWatchName))
        CameraStore(app).save(listOf(cam("P", privacy = true)))
        assertEquals("Nu există camere disponibile. Camerele Privacy sunt excluse.", text(start(WatchModeActivity::class.java), R.id.txtWatchInfo))
        // Stepping on while S's lookup hangs: when it ends, T stays on screen.
        CameraStore(app).save(listOf(slowOnvif("S"), cam("T", closed)))
        val w = start(WatchModeActivity::class.java)
        click(w, R.id.btnWatchNext)
        assertEquals("2/2 • LOCAL • MAIN", text(w, R.id.txtWatchInfo))
        assertTrue(!waitUntil(7000) { text(w, R.id.txtWatchInfo) != "2/2 • LOCAL • MAIN" })
        assertEquals("rtsp://127.0.0.1:$closed/", playing(w.findViewById(R.id.watchPlayer)))
    }

    @Test
    fun job20_eventsListFiltersAndClears() {
        val (a, b) = cam("A") to cam("B")
        CameraStore(app).save(listOf(a, b))
        val store = EventStore(app)
        store.add(EventStore.create(a, OnvifEvent("tns1:VideoSource/MotionAlarm", "State=true", "")))
        store.add(EventStore.create(b, OnvifEvent("tns1:VideoSource/MotionAlarm", "State=true", "")))
        store.add(EventStore.create(a, OnvifEvent("tns1:RuleEngine/LineDetector/Crossed", "ObjectId=1", "")))
        val e = start(EventsActivity::class.java)
        val list = e.findViewById<ListView>(R.id.listEvents)
        assertEquals(3, list.adapter.count)
        e.findViewById<Spinner>(R.id.spinnerEventCamera).setSelection(1); looper.idle()
        assertEquals(2, list.adapter.count)
        e.findViewById<Spinner>(R.id.spinnerEventType).setSelection(EventClass.MOTION.ordinal + 1); looper.idle()
        assertEquals(1, list.adapter.count)
        assertTrue(list.adapter.getItem(0).toString().contains("A\nMișcare • tns1:VideoSource/MotionAlarm\nState=true"))
        click(e, R.id.btnClearEvents)
        assertEquals(listOf("Nu există evenimente pentru filtrul selectat."), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        assertTrue(store.load().isEmpty())
    }

    @Test
    fun job23_healthShowsEachCameraWithLatency() {
        CameraStore(app).save(listOf(cam("on"), cam("off", closed)))
        val a = start(HealthActivity::class.java)
        assertTrue(waitUntil { text(a, R.id.txtHealthSummary) == "Online 1/2 • actualizare automată la 15 secunde" })
        val lines = text(a, R.id.txtHealthResults).lines()
        assertEquals("● ONLINE  on", lines[0])
        assertTrue(lines[1], lines[1].matches(Regex("  LOCAL • 127\\.0\\.0\\.1:${open.localPort} • \\d+ ms")))
        assertTrue(text(a, R.id.txtHealthResults).contains("○ OFFLINE  off\n  LOCAL • 127.0.0.1:$closed • -"))
    }

    @Test
    fun job24_externalAccessTestsLocalAndRemote() {
        CameraStore(app).save(listOf(cam("A").copy(remoteHost = "127.0.0.1", remotePort = open.localPort), cam("B", closed)))
        val a = start(ExternalAccessActivity::class.java)
        assertTrue(text(a, R.id.txtNetwork), text(a, R.id.txtNetwork).startsWith("Rețea curentă: ") || text(a, R.id.txtNetwork).startsWith("Fără conexiune"))
        click(a, R.id.btnVpnTest)
        assertTrue(waitUntil { text(a, R.id.txtResults) == "TEST VPN / LOCAL\n\n✓ A: 127.0.0.1:${open.localPort}\n✕ B: 127.0.0.1:$closed" })
        click(a, R.id.btnRemoteTest)
        assertTrue(waitUntil { text(a, R.id.txtResults) == "TEST REMOTE / INTERNET\n\n✓ A: 127.0.0.1:${open.localPort}\n– B: remote neconfigurat" })
    }

    @Test
    fun job25_locationsAddEditDelete() {
        val a = start(LocationsActivity::class.java)
        val list = a.findViewById<ListView>(R.id.listLocations)
        click(a, R.id.btnAddLocation)
        var d = newDialog(null)
        editTexts(d)[0].setText("Casa")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); looper.idle()
        val casa = LocationStore(app).load()[1]
        CameraStore(app).save(listOf(cam("A").copy(locationId = casa.id)))
        list.performItemClick(null, 1, 1)
        d = newDialog(d)
        editTexts(d)[0].setText("Vila")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); looper.idle()
        assertEquals(listOf("Principal", "Vila"), LocationStore(app).load().map { it.name })
        assertEquals("Vila\n1 camere", list.adapter.getItem(1))
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        assertEquals("Locația implicită nu poate fi ștearsă.", ShadowToast.getTextOfLatestToast())
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 1)
        newDialog(d).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); looper.idle()
        assertEquals(listOf("default"), LocationStore(app).load().map { it.id })
        assertEquals("default", CameraStore(app).load().single().locationId)
    }

    @Test
    fun job26_backupExportAndImport() {
        val camera = cam("A").copy(username = "admin", password = "s3cret")
        CameraStore(app).save(listOf(camera))
        LocationStore(app).save(listOf(CameraLocation("default", "Principal"), CameraLocation("casa", "Casa")))
        val a = start(BackupActivity::class.java)
        val pass = a.findViewById<TextView>(R.id.edtBackupPass)
        pass.text = "scurt"
        click(a, R.id.btnImportBackupText)
        assertEquals("Introdu parola backup înainte de import.", text(a, R.id.txtBackupStatus))
        pass.text = "parola-backup"
        click(a, R.id.btnBackupQr)
        assertEquals("QR generat. Scanează-l pe alt telefon și folosește aceeași parolă.", text(a, R.id.txtBackupStatus))
        assertNotNull(a.findViewById<ImageView>(R.id.imgBackupQr).drawable)
        assertTrue(text(a, R.id.edtBackupText).startsWith("WIFICAM18:"))
        CameraStore(app).save(emptyList())
        LocationStore(app).save(emptyList())
        pass.text = "alta-parola"
        click(a, R.id.btnImportBackupText)
        assertTrue(text(a, R.id.txtBackupStatus).startsWith("Import nereușit"))
        assertTrue(CameraStore(app).load().isEmpty())
        pass.text = "parola-backup"
        click(a, R.id.btnImportBackupText)
        assertEquals("Import reușit: 1 camere, 2 locații.", text(a, R.id.txtBackupStatus))
        assertEquals(listOf(camera), CameraStore(app).load())
        // The QR scan is the Play services scanner's, which this host does not have.
        MlKitContext.initializeIfNeeded(app)
        click(a, R.id.btnScanBackupQr)
        assertTrue(waitUntil { text(a, R.id.txtBackupStatus).startsWith("Scanner QR: ") })
    }

    @Test
    fun job27_auditListsNewestFirstAndClears() {
        AuditStore(app).add("PRIMUL", "unu")
        AuditStore(app).add("AL_DOILEA", "doi")
        val a = start(AuditActivity::class.java)
        assertTrue(text(a, R.id.txtAudit).matches(Regex("(?s).*AL_DOILEA\ndoi\n\n.*PRIMUL\nunu")))
        click(a, R.id.btnClearAudit)
        newDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); looper.idle()
        assertEquals("Jurnal gol.", text(a, R.id.txtAudit))
    }

    @Test
    fun job30_pushMessageNotifiesAndStoresToken() {
        val service = Robolectric.buildService(PushMessageService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("cloud@fcm").addData("title", "Mișcare").addData("body", "Poartă").build())
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Mișcare" to "Poartă", shadowOf(n).contentTitle to shadowOf(n).contentText)
        assertEquals(EventsActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        service.onNewToken("token-1")
        assertEquals("token-1", app.getSharedPreferences("push_v16", Context.MODE_PRIVATE).getString("last_fcm_token", null))
        // Job 28's token button without google-services.json.
        val c = start(CloudAccessActivity::class.java)
        click(c, R.id.btnFcmToken)
        assertTrue(text(c, R.id.txtFcmToken).startsWith("FCM nu este inițializat."))
    }
}
