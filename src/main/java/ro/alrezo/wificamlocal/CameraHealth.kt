/*
 * Data record for one camera's reachability result: status, source, endpoint, latency and detail.
 */
package ro.alrezo.wificamlocal

data class CameraHealth(
    val name: String,
    val online: Boolean,
    val source: String,
    val endpoint: String,
    val latencyMs: Long,
    val detail: String
)
