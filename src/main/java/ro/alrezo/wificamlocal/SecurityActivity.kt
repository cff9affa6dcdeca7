/*
 * Unlocks the app with a SecurityStore PIN check or a biometric prompt. onCreate wires both
 * buttons, and every success path ends in open(), which starts the chosen dashboard and then
 * finishes this screen.
 */
package ro.alrezo.wificamlocal

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

/**
 * Lock screen shown by the launchers while the app lock is on. The PIN, or a biometric when the
 * user allowed it and the device has one enrolled, opens the screen named by the "afterUnlock"
 * extra ("tv" gives TvDashboardActivity, anything else DashboardActivity) with unlocked=true.
 */
class SecurityActivity : AppCompatActivity() {
    /**
     * Created in onCreate; being lateinit, it throws if read before onCreate has run.
     */
    private lateinit var store: SecurityStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security)
        store = SecurityStore(this)
        val status = findViewById<TextView>(R.id.txtSecurityStatus)
        val pin = findViewById<EditText>(R.id.edtUnlockPin)
        status.text = "Aplicația este blocată. Introdu PIN-ul."
        findViewById<Button>(R.id.btnUnlockPin).setOnClickListener {
            // check returns false for an empty PIN or when no hash is stored, so a blank field
            // never unlocks; a wrong PIN clears the field.
            if (store.check(pin.text.toString().trim())) open()
            else { pin.setText(""); status.text = "PIN greșit." }
        }
        val bio = findViewById<Button>(R.id.btnUnlockBiometric)
        // Both the user's setting and the device's weak-biometric support are needed; otherwise
        // the button is GONE and its listener cannot be reached.
        val canBio = store.biometric && BiometricManager.from(this)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
        bio.visibility = if (canBio) View.VISIBLE else View.GONE
        bio.setOnClickListener { biometric(status) }
    }

    private fun biometric(status: TextView) {
        // onAuthenticationFailed is not overridden, so a non-matching finger leaves the prompt
        // open; the "Folosește PIN" button and other errors arrive in onAuthenticationError, and
        // their text is shown.
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { open() }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { status.text = errString }
        })
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle("Deblocare WiFi Cam")
            .setNegativeButtonText("Folosește PIN")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build())
    }

    private fun open() {
        // A missing extra (null) or any value other than exactly "tv" gives DashboardActivity.
        val target = if (intent.getStringExtra("afterUnlock") == "tv") TvDashboardActivity::class.java else DashboardActivity::class.java
        startActivity(Intent(this, target).putExtra("unlocked", true))
        // Finishing removes the lock screen from the back stack, so Back from the dashboard does
        // not return to it.
        finish()
    }
}
