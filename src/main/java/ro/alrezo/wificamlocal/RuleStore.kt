/*
 * Persists rules as one JSON array string under the key items in a private SharedPreferences file.
 * save rewrites the whole array each time, and load reads it back with a default for any missing
 * field, so the key names used in both methods must match.
 */
package ro.alrezo.wificamlocal

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RuleStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("rules_v20", Context.MODE_PRIVATE)

    fun load(): MutableList<LocalRule> {
        // An absent or unparseable string yields an empty list instead of an exception.
        val arr = runCatching { JSONArray(prefs.getString("items", "[]") ?: "[]") }.getOrDefault(JSONArray())
        val out = mutableListOf<LocalRule>()
        for (i in 0 until arr.length()) {
            // Array entries that are not JSON objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            // A missing id gets a fresh random UUID on every load until the list is saved, and an
            // unknown or missing eventClass becomes MOTION.
            out.add(LocalRule(
                id = o.optString("id", UUID.randomUUID().toString()),
                name = o.optString("name", "Rule"),
                enabled = o.optBoolean("enabled", true),
                eventClass = runCatching { EventClass.valueOf(o.optString("eventClass")) }.getOrDefault(EventClass.MOTION),
                startMin = o.optInt("startMin", 0),
                endMin = o.optInt("endMin", 1439),
                critical = o.optBoolean("critical", true),
                cloudWebhook = o.optBoolean("cloudWebhook", false)
            ))
        }
        return out
    }

    fun save(items: List<LocalRule>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id); put("name", it.name); put("enabled", it.enabled)
                put("eventClass", it.eventClass.name); put("startMin", it.startMin)
                put("endMin", it.endMin); put("critical", it.critical); put("cloudWebhook", it.cloudWebhook)
            })
        }
        // apply writes in the background and replaces the previous array in full.
        prefs.edit().putString("items", arr.toString()).apply()
    }
}
