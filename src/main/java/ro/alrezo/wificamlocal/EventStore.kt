/*
 * Persists camera events as one JSON array in SharedPreferences, newest first and capped at 1000
 * entries. load falls back to the legacy preferences only while the newer key is absent. Because
 * save writes only the newer file, the first add ends that fallback.
 */
package ro.alrezo.wificamlocal

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class EventStore(context: Context) {
    // events_v15 e citit doar ca rezervă, cât timp events_v17 nu are date
    private val prefs = context.getSharedPreferences("events_v17", Context.MODE_PRIVATE)
    private val legacy = context.getSharedPreferences("events_v15", Context.MODE_PRIVATE)

    fun load(): MutableList<StoredEvent> {
        val raw = prefs.getString("items", null) ?: (legacy.getString("items", "[]") ?: "[]")
        // Unparseable text yields an empty list, and the next add overwrites it.
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val out = mutableListOf<StoredEvent>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val topic = o.optString("topic"); val detail = o.optString("detail")
            out += StoredEvent(
                o.optString("id"), o.optString("cameraId"), o.optString("cameraName"),
                topic, detail, o.optLong("timestamp"),
                runCatching { EventClass.valueOf(o.optString("category")) }
                    .getOrElse { EventClassifier.classify(topic, detail) }
            )
        }
        return out
    }

    @Synchronized
    fun add(e: StoredEvent) {
        // The new event goes to index 0 and take keeps the first 1000. With 1000 stored, adding
        // one drops the oldest.
        val l = load(); l.add(0, e); save(l.take(1000))
    }

    /**
     * Both files are cleared so legacy items cannot return through the fallback.
     */
    fun clear() { prefs.edit().remove("items").apply(); legacy.edit().remove("items").apply() }

    private fun save(l: List<StoredEvent>) {
        val arr = JSONArray()
        l.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id); put("cameraId", it.cameraId); put("cameraName", it.cameraName)
                put("topic", it.topic); put("detail", it.detail); put("timestamp", it.timestamp)
                put("category", it.category.name)
            })
        }
        prefs.edit().putString("items", arr.toString()).apply()
    }

    companion object {
        /**
         * Each event gets a random id, the creation time and a category from the classifier.
         */
        fun create(camera: Camera, event: OnvifEvent) = StoredEvent(
            UUID.randomUUID().toString(), camera.id, camera.name, event.topic, event.detail,
            System.currentTimeMillis(), EventClassifier.classify(event.topic, event.detail)
        )
    }
}
