/*
 * Provides a screen that stores relay settings, tests the relay and shows the Firebase messaging
 * token. On creation it fills the checkbox and both text fields from RelayClient.settings. Each
 * button then works from the values currently typed: save persists them, test persists them and
 * then calls RelayClient.health in a coroutine tied to the activity lifecycle, and the token
 * button shows either the token or why it is unavailable.
 */
package ro.alrezo.wificamlocal

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch

class CloudAccessActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_access)
        val enabled = findViewById<CheckBox>(R.id.chkRelayEnabled)
        val url = findViewById<EditText>(R.id.edtRelayUrl)
        val token = findViewById<EditText>(R.id.edtRelayToken)
        val relayStatus = findViewById<TextView>(R.id.txtRelayStatus)
        val fcmText = findViewById<TextView>(R.id.txtFcmToken)
        val s = RelayClient.settings(this)
        enabled.isChecked = s.enabled; url.setText(s.baseUrl); token.setText(s.token)
        findViewById<Button>(R.id.btnRelaySave).setOnClickListener {
            RelayClient.save(this, enabled.isChecked, url.text.toString(), token.text.toString())
            relayStatus.text = "Relay: configurația a fost salvată."
        }
        findViewById<Button>(R.id.btnRelayTest).setOnClickListener {
            // Saving before the check means any settings RelayClient.health reads through the
            // context match the fields as typed, not the earlier stored ones.
            RelayClient.save(this, enabled.isChecked, url.text.toString(), token.text.toString())
            relayStatus.text = "Relay: test..."
            // runCatching turns any thrown error into a failure result, so an unreachable relay
            // shows its exception message instead of crashing.
            lifecycleScope.launch { val r = runCatching { RelayClient.health(this@CloudAccessActivity) }; relayStatus.text = if (r.isSuccess) "Relay ONLINE • ${r.getOrNull()}" else "Relay indisponibil • ${r.exceptionOrNull()?.message}" }
        }
        findViewById<Button>(R.id.btnFcmToken).setOnClickListener {
            // getInstance throws when no default Firebase app has been initialized, and
            // runCatching maps that case to null.
            val app = runCatching { FirebaseApp.getInstance() }.getOrNull()
            if (app == null) { fcmText.text = "FCM nu este inițializat. Adaugă app/google-services.json și reconstruiește aplicația."; return@setOnClickListener }
            // The token arrives asynchronously through a Task, and exactly one of these two
            // listeners updates the text.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmText.text = "FCM token:\n$it" }.addOnFailureListener { fcmText.text = "FCM eroare: ${it.message}" }
        }
    }
}
