/*
 * Drives the cloud screens under Robolectric against a local Python stub server. Each test first
 * logs in through account(), then clicks buttons and polls with waitUntil until an asynchronous
 * result shows up in a TextView, a toast, a dialog or the stub's log. JUnit makes a new instance
 * for each test, so every test gets its own port, stub and temporary recordings folder, and @After
 * closes and deletes them. The shared app state (CloudSession, CameraStore) is read back through
 * ctx to check what the screens persisted.
 */
package ro.alrezo.wificamlocal

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.file.Files
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 5, 22 and 31–37 against stubs/cloud_server.py (seeded ADMIN Admin@Firma.ro). */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val host = "127.0.0.6"
    /**
     * freePort picks a port on this loopback host when the instance is created, before any test
     * body runs.
     */
    private val port = freePort(host)
    private val base = "http://$host:$port"
    /**
     * The clips test writes .mp4 files into this folder, and the stub is given its path.
     */
    private val recs: File = Files.createTempDirectory("recs").toFile()
    private val stub = Stub("cloud_server.py", host, port, host, "$port", "Admin@Firma.ro", "parola1", recs.path)
    /**
     * A getter, so each use returns Robolectric's current application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * This camera carries a username and password so that sync and pull checks can compare the
     * whole object.
     */
    private val cam = Camera("c1", "Poarta", username = "admin", password = "p4ss", localHost = "127.0.0.9")

    /**
     * This runs after each test, even a failed one, so no stub process or temporary folder is left
     * behind.
     */
    @After fun stop() { stub.close(); recs.deleteRecursively() }

    /** Logs in through CloudAccountActivity and returns it once the status left "Autentificare". */
    private fun account(email: String = "admin@firma.ro", password: String = "parola1", otp: String = ""): CloudAccountActivity {
        // setup() runs create, start and resume, so the views exist before the fields are filled.
        val a = Robolectric.buildActivity(CloudAccountActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.edtCloudV2Url).setText(base)
        a.findViewById<EditText>(R.id.edtCloudEmail).setText(email)
        a.findViewById<EditText>(R.id.edtCloudPassword).setText(password)
        a.findViewById<EditText>(R.id.edtCloudOtp).setText(otp)
        a.findViewById<Button>(R.id.btnCloudLogin).performClick()
        // Login runs asynchronously. The returned activity can show either success or failure, so
        // each caller checks the status prefix itself.
        waitUntil { !status(a).startsWith("Autentificare") }
        return a
    }

    private fun status(a: CloudAccountActivity) = a.findViewById<TextView>(R.id.txtCloudAccountStatus).str

    private val TextView.str get() = text.toString()

    /**
     * The condition must become true within waitUntil; otherwise assertTrue fails the test.
     */
    private fun click(v: View, id: Int, until: () -> Boolean) { v.findViewById<View>(id).performClick(); assertTrue(waitUntil(done = until)) }

    /** RFC 6238 code (SHA-1, 30 s, 6 digits) of a base32 secret, as an authenticator app shows it. */
    private fun totp(secret: String): String {
        // Base32 decoding: each character adds 5 bits to the buffer, and whenever 8 or more are
        // pending the top byte is written. For example, "AB" gives 10 bits, emits one byte, and
        // keeps 2 bits; leftover bits under 8 are dropped.
        var bits = 0; var n = 0; val key = java.io.ByteArrayOutputStream()
        for (ch in secret.uppercase()) { bits = (bits shl 5) or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(ch); n += 5; if (n >= 8) { n -= 8; key.write((bits shr n) and 255) } }
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
        // The counter is the number of 30-second steps since the epoch, written as 8 big-endian
        // bytes.
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array())
        // Dynamic truncation: the low 4 bits of the last byte (h[19], since SHA-1 gives 20 bytes)
        // pick an offset, 4 bytes are read there, the sign bit is masked, and the result is
        // reduced mod 1,000,000 and zero-padded to 6 digits.
        return "%06d".format((ByteBuffer.wrap(h, h[19].toInt() and 15, 4).int and 0x7fffffff) % 1_000_000)
    }

    @Test fun accountLoginRegistersDeviceAndLogsOut() {
        // A wrong password is tried first, so the failure text is checked before any session
        // exists.
        assertTrue(status(account(password = "gresit")).startsWith("Login eșuat: Email sau parolă greșită."))
        val a = account()
        // The session keeps the server's form of the email and the role it gave.
        assertTrue(status(a), status(a).startsWith("Cloud V3\nAdmin@Firma.ro\nRol: ADMIN"))
        // The role is read back from the stored session, not only from the screen text.
        assertEquals(CloudRole.ADMIN, CloudSession(ctx).state().role)
        click(a.window.decorView, R.id.btnCloudRegisterDevice) { status(a).endsWith("Device: registered") }
        a.findViewById<Button>(R.id.btnCloudLogout).performClick()
        // No wait is needed here: the status is asserted right after the click.
        assertTrue(status(a).startsWith("Neautentificat."))
        assertEquals(CloudRole.NONE, CloudSession(ctx).state().role)
    }

    @Test fun usersListedCreatedAndDisabled() {
        account()
        val u = Robolectric.buildActivity(CloudUsersActivity::class.java).setup().get()
        val box = u.findViewById<LinearLayout>(R.id.cloudUsersBox)
        fun row(i: Int) = (box.getChildAt(i) as LinearLayout)
        fun text(i: Int) = (row(i).getChildAt(0) as TextView).text.toString()
        assertTrue(waitUntil { box.childCount == 1 })
        assertEquals("Admin@Firma.ro • ADMIN • ACTIVE", text(0))
        u.findViewById<EditText>(R.id.edtNewUserEmail).setText("op@firma.ro")
        u.findViewById<EditText>(R.id.edtNewUserPassword).setText("operator1")
        // Index 1 is the role that the created row then shows as OPERATOR.
        u.findViewById<Spinner>(R.id.spnNewUserRole).setSelection(1)
        click(u.window.decorView, R.id.btnCreateCloudUser) { box.childCount == 2 }
        assertEquals("Utilizator creat.", ShadowToast.getTextOfLatestToast())
        assertEquals("op@firma.ro • OPERATOR • ACTIVE", text(1))
        // Child 1 of each row is its toggle button; clicking it disables the user, and the label
        // then offers ACTIVEAZĂ.
        row(1).getChildAt(1).performClick()
        assertTrue(waitUntil { box.childCount == 2 && text(1) == "op@firma.ro • OPERATOR • DISABLED" })
        assertEquals("ACTIVEAZĂ", (row(1).getChildAt(1) as Button).str)
        // Errors: same email again; the disabled user cannot log in.
        click(u.window.decorView, R.id.btnCreateCloudUser) { ShadowToast.getTextOfLatestToast() == "Utilizator existent." }
        assertTrue(status(account("op@firma.ro", "operator1")).startsWith("Login eșuat: Cont dezactivat."))
    }

    @Test fun devicesListedAndRevoked() {
        val a = account()
        click(a.window.decorView, R.id.btnCloudRegisterDevice) { status(a).endsWith("Device: registered") }
        val d = Robolectric.buildActivity(CloudDevicesActivity::class.java).setup().get()
        val box = d.findViewById<LinearLayout>(R.id.cloudDevicesBox)
        fun text() = ((box.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text.toString()
        assertTrue(waitUntil { box.childCount == 1 })
        // The row is matched to this install by the deviceId stored in the session.
        assertTrue(text(), text().contains(CloudSession(ctx).state().deviceId) && text().endsWith("ACTIVE") && text().contains("android"))
        (box.getChildAt(0) as LinearLayout).getChildAt(1).performClick()
        assertTrue(waitUntil { text().endsWith("REVOKED") })
        // After a revoke, the row's button is disabled, so a device cannot be revoked twice.
        assertFalse((box.getChildAt(0) as LinearLayout).getChildAt(1).isEnabled)
        // Errors: a revoked device cannot enrol again; signed out, the list is refused.
        click(a.window.decorView, R.id.btnCloudRegisterDevice) { status(a) == "Înrolare eșuată: Dispozitiv revocat." }
        a.findViewById<Button>(R.id.btnCloudLogout).performClick()
        // While child 0 is still a device row, the as? cast yields null, so the wait continues
        // until the error TextView replaces it.
        click(d.window.decorView, R.id.btnRefreshDevices) { (box.getChildAt(0) as? TextView)?.str == "Devices indisponibil: Autentificare necesară." }
    }

    @Test fun syncPushThenPullKeepsLocalPasswords() {
        account()
        CameraStore(ctx).save(listOf(cam))
        val s = Robolectric.buildActivity(CloudSyncActivity::class.java).setup().get()
        val st = s.findViewById<TextView>(R.id.txtSyncStatus)
        // A pull before any push is refused, because the server holds no configuration yet.
        click(s.window.decorView, R.id.btnSyncPull) { st.str == "PULL eșuat: Nicio configurație în cloud." }
        click(s.window.decorView, R.id.btnSyncPush) { st.str.startsWith("Cloud Sync PUSH OK") }
        // The stub's access log proves the push reached the server and got a 200.
        assertTrue(stub.log().contains("\"POST /api/v3/cameras HTTP/1.1\" 200"))
        // The local copy keeps the id but changes name and host, so the pull has a difference to
        // apply, and it asks for confirmation in a dialog.
        CameraStore(ctx).save(listOf(cam.copy(name = "Altă", localHost = "127.0.0.8")))
        click(s.window.decorView, R.id.btnSyncPull) { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { st.str == "Cloud Sync PULL aplicat." })
        // Whole-object equality also covers username and password, which the applied copy must
        // still carry.
        assertEquals(cam, CameraStore(ctx).load().single())
    }

    @Test fun twoFactorSetupConfirmLoginAndDisable() {
        account()
        val t = Robolectric.buildActivity(TwoFactorActivity::class.java).setup().get()
        val st = t.findViewById<TextView>(R.id.txt2faStatus)
        val code = t.findViewById<EditText>(R.id.edt2faCode)
        click(t.window.decorView, R.id.btn2faSetup) { st.str.startsWith("Introdu codul") }
        // The secret is taken from the text between "Secret: " and the next line break.
        val secret = t.findViewById<TextView>(R.id.txt2faSecret).text.toString().substringAfter("Secret: ").substringBefore("\n")
        assertNotNull(t.findViewById<ImageView>(R.id.img2faQr).drawable)
        // Adding 500,000 mod 1,000,000 always gives a different 6-digit code: 123456 becomes
        // 623456, and 700000 becomes 200000.
        val wrong = "%06d".format((totp(secret).toInt() + 500_000) % 1_000_000)
        code.setText(wrong)
        click(t.window.decorView, R.id.btn2faConfirm) { st.str == "Confirmare eșuată: Cod TOTP invalid." }
        code.setText(totp(secret))
        click(t.window.decorView, R.id.btn2faConfirm) { st.str == "2FA ACTIVAT." }
        // With 2FA on, login needs the current code.
        assertTrue(status(account()).startsWith("Login eșuat: Cod TOTP necesar."))
        assertTrue(status(account(otp = wrong)).startsWith("Login eșuat: Cod TOTP invalid."))
        assertTrue(status(account(otp = totp(secret))).contains("Rol: ADMIN"))
        code.setText(totp(secret))
        click(t.window.decorView, R.id.btn2faDisable) { st.str == "2FA dezactivat." }
        // Disabling 2FA also removes the QR image.
        assertNull(t.findViewById<ImageView>(R.id.img2faQr).drawable)
        assertTrue(status(account()).contains("Rol: ADMIN"))
    }

    @Test fun clipsListedAndDownloadQueuedWithBearer() {
        // In seconds, matching the start values put in the file names.
        val now = System.currentTimeMillis() / 1000
        // Each file's content is its own name, so the body read back later shows which clip the
        // server served.
        listOf("c1_${now - 300}_120", "c1_${now - 7200}_60", "c2_${now - 300}_60").forEach { File(recs, "$it.mp4").writeText(it) }
        account()
        CameraStore(ctx).save(listOf(cam))
        val n = Robolectric.buildActivity(NativeClipsActivity::class.java).setup().get()
        val result = n.findViewById<TextView>(R.id.txtClipResult)
        click(n.window.decorView, R.id.btnListClips) { result.str.startsWith("Timespans") }
        // Only one timespan is listed, and it ends with the 120-second clip's length.
        assertTrue(result.str, result.str.startsWith("Timespans: 1\n\n") && result.str.endsWith(" • 120.0 sec\n"))
        n.findViewById<EditText>(R.id.edtClipDuration).setText("600")
        n.findViewById<Button>(R.id.btnDownloadClip).performClick()
        // The message is checked right after the click with no wait, so the download is queued
        // synchronously.
        assertEquals("Download pornit în Downloads.", result.str)
        val dm = shadowOf(n.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The most recent request is at index requestCount - 1.
        val req = shadowOf(dm.getRequest(dm.requestCount - 1L))
        val token = CloudSession(ctx).state().token
        assertTrue(req.uri.toString().startsWith("$base/api/v3/recordings/download?camera=c1&start="))
        assertTrue(req.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer $token" })
        // What the download manager will fetch is the clip in the window.
        val conn = URL(req.uri.toString()).openConnection().apply { setRequestProperty("Authorization", "Bearer $token") }
        assertEquals("c1_${now - 300}_120", conn.getInputStream().bufferedReader().readText())
        // Error: signed out, listing shows the server's refusal.
        CloudSession(ctx).logout()
        // Logging out through CloudSession directly, with no screen involved, is enough for the
        // next listing to be refused.
        click(n.window.decorView, R.id.btnListClips) { result.str == "Listare eșuată: Autentificare necesară." }
    }

    @Test fun webRtcPageLoadsInWebView() {
        account()
        CameraStore(ctx).save(listOf(cam))
        val w = Robolectric.buildActivity(WebRtcActivity::class.java).setup().get()
        val web = w.findViewById<android.webkit.WebView>(R.id.webRtcView)
        // This test never pushes, so the stub does not know c1 yet, and the first attempt fails
        // with a toast.
        click(w.window.decorView, R.id.btnOpenWebRtc) { ShadowToast.getTextOfLatestToast() == "WebRTC: Cameră necunoscută." }
        // The camera becomes known to the cloud the way CloudSyncActivity registers it.
        runBlocking { CloudV3Client.postJson(ctx, "/api/v3/cameras", JSONObject().put("id", "c1").put("name", "Poarta")) }
        click(w.window.decorView, R.id.btnOpenWebRtc) { shadowOf(web).lastLoadedUrl != null }
        val url = shadowOf(web).lastLoadedUrl
        // The loaded URL carries a ticket first, then the muted and controls flags.
        assertTrue(url, url.startsWith("$base/webrtc/c1?ticket=") && url.endsWith("&muted=false&controls=true"))
        // Fetching the page from the stub shows that it names the camera.
        assertTrue(URL(url).readText().contains("<h3>Poarta</h3>"))
    }

    @Test fun viewerRoleBlocksCameraChanges() {
        account()
        // This call uses the admin session; the next account() call then replaces that session
        // with the viewer's.
        runBlocking { CloudV3Client.createUser(ctx, "viewer@firma.ro", "vizual1", "VIEWER") }
        assertTrue(status(account("viewer@firma.ro", "vizual1")).contains("Rol: VIEWER"))
        CameraStore(ctx).save(listOf(cam))
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each of the four buttons that change the camera list is disabled for this role.
        listOf(R.id.btnAdd, R.id.btnScan, R.id.btnSubnet, R.id.btnImportNvr).forEach { assertFalse(m.findViewById<View>(it).isEnabled) }
        val row = cameraRow(m, 0)
        row.findViewById<Button>(R.id.btnEdit).performClick()
        assertEquals("Rol VIEWER: modificările sunt blocate.", ShadowToast.getTextOfLatestToast())
        row.findViewById<Button>(R.id.btnDelete).performClick()
        assertEquals("Rol VIEWER: ștergerea este blocată.", ShadowToast.getTextOfLatestToast())
        // Neither refused action changed the stored camera.
        assertEquals(listOf(cam), CameraStore(ctx).load())
        // The server gates the same role: no user admin, no sync push.
        val u = Robolectric.buildActivity(CloudUsersActivity::class.java).setup().get()
        // Until the refusal arrives, the box has no TextView at index 0, so the cast yields null
        // and the wait continues.
        assertTrue(waitUntil { (u.findViewById<LinearLayout>(R.id.cloudUsersBox).getChildAt(0) as? TextView)?.str == "Users indisponibil: Rol insuficient." })
        val s = Robolectric.buildActivity(CloudSyncActivity::class.java).setup().get()
        click(s.window.decorView, R.id.btnSyncPush) { s.findViewById<TextView>(R.id.txtSyncStatus).str == "PUSH eșuat: Rol insuficient." }
    }

    @Test fun ruleWithCloudBoxReachesServer() {
        account()
        RuleStore(ctx).save(listOf(LocalRule("r1", "Noapte", true, EventClass.MOTION, 0, 1439, false, true)))
        // The event is of class MOTION, the same class the stored rule names.
        RuleEngine.evaluate(ctx, StoredEvent("e1", "c1", "Poarta", "tns1:VideoSource/MotionAlarm", "State=true", System.currentTimeMillis(), EventClass.MOTION))
        // The rule's effect is seen only in the stub's log, so the test polls until the expected
        // line appears.
        assertTrue(waitUntil { stub.log().contains("RULE_HIT Noapte • Poarta • MOTION") })
    }
}
