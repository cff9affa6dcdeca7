/*
 * Provides a screen for signing in to a cloud account, registering this device and signing out.
 * CloudSession holds the shared state. The fields are prefilled from it, a successful
 * CloudV3Client.login is written back with session.save, and registration reads the device ID from
 * it. Network calls run in lifecycleScope coroutines wrapped in runCatching, so failures become
 * status text. Successful login, registration and logout are each recorded in AuditStore.
 */
package ro.alrezo.wificamlocal

import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class CloudAccountActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_cloud_account)
        val session = CloudSession(this)
        val url = findViewById<EditText>(R.id.edtCloudV2Url)
        val email = findViewById<EditText>(R.id.edtCloudEmail)
        val password = findViewById<EditText>(R.id.edtCloudPassword)
        val otp = findViewById<EditText>(R.id.edtCloudOtp)
        val status = findViewById<TextView>(R.id.txtCloudAccountStatus)
        // Only the URL and email are restored, so password and OTP start empty.
        val s = session.state(); url.setText(s.baseUrl); email.setText(s.email); render(status)
        findViewById<Button>(R.id.btnCloudLogin).setOnClickListener { status.text = "Autentificare Cloud V3..."; lifecycleScope.launch {
            // The OTP is passed even when empty.
            val r = runCatching { CloudV3Client.login(url.text.toString(), email.text.toString(), password.text.toString(), otp.text.toString()) }
            // The saved email and role come from the login result, not the typed field, while the
            // URL is taken from the field as it reads now.
            r.onSuccess { p -> session.save(url.text.toString(), p.email, p.token, p.role); AuditStore(this@CloudAccountActivity).add("CLOUD_V3_LOGIN", "${p.email} • ${p.role}"); render(status) }
            r.onFailure { status.text = "Login eșuat: ${it.message}\nDacă 2FA este activ, introdu codul TOTP." }
        } }
        findViewById<Button>(R.id.btnCloudRegisterDevice).setOnClickListener { status.text = "Înrolare dispozitiv..."; lifecycleScope.launch {
            // The body holds the stored deviceId, the phone model as name and the fixed platform
            // "android". Only a path is given here, so postJson must resolve the base URL from the
            // context.
            val r = runCatching { val ss = session.state(); val body = JSONObject().apply { put("deviceId", ss.deviceId); put("name", Build.MODEL); put("platform", "android") }; CloudV3Client.postJson(this@CloudAccountActivity, "/api/v3/devices/register", body) }
            // If the response has no status field, "registered" is shown.
            r.onSuccess { AuditStore(this@CloudAccountActivity).add("DEVICE_REGISTER", it.toString()); render(status, "\nDevice: ${it.optString("status", "registered")}") }
            r.onFailure { status.text = "Înrolare eșuată: ${it.message}" }
        } }
        findViewById<Button>(R.id.btnCloudLogout).setOnClickListener { session.logout(); AuditStore(this).add("CLOUD_LOGOUT", "Logout Cloud V3"); render(status) }
    }
    /**
     * A fresh CloudSession is read on every call, so the text reflects what was last saved. A
     * blank token, empty or whitespace only, selects the signed-out view.
     */
    private fun render(v: TextView, suffix: String = "") { val s = CloudSession(this).state(); v.text = if (s.token.isBlank()) "Neautentificat.\nDevice ID: ${s.deviceId}$suffix" else "Cloud V3\n${s.email}\nRol: ${s.role}\nDevice: ${s.deviceId}$suffix" }
}
