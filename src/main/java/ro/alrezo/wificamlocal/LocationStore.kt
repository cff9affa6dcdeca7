/*
 * Stores camera locations as one JSON array string under a single key in private
 * SharedPreferences. The first load writes a default entry, and later loads read that list back.
 */
package ro.alrezo.wificamlocal

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * If parsing fails, the entries read so far are kept. An entry without an id gets a new random
 * UUID on every load. A missing "default" entry is put first in the result but not saved.
 */
class LocationStore(context: Context) { private val prefs = context.getSharedPreferences("locations_v17", Context.MODE_PRIVATE); fun load(): List<CameraLocation> { val raw = prefs.getString("items", null); if (raw == null) { val def = mutableListOf(CameraLocation("default", "Principal", "Locația implicită")); save(def); return def }; val out = mutableListOf<CameraLocation>(); runCatching { val a = JSONArray(raw); for (i in 0 until a.length()) { val o = a.getJSONObject(i); out += CameraLocation(o.optString("id", UUID.randomUUID().toString()), o.optString("name", "Locație"), o.optString("note", "")) } }; if (out.none { it.id == "default" }) out.add(0, CameraLocation("default", "Principal")); return out }
/**
 * When ids repeat, distinctBy keeps the first entry. apply() writes asynchronously.
 */
fun save(items: List<CameraLocation>) { val a = JSONArray(); items.distinctBy { it.id }.forEach { a.put(JSONObject().apply { put("id", it.id); put("name", it.name); put("note", it.note) }) }; prefs.edit().putString("items", a.toString()).apply() } }
