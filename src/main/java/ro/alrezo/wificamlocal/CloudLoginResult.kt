/*
 * Bundles the token, email and role returned by a cloud login.
 */
package ro.alrezo.wificamlocal

data class CloudLoginResult(val token: String, val email: String, val role: CloudRole)
