/*
 * Screen for exporting and importing a backup through BackupCodec, using the password typed in the
 * password field. Export puts the payload into the text field and either renders it as a QR image
 * or sends it through the system share sheet. Import takes the text field contents or a scanned QR
 * code and passes them with the same password to BackupCodec.import. All results and errors are
 * reported in the status line rather than thrown.
 */
package ro.alrezo.wificamlocal

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix

class BackupActivity : AppCompatActivity() {
    private lateinit var pass: EditText
    private lateinit var text: EditText
    private lateinit var qr: ImageView
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)

        pass = findViewById(R.id.edtBackupPass)
        text = findViewById(R.id.edtBackupText)
        qr = findViewById(R.id.imgBackupQr)
        status = findViewById(R.id.txtBackupStatus)

        findViewById<Button>(R.id.btnBackupQr).setOnClickListener { generateQr() }
        findViewById<Button>(R.id.btnShareBackup).setOnClickListener { share() }
        findViewById<Button>(R.id.btnImportBackupText).setOnClickListener { importPayload(text.text.toString()) }
        findViewById<Button>(R.id.btnScanBackupQr).setOnClickListener { scanQr() }
    }

    /**
     * Returns null on any failure and shows the error message in the status line, so callers can
     * simply return early.
     */
    private fun payload(): String? {
        return try {
            BackupCodec.export(this, pass.text.toString())
        } catch (t: Throwable) {
            status.text = t.message ?: "Eroare backup"
            null
        }
    }

    private fun generateQr() {
        val p = payload() ?: return
        text.setText(p)
        // Large payloads are not rendered as QR; sharing as text is suggested instead.
        if (p.length > 2900) {
            status.text = "Backup-ul are ${p.length} caractere și poate fi prea mare pentru un QR robust. Folosește SHARE BACKUP."
            qr.setImageDrawable(null)
            return
        }
        try {
            // Encodes a 900x900 pixel matrix. Any encoding failure is caught below and shown in
            // the status line.
            val bitMatrix = MultiFormatWriter().encode(p, BarcodeFormat.QR_CODE, 900, 900)
            qr.setImageBitmap(toBitmap(bitMatrix))
            status.text = "QR generat. Scanează-l pe alt telefon și folosește aceeași parolă."
        } catch (t: Throwable) {
            status.text = "QR: ${t.message}"
        }
    }

    private fun share() {
        val p = payload() ?: return
        text.setText(p)
        // Sends the payload as plain text, and the chooser lets the user pick the target app.
        val i = Intent(Intent.ACTION_SEND)
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_SUBJECT, "WiFi Cam PRO V1.8 backup")
        i.putExtra(Intent.EXTRA_TEXT, p)
        startActivity(Intent.createChooser(i, "Trimite backup-ul criptat"))
    }

    private fun scanQr() {
        // Limits the ML Kit scanner to QR codes and enables auto zoom.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()

        GmsBarcodeScanning.getClient(this, options)
            .startScan()
            .addOnSuccessListener { barcode ->
                val raw = barcode.rawValue ?: ""
                text.setText(raw)
                importPayload(raw)
            }
            .addOnFailureListener {
                status.text = "Scanner QR: ${it.message}"
            }
    }

    private fun importPayload(raw: String) {
        // Import stops before decoding if the password has fewer than 6 characters.
        if (pass.text.length < 6) {
            status.text = "Introdu parola backup înainte de import."
            return
        }
        try {
            // Trims surrounding whitespace from pasted or scanned text. The returned Pair is shown
            // in the status as two counts.
            val result = BackupCodec.import(this, raw.trim(), pass.text.toString())
            status.text = "Import reușit: ${result.first} camere, ${result.second} locații."
            Toast.makeText(this, "Backup restaurat.", Toast.LENGTH_LONG).show()
        } catch (t: Throwable) {
            status.text = "Import nereușit: ${t.message}"
        }
    }

    private fun toBitmap(m: BitMatrix): Bitmap {
        // RGB_565 has no alpha channel, so each module becomes a fully opaque black or white
        // pixel. For a 900x900 matrix that means 810,000 setPixel calls.
        val b = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.RGB_565)
        for (y in 0 until m.height) {
            for (x in 0 until m.width) {
                b.setPixel(x, y, if (m[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
        }
        return b
    }
}
