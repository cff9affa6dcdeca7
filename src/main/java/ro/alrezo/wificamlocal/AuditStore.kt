/*
 * Keeps the audit log as one JSON array string under the key "items" in a private preferences
 * file. load parses that string into entries. add prepends a new entry and caps the list at 1000.
 * clear deletes the key. Every add reads and rewrites the whole list.
 */
package ro.alrezo.wificamlocal

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class AuditStore(context: Context) {
    private val prefs = context.getSharedPreferences("audit_v19", Context.MODE_PRIVATE)

    fun load(): List<AuditEntry> {
        // A stored value that is not valid JSON gives an empty log instead of an exception.
        val arr = try {
            JSONArray(prefs.getString("items", "[]") ?: "[]")
        } catch (_: Throwable) {
            JSONArray()
        }

        val out = mutableListOf<AuditEntry>()
        for (i in 0 until arr.length()) {
            // Array elements that are not objects are skipped. Missing fields come back as an
            // empty string or 0.
            val o = arr.optJSONObject(i) ?: continue
            out += AuditEntry(
                id = o.optString("id"),
                time = o.optLong("time"),
                action = o.optString("action"),
                detail = o.optString("detail")
            )
        }
        return out
    }

    @Synchronized
    fun add(action: String, detail: String) {
        // This is a read-modify-write of the full list, so its order and contents come from
        // whatever load returns at this moment.
        val items = load().toMutableList()
        items.add(
            0,
            AuditEntry(
                UUID.randomUUID().toString(),
                System.currentTimeMillis(),
                action,
                detail
            )
        )
        // Keep only the newest 1000 entries.
        save(items.take(1000))
    }

    fun clear() {
        // After removal, load falls back to the default "[]" and returns an empty list.
        prefs.edit().remove("items").apply()
    }

    private fun save(items: List<AuditEntry>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject().apply {
                    put("id", it.id)
                    put("time", it.time)
                    put("action", it.action)
                    put("detail", it.detail)
                }
            )
        }
        // apply commits to memory at once and writes to disk asynchronously.
        prefs.edit().putString("items", arr.toString()).apply()
    }
}
