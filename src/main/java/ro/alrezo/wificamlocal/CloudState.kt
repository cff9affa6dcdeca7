/*
 * Holds the fields that CloudSession.state reads back from preferences.
 */
package ro.alrezo.wificamlocal

data class CloudState(
    val baseUrl: String,
    val email: String,
    val token: String,
    val role: CloudRole,
    val deviceId: String
)
