package ro.alrezo.wificamlocal

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Turns the app lock and biometric unlock on or off and sets a new PIN. A new PIN must be typed
 * twice alike; the lock cannot be switched on while no PIN is stored or
 * typed. Refusals and the saved state are shown in txtSecurityInfo.
 */
class SecuritySettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_settings)
        val store = SecurityStore(this)
        val info = findViewById<TextView>(R.id.txtSecurityInfo)
        val newPin = findViewById<EditText>(R.id.edtNewPin)
        val confirm = findViewById<EditText>(R.id.edtConfirmPin)
        val lock = findViewById<CheckBox>(R.id.chkAppLock)
        val bio = findViewById<CheckBox>(R.id.chkBiometric)
        lock.isChecked = store.enabled
        bio.isChecked = store.biometric
        info.text = state(store)

        findViewById<Button>(R.id.btnSaveSecurity).setOnClickListener {
            val p = newPin.text.toString().trim()
            val c = confirm.text.toString().trim()
            when {
                p != c -> { info.text = "PIN-urile nu coincid."; return@setOnClickListener }
                lock.isChecked && p.isEmpty() && !store.hasPin -> {
                    info.text = "Setează un PIN înainte de a activa blocarea."; return@setOnClickListener
                }
            }
            store.save(lock.isChecked, bio.isChecked, p.ifEmpty { null })
            newPin.setText(""); confirm.setText("")
            info.text = "Salvat • " + state(store)
            AuditStore(this).add("SECURITY", "Setările de blocare au fost actualizate.")
        }
    }

    private fun state(s: SecurityStore): String =
        "Blocare: ${if (s.enabled) "ACTIVĂ" else "OPRITĂ"} • PIN: ${if (s.hasPin) "setat" else "nesetat"} • Biometric: ${if (s.biometric) "DA" else "NU"}"
}
