/*
 * Runs two-factor setup for the account through CloudV3Client. The setup button fetches a secret
 * and an otpauth URI, then shows the secret as text and the URI as a QR image. The confirm and
 * disable buttons both send the code typed into the same field. Each call runs in a lifecycleScope
 * coroutine, and runCatching turns a thrown error into a message on the status line.
 */
package ro.alrezo.wificamlocal

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import kotlinx.coroutines.launch

class TwoFactorActivity : AppCompatActivity() {
    /**
     * Holds the otpauth URI from the last successful setup and stays empty until then; only the QR
     * rendering reads it.
     */
    private var pendingUri = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_factor)
        val secret = findViewById<TextView>(R.id.txt2faSecret)
        val status = findViewById<TextView>(R.id.txt2faStatus)
        val code = findViewById<EditText>(R.id.edt2faCode)
        findViewById<Button>(R.id.btn2faSetup).setOnClickListener {
            status.text = "Generez secret..."
            lifecycleScope.launch {
                runCatching { CloudV3Client.setup2fa(this@TwoFactorActivity) }
                    .onSuccess {
                        pendingUri = it.getString("otpauth")
                        secret.text = "Secret: ${it.getString("secret")}\nScanează QR în Authenticator."
                        findViewById<ImageView>(R.id.img2faQr).setImageBitmap(qr(pendingUri))
                        status.text = "Introdu codul de 6 cifre pentru confirmare."
                    }.onFailure { status.text = "2FA setup eșuat: ${it.message}" }
            }
        }
        findViewById<Button>(R.id.btn2faConfirm).setOnClickListener {
            lifecycleScope.launch {
                // Sends the code with no check that setup ran first, so the result depends on the
                // server.
                runCatching { CloudV3Client.confirm2fa(this@TwoFactorActivity, code.text.toString()) }
                    .onSuccess { status.text = "2FA ACTIVAT." }
                    .onFailure { status.text = "Confirmare eșuată: ${it.message}" }
            }
        }
        findViewById<Button>(R.id.btn2faDisable).setOnClickListener {
            lifecycleScope.launch {
                runCatching { CloudV3Client.disable2fa(this@TwoFactorActivity, code.text.toString()) }
                    .onSuccess { status.text = "2FA dezactivat."; findViewById<ImageView>(R.id.img2faQr).setImageDrawable(null) }
                    .onFailure { status.text = "Dezactivare eșuată: ${it.message}" }
            }
        }
    }
    private fun qr(text: String): Bitmap {
        // Uses the returned matrix size for the bitmap below rather than assuming 700.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 700, 700)
        val bmp = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
        // Copies each module one pixel at a time, black where the matrix is set and white
        // elsewhere.
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        return bmp
    }
}
