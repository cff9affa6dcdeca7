/*
 * Streams live microphone audio to an HTTP endpoint for push-to-talk. `start` picks an endpoint:
 * the camera's own talk endpoint first, otherwise a relay URL. It then opens an `AudioRecord` and
 * launches an IO coroutine that POSTs raw 8 kHz mono 16-bit PCM in chunks until the coroutine is
 * cancelled. `stop` cancels that job and halts capture. The shared `job` and `record` fields link
 * the two calls, and `start` does nothing while `job` is set.
 */
package ro.alrezo.wificamlocal

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TalkEngine(private val camera: Camera, private val scope: CoroutineScope) {
    private var job: Job? = null
    private var record: AudioRecord? = null

    /**
     * Uses the same conditions as `endpoint()`, so it is true exactly when `start` would find an
     * endpoint.
     */
    fun isConfigured(): Boolean = camera.talkEndpoint.isNotBlank() || RelayClient.settings().let { it.enabled && it.baseUrl.isNotBlank() }

    fun start(onError: (String) -> Unit) {
        if (job != null) return
        val endpoint = endpoint()
        if (endpoint == null) {
            onError("Configurează Talk Endpoint sau Relay Server pentru această cameră.")
            return
        }
        val sampleRate = 8000
        // `getMinBufferSize` returns a negative error code on failure, and the floor turns that
        // into 2048 bytes as well. For example, a reported minimum of 640 becomes 2048, and the
        // recorder then gets 4096.
        val minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(2048)
        val audio = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer * 2)
        } catch (e: Exception) {
            onError(e.message ?: "Microfon indisponibil")
            return
        }
        record = audio
        job = scope.launch(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    // Chunked mode lets the body stream as it is captured, without a known length.
                    setChunkedStreamingMode(2048)
                    connectTimeout = 4000
                    readTimeout = 12000
                    setRequestProperty("Content-Type", "audio/L16;rate=8000;channels=1")
                    setRequestProperty("X-WifiCam-Codec", "PCM16LE")
                    setRequestProperty("X-WifiCam-Camera", camera.id)
                    // Relay endpoints use the relay token; the camera's own endpoint uses its credentials
                    val relay = RelayClient.settings()
                    // The bearer token is sent only when the endpoint starts with the relay base
                    // URL. A custom talk endpoint on another host falls back to Basic auth when a
                    // username is set.
                    if (relay.baseUrl.isNotBlank() && endpoint.startsWith(relay.baseUrl) && relay.token.isNotBlank()) {
                        setRequestProperty("Authorization", "Bearer ${relay.token}")
                    } else if (camera.username.isNotBlank()) {
                        val token = "${camera.username}:${camera.password}".toByteArray().let { Base64.encodeToString(it, Base64.NO_WRAP) }
                        setRequestProperty("Authorization", "Basic $token")
                    }
                }
                val out = BufferedOutputStream(conn.outputStream)
                val buffer = ByteArray(minBuffer)
                audio.startRecording()
                // `read` blocks, so cancellation is only noticed between reads.
                while (isActive) {
                    val read = audio.read(buffer, 0, buffer.size)
                    if (read > 0) {
                        out.write(buffer, 0, read)
                        out.flush()
                    }
                }
                out.close()
                // Reading the response code completes the exchange; any failure here is ignored.
                runCatching { conn.responseCode }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onError("Talk: ${e.message}") }
            } finally {
                runCatching { audio.stop() }
                runCatching { audio.release() }
                // A later `start` may already have stored a newer recorder here after `stop`, so
                // only this instance is cleared.
                if (record === audio) record = null
                conn?.disconnect()
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Stopping the recorder here halts capture right away, even before the coroutine notices
        // cancellation; its `finally` block releases the recorder.
        runCatching { record?.stop() }
    }

    private fun endpoint(): String? {
        if (camera.talkEndpoint.isNotBlank()) return camera.talkEndpoint
        val relay = RelayClient.settings()
        // With base URL B and camera id X, this gives B/api/v1/talk/X.
        if (relay.enabled && relay.baseUrl.isNotBlank()) return "${relay.baseUrl}/api/v1/talk/${camera.id}"
        return null
    }
}
