/*
 * Shows the cloud users returned by CloudV3Client and lets the operator create users and switch
 * each one on or off. onCreate sets up the role spinner and the buttons, then calls refresh once.
 * Each successful create or toggle calls refresh again, so the list is always redrawn from the
 * server's answer. Network calls run in lifecycleScope coroutines, and errors appear as toasts or
 * as an error row.
 */
package ro.alrezo.wificamlocal

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class CloudUsersActivity : AppCompatActivity() {
    private lateinit var box:LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_users)
        box = findViewById(R.id.cloudUsersBox)

        // The order matters because the create handler picks roles by the spinner's
        // selectedItemPosition.
        val roles = listOf("VIEWER","OPERATOR","ADMIN")
        findViewById<Spinner>(R.id.spnNewUserRole).adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, roles)
        findViewById<Button>(R.id.btnCreateCloudUser).setOnClickListener {
            // Email and password are read on click, but the role is read inside the coroutine.
            val e = findViewById<EditText>(R.id.edtNewUserEmail).text.toString()
            val p = findViewById<EditText>(R.id.edtNewUserPassword).text.toString()
            lifecycleScope.launch {
                runCatching { CloudV3Client.createUser(this@CloudUsersActivity, e, p, roles[findViewById<Spinner>(R.id.spnNewUserRole).selectedItemPosition]) }
                    .onSuccess { Toast.makeText(this@CloudUsersActivity,"Utilizator creat.",Toast.LENGTH_SHORT).show(); refresh() }
                    .onFailure { Toast.makeText(this@CloudUsersActivity,it.message,Toast.LENGTH_LONG).show() }
            }
        }
        findViewById<Button>(R.id.btnRefreshCloudUsers).setOnClickListener { refresh() }
        refresh()
    }

    fun refresh(){
        lifecycleScope.launch {
            runCatching { CloudV3Client.users(this@CloudUsersActivity) }
                .onSuccess { arr ->
                    box.removeAllViews()
                    // Earlier rows are removed first, so repeated refreshes don't stack
                    // duplicates.
                    for(i in 0 until arr.length()){
                        val o = arr.getJSONObject(i)
                        val row = LinearLayout(this@CloudUsersActivity)
                        row.orientation = LinearLayout.VERTICAL
                        row.setPadding(8,8,8,8)
                        row.addView(TextView(this@CloudUsersActivity).apply {
                            // A missing "enabled" counts as true, so such a user shows ACTIVE with
                            // a disable button.
                            text = "${o.optString("email")} • ${o.optString("role")} • ${if(o.optBoolean("enabled",true)) "ACTIVE" else "DISABLED"}"
                            setTextColor(android.graphics.Color.WHITE)
                            textSize = 16f
                        })
                        row.addView(Button(this@CloudUsersActivity).apply {
                            text = if(o.optBoolean("enabled",true)) "DEZACTIVEAZĂ" else "ACTIVEAZĂ"
                            setOnClickListener { lifecycleScope.launch {
                                // Sends the opposite of the enabled value captured when this row
                                // was built; a missing "id" throws and ends up as a toast.
                                runCatching { CloudV3Client.setUserEnabled(this@CloudUsersActivity, o.getInt("id"), !o.optBoolean("enabled",true)) }
                                    .onSuccess { refresh() }.onFailure { Toast.makeText(this@CloudUsersActivity,it.message,Toast.LENGTH_LONG).show() }
                            } }
                        })
                        box.addView(row)
                    }
                }
                .onFailure {
                    // The whole list is replaced by one row that carries the exception message.
                    box.removeAllViews()
                    box.addView(TextView(this@CloudUsersActivity).apply { text = "Users indisponibil: ${it.message}"; setTextColor(android.graphics.Color.WHITE) })
                }
        }
    }
}
